package waon.core;

import java.util.HashMap;

/** The word that a button image shows, as the settings file gives it under the image's code. */
public class Labels
{
  private static final HashMap<String, String> words = new HashMap<String, String>();

  public static String get(String code)
  {
    synchronized (words)
    {
      if (!words.containsKey(code))
      {
        String word = Storage.getSetting(code);
        words.put(code, word == null ? "" : word);
      }
      return words.get(code);
    }
  }

  public static void reset()
  {
    synchronized (words)
    {
      words.clear();
    }
  }
}
