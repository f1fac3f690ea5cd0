/*
 * Stand-in for the FeliCa SDK's chip service (not the SDK itself): it reads the blocks of a chip
 * whose contents the runner gives as a text file named by the system property "felica.chip" (the
 * tests, the example and the README's start set it). It holds no card of its own.
 *
 * Chip file: one block a line, "SSSS.BB=<32 hex digits>" (service code and block number in hex),
 * "#" starts a comment. Numbers are big-endian, BCD fields give their digits. Layout:
 *   1000.00 control: [0] status (0 ok, 2, 3, other), [1-2] result code (8001, 8002),
 *           [3] flags (bit n is flag n), [4] registered (1), [5] points enabled (1),
 *           [6] card kind (BCD: 01 or 02), [7] lock (1), [8-15] card number (BCD, 16 digits)
 *   1000.01 cipher key, 1000.02 cipher IV (16 bytes each)
 *   2000.00 value: [0-3] balance, [4-7] point balance, [8-9] card status (8001 stopped),
 *           [10] member status (BCD), [11] point type (BCD), [12] latest history index (ring
 *           position of the newest entry plus one), [13] points held (1)
 *   2000.01 [0-7] WAON number (BCD), [8-11] points of the older part, [12-15] of the newer part
 *   2000.02 [0-3] point date (BCD yyyymmdd), [4-7] charge limit, [8-9] security code (BCD),
 *           [10-14] JMB number (BCD)
 *   3000.00 to 3000.02 history, newest first: [0] year - 2005, [1] month, [2] day, [3] hour,
 *           [4] minute, [5] type, [6] code, [7-10] first value, [11-14] second value
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Felica extends Service
{
  public class LocalBinder extends Binder
  {
    public Felica getInstance()
    {
      return Felica.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private Properties chip;

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  /** Reads the chip that is held to the reader now; without one it throws. */
  public synchronized void open() throws IOException
  {
    String path = System.getProperty("felica.chip");
    if (path == null)
      throw new IOException("no card");
    Properties blocks = new Properties();
    try (Reader reader = new FileReader(path))
    {
      blocks.load(reader);
    }
    chip = blocks;
  }

  public synchronized byte[] read(int service, int block) throws IOException
  {
    String hex = chip == null ? null : chip.getProperty(String.format("%04X.%02X", service, block));
    if (hex == null || hex.length() != 32)
      throw new IOException("no block");
    byte[] data = new byte[16];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    return data;
  }

  public synchronized void close()
  {
    chip = null;
  }
}
