/*
 * Reads a URL fully into memory with a 10-second connect timeout and a 20-second read timeout.
 * cancel may come from another thread, hence volatile. The flag stays set until reset, so until
 * then later downloads stop at their first chunk.
 */
package waon.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches an image pack; cancel() stops a running download. */
public class Downloader
{
  private static volatile boolean cancelled;

  public static void reset()
  {
    cancelled = false;
  }

  public static void cancel()
  {
    cancelled = true;
  }

  /** The pack's bytes, or null when the download failed or was cancelled. */
  public static byte[] download(String url)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      try (InputStream in = connection.getInputStream())
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
        {
          // Checked after each chunk arrives, so the chunk in hand is dropped.
          if (cancelled)
            return null;
          out.write(buffer, 0, n);
        }
        return out.toByteArray();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
