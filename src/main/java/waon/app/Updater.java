package waon.app;

import waon.core.Downloader;
import waon.core.MessageDialog;
import waon.core.Storage;

/** The app's and the image packs' updates that the centre's version check names. */
public class Updater
{
  public static boolean isUpdateRequired(String version)
  {
    return Integer.parseInt(version) > Integer.parseInt(App.defaultVersion);
  }

  public static void showUpdate()
  {
    new MessageDialog(10, Storage.getMessage("MSG_KMMZ3A")).display();
    App.openExternal(2, null);
    App.finishApp();
  }

  /** urls[i] is the pack for slot i + 1; false after a failure that has been shown. */
  public static boolean downloadImages(String[] urls, boolean reg)
  {
    for (int i = 0; i < urls.length; i++)
    {
      if (urls[i] == null || urls[i].length() == 0)
        continue;
      byte[] pack = Downloader.download(urls[i]);
      if (pack == null || !Storage.saveImage(App.getAppContext(), i + 1, pack))
      {
        new MessageDialog(16, Storage.getMessage("MSG_KMMZ31")).display();
        return false;
      }
    }
    return true;
  }
}
