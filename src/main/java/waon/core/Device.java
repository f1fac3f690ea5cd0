/*
 * load opens the FeliCa service, reads blocks 0 to 2 of service 0x1000 into static fields, and
 * keeps the service open in felica until close or reset. reset also puts the fields back to their
 * defaults, with status -1 meaning nothing was read.
 */
package waon.core;

import android.content.Context;

import java.io.IOException;

import com.felicanetworks.mfc.Felica;

import framework.core.CardData;

import waon.app.App;

/** The card's control block, read through the FeliCa service. */
public class Device
{
  public static String cardNumber = "";
  public static String cardKind = "";
  public static byte[] cipherKey;
  public static byte[] cipherIv;
  public static int flags;
  public static boolean registered;
  public static boolean pointEnabled;
  public static boolean locked;

  private static int status = -1;
  private static int resultCode;
  private static Felica felica;

  /** Status -1 means the chip could not be read. */
  public static void load(Context ctx)
  {
    felica = App.getFelicaService();
    if (felica == null)
    {
      status = -1;
      return;
    }
    try
    {
      felica.open();
      byte[] block = felica.read(0x1000, 0);
      // The first byte is taken signed, so 0xff reads as -1, the same value as no read.
      status = block[0];
      resultCode = CardData.number(block, 1, 2);
      flags = block[3] & 0xff;
      registered = block[4] == 1;
      pointEnabled = block[5] == 1;
      cardKind = CardData.bcd(block, 6, 1);
      locked = block[7] == 1;
      cardNumber = CardData.bcd(block, 8, 8);
      // Blocks 1 and 2 are kept whole as raw bytes.
      cipherKey = felica.read(0x1000, 1);
      cipherIv = felica.read(0x1000, 2);
    }
    catch (IOException e)
    {
      // Fields set before the failing read keep their new values.
      status = -1;
    }
  }

  public static int getStatus()
  {
    return status;
  }

  public static int getResultCode()
  {
    return resultCode;
  }

  public static void releaseResult()
  {
    resultCode = 0;
  }

  public static void close()
  {
    if (felica != null)
      felica.close();
    // Cleared so that a later close does nothing.
    felica = null;
  }

  public static void reset()
  {
    close();
    status = -1;
    resultCode = 0;
    cardNumber = "";
    cardKind = "";
    flags = 0;
    registered = false;
    pointEnabled = false;
    locked = false;
  }
}
