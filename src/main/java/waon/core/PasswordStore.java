package waon.core;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The one-time password of a device change, kept once it is decrypted. */
public class PasswordStore
{
  private static String password;

  /** Decrypts the hex of an AES/CBC ciphertext with the card's key and IV; null when it can't. */
  public static String decrypt(String hex, byte[] key, byte[] iv)
  {
    try
    {
      byte[] data = new byte[hex.trim().length() / 2];
      for (int i = 0; i < data.length; i++)
        data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return new String(cipher.doFinal(data), "UTF-8");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static void store(String pwd)
  {
    password = pwd;
  }

  public static boolean isStored()
  {
    return password != null;
  }
}
