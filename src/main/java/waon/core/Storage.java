package waon.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The settings file (slot 0, "KEY=value" lines with its version under INI_VER) and the image packs
 * (slots 1 to 6, zips of "<code>.png" with their version in the entry "version"). A version has 5
 * characters, characters 1 and 2 being the card type; "30000" stands for a missing one. The shipped
 * defaults are in the assets, the stored copies in the files dir, and a set saved aside for a card
 * type in the folder of that type. Small values that outlast a start are kept in preferences.
 */
public class Storage
{
  private static final String MISSING = "30000";

  private static HashMap<String, String> settings = new HashMap<String, String>();
  private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

  /** Loads the stored settings file, or the shipped one when none is stored. */
  public static void init(Context ctx)
  {
    try
    {
      File file = file(ctx, 0);
      settings = parse(new String(read(file.exists() ? new FileInputStream(file) : ctx.getAssets().open(name(0))), "UTF-8"));
    }
    catch (IOException e)
    {
      settings = new HashMap<String, String>();
    }
  }

  public static void reset()
  {
    settings = new HashMap<String, String>();
    images.clear();
  }

  public static String getSetting(String key)
  {
    return settings.get(key);
  }

  /** The message under the key, its "\n" turned into line breaks. */
  public static String getMessage(String key)
  {
    String message = getSetting(key);
    return message == null ? "" : message.replace("\\n", "\n");
  }

  public static Bitmap getImage(String code)
  {
    return images.get(code);
  }

  public static String getValue(Context ctx, String key)
  {
    return ctx.getSharedPreferences("values", Context.MODE_PRIVATE).getString(key, null);
  }

  /** Keeps the value cut or padded with spaces to its fixed length. */
  public static void putValue(Context ctx, String key, String value, int len)
  {
    String fixed = String.format("%-" + len + "s", value).substring(0, len);
    ctx.getSharedPreferences("values", Context.MODE_PRIVATE).edit().putString(key, fixed).commit();
  }

  public static boolean hasImage(Context ctx, int slot)
  {
    return file(ctx, slot).exists();
  }

  public static boolean isImageUsable(Context ctx, int slot)
  {
    return !MISSING.equals(getImageVersion(ctx, slot));
  }

  public static String getImageVersion(Context ctx, int slot)
  {
    try
    {
      return version(slot, read(new FileInputStream(file(ctx, slot))));
    }
    catch (IOException e)
    {
      return MISSING;
    }
  }

  public static String getDefaultImageVersion(Context ctx, int slot)
  {
    try
    {
      return version(slot, read(ctx.getAssets().open(name(slot))));
    }
    catch (IOException e)
    {
      return MISSING;
    }
  }

  /** Makes the stored pack's images the ones that screens draw. */
  public static void activateImage(Context ctx, int slot)
  {
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file(ctx, slot))))
    {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
        if (entry.getName().endsWith(".png"))
        {
          byte[] png = Server.readAll(zip);
          images.put(entry.getName().replace(".png", ""), BitmapFactory.decodeByteArray(png, 0, png.length));
        }
    }
    catch (IOException e)
    {
    }
  }

  public static void installDefaultImage(Context ctx, int slot)
  {
    try
    {
      write(file(ctx, slot), read(ctx.getAssets().open(name(slot))));
    }
    catch (IOException e)
    {
    }
    if (slot == 0)
      init(ctx);
    else
      activateImage(ctx, slot);
  }

  public static void installExtraImage(Context ctx, int slot)
  {
    installDefaultImage(ctx, slot);
  }

  public static void restoreDefaultIni(Context ctx)
  {
    installDefaultImage(ctx, 0);
  }

  public static boolean iniTypeDiffers(Context ctx, String type)
  {
    return !getImageVersion(ctx, 0).substring(1, 3).equals(type);
  }

  public static boolean imageTypeDiffers(Context ctx, String type)
  {
    for (int slot = 1; slot <= 5; slot++)
    {
      String version = getImageVersion(ctx, slot);
      if (!MISSING.equals(version) && !version.substring(1, 3).equals(type))
        return true;
    }
    return false;
  }

  /** Stores and loads the settings file that the centre sent; false when it has no version. */
  public static boolean applyIniFileInfo(Context ctx, String text)
  {
    try
    {
      if (MISSING.equals(version(0, text.getBytes("UTF-8"))))
        return false;
      write(file(ctx, 0), text.getBytes("UTF-8"));
    }
    catch (IOException e)
    {
      return false;
    }
    init(ctx);
    return true;
  }

  /** Stores and activates a downloaded pack; false when it is not one. */
  public static boolean saveImage(Context ctx, int slot, byte[] pack)
  {
    try
    {
      if (MISSING.equals(version(slot, pack)))
        return false;
      write(file(ctx, slot), pack);
    }
    catch (IOException e)
    {
      return false;
    }
    activateImage(ctx, slot);
    return true;
  }

  /**
   * The card is of the other type: saves the settings file and packs 1 to 5 aside under the
   * current type and brings back those saved for the other one. A slot with none saved stays
   * empty, so its version reads "30000".
   */
  public static void backupFiles(Context ctx)
  {
    String other = "02".equals(Session.cardType) ? "03" : "02";
    File saved = new File(ctx.getFilesDir(), Session.cardType);
    File back = new File(ctx.getFilesDir(), other);
    saved.mkdirs();
    for (int slot = 0; slot <= 5; slot++)
    {
      File file = file(ctx, slot);
      file.renameTo(new File(saved, name(slot)));
      if (new File(back, name(slot)).renameTo(file))
      {
        if (slot == 0)
          init(ctx);
        else
          activateImage(ctx, slot);
      }
    }
    Session.cardType = other;
    new Setup().run();
  }

  private static String name(int slot)
  {
    return slot == 0 ? "ini.txt" : "image" + slot + ".zip";
  }

  private static File file(Context ctx, int slot)
  {
    return new File(ctx.getFilesDir(), name(slot));
  }

  private static byte[] read(InputStream in) throws IOException
  {
    try (InputStream stream = in)
    {
      return Server.readAll(stream);
    }
  }

  private static void write(File file, byte[] data) throws IOException
  {
    try (OutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
  }

  private static HashMap<String, String> parse(String text)
  {
    HashMap<String, String> map = new HashMap<String, String>();
    for (String line : text.split("\r?\n"))
    {
      int eq = line.indexOf('=');
      if (eq > 0 && !line.startsWith("#"))
        map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return map;
  }

  /** The version that a settings file or pack holds, "30000" when it has none. */
  private static String version(int slot, byte[] data) throws IOException
  {
    String version = null;
    if (slot == 0)
      version = parse(new String(data, "UTF-8")).get("INI_VER");
    else
    {
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
      {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
          if (entry.getName().equals("version"))
            version = new String(Server.readAll(zip), "UTF-8").trim();
      }
    }
    return version != null && version.matches("\\d{5}") ? version : MISSING;
  }
}
