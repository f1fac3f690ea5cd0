/*
 * Drives startup and navigation on one background worker thread, while the Activity hosts a root
 * FrameLayout, binds the Felica and FSC services and forwards menu, touch and back-key events.
 * onCreate binds the services and starts the worker. The worker resets shared static state,
 * prepares screens and calls initialize. initialize prepares stored images, checks the FeliCa
 * package and device status, then hands off to decideNextStep, which picks the one-time-password
 * path, a version check or the launcher. finishApp and retry end or restart the worker by throwing
 * exceptions that its run loop catches.
 */
package waon.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import waon.core.Device;
import waon.core.Downloader;
import waon.core.Labels;
import waon.core.MessageDialog;
import waon.core.PasswordStore;
import waon.core.RequestParams;
import waon.core.Screen;
import waon.core.Server;
import waon.core.Session;
import waon.core.Setup;
import waon.core.Storage;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.util.ArrayList;
import java.util.Hashtable;

public class App extends Activity implements CustomMenu.ItemListener
{
  /**
   * Thrown by retry to unwind the worker; the loop started in onCreate catches it, closes the
   * Device and runs the reset and initialize sequence again.
   */
  public static class RetryException extends RuntimeException {}
  /**
   * Thrown by finishApp when it runs on the worker, so the worker's stack unwinds to its run
   * method, which then stops; code after a finishApp call on the worker is not reached.
   */
  public static class StopThreadException extends RuntimeException {}

  /**
   * Constant false, so initialize checks for the com.felicanetworks.mfc package before loading
   * device state.
   */
  public static final boolean skipPackageCheck = false;

  /**
   * Gate for showMenu: the menu key does nothing until setMenuOpen(true); resetState clears it.
   */
  public static boolean menuOpen;

  private CustomMenu menu;

  /**
   * The App Activity itself, set in onCreate; finishApp casts it back to Activity, and
   * openExternal starts intents from it.
   */
  private static Context appContext;
  private static FrameLayout rootLayout;

  private ServiceConnection felicaConnection;
  private static Felica felicaService;
  /**
   * Monitor shared by the wait in getFelicaService and the notify in the connection callback.
   */
  private static Object felicaLock = new Object();
  private ServiceConnection fscConnection;
  private static FSC fscService;
  private static Object fscLock = new Object();

  /**
   * Background thread that runs initialize and the screens; replaced in onCreate, and in onRestart
   * after a BrowserHook hand-off.
   */
  private static Thread workerThread = null;

  /**
   * Set by onPause; within this class only resetState clears it.
   */
  public static boolean paused;

  /**
   * Set by BrowserHook from the trade_auth_code parameter of its launching URI, checked in
   * onCreate, cleared by retry and finishApp.
   */
  public static String tradeAuthCode;

  public static String defaultVersion = "1000";

  /* 1: URLを開く, 2: アップデートURLを開く, 3: 電話をかける */
  public static void openExternal(int type, String[] args)
  {
    // Type 1 opens args[0], type 2 opens the UPDATE_URL_ANDROID setting and type 3 dials args[0];
    // any other type returns at once. Each branch checks resolveActivity first and, when no app
    // can handle the intent, shows a type-11 dialog and returns without starting anything.
    Intent intent;
    if (type == 1)
    {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[0]));
      if (intent.resolveActivity(getAppContext().getPackageManager()) == null)
      {
        new MessageDialog(11, Storage.getMessage("MSG_KMMZ3R")).display();
        return;
      }
    }
    else if (type == 2)
    {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Storage.getSetting("UPDATE_URL_ANDROID")));
      if (intent.resolveActivity(getAppContext().getPackageManager()) == null)
      {
        new MessageDialog(11, Storage.getMessage("MSG_KMMZ3T")).display();
        return;
      }
    }
    else if (type == 3)
    {
      intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args[0]));
      if (intent.resolveActivity(getAppContext().getPackageManager()) == null)
      {
        new MessageDialog(11, Storage.getMessage("MSG_KMMZ3S")).display();
        return;
      }
    }
    else
      return;

    getAppContext().startActivity(intent);
  }

  public static void checkVersion(boolean launch, boolean reg)
  {
    // Reported only on a launching check that arrived with a non-empty auth code.
    if (launch && tradeAuthCode != null && tradeAuthCode.length() != 0)
      Session.report("KMMZ57");

    // Seven versions are sent, slot 0 as ini_ver and slots 1 to 6 as image_ver1 to image_ver6; a
    // slot with no stored version is sent as "30000", the value decideNextStep treats as needing a
    // check.
    String[] iniImageVer = new String[7];
    for (int i = 0; i < iniImageVer.length; i ++)
    {
      iniImageVer[i] = Storage.getImageVersion(appContext, i);
      if (iniImageVer[i] == null)
        iniImageVer[i] = "30000";
    }

    /* バージョン問い合わせ */
    boolean success = false;
    RequestParams param = new RequestParams();
    param.put("ini_ver", iniImageVer[0]);
    param.put("image_ver1", iniImageVer[1]);
    param.put("image_ver2", iniImageVer[2]);
    param.put("image_ver3", iniImageVer[3]);
    param.put("image_ver4", iniImageVer[4]);
    param.put("image_ver5", iniImageVer[5]);
    param.put("image_ver6", iniImageVer[6]);
    param.setType(0);
    param.setRegistering(reg);
    param.setRetry(false);
    // Any non-zero result from request "21110" leaves success false, which ends the app below.
    if (Server.request("21110", param) == 0)
    {
      Hashtable<String, String> t = Server.getResponse();
      success = true;
      String softVerResult = t.get("soft_ver_result");
      String iniFileInf = t.get("ini_file_inf");
      // Reads image1_dl_url to image5_dl_url; absent keys stay null in the array given to
      // downloadImages.
      String[] image = new String[5];
      for (int i = 0; i < image.length; i++)
      {
        int no = i + 1;
        image[i] = t.get("image" + no + "_dl_url");
      }
      // The reply counts as failed when soft_ver_result is absent or when a present ini_file_inf
      // cannot be applied; an absent ini_file_inf is accepted.
      if (softVerResult == null)
      {
        new MessageDialog(10, Storage.getMessage("MSG_KMMZ33")).display();
        success = false;
      }
      else if (iniFileInf != null && !Storage.applyIniFileInfo(appContext, iniFileInf))
      {
        new MessageDialog(10, Storage.getMessage("MSG_KMMZ33")).display();
        success = false;
      }
      else
      {
        // When an update is required, the update screen is shown, downloads are skipped and
        // success stays true; otherwise a failed download marks failure.
        if (Updater.isUpdateRequired(softVerResult))
          Updater.showUpdate();
        else if (!Updater.downloadImages(image, reg))
          success = false;
      }
    }

    // On the worker, finishApp throws, so the steps below run there only after a successful check.
    if (!success)
      finishApp();

    // Resets the one-time password entry to the nine-space blank that handleOneTimePassword treats
    // as empty.
    Storage.putValue(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);
    if (launch)
    {
      // Shows the trade history screen again, clearing Screen.aborted each time, until
      // Session.cardType is "02" or "03"; only then does the launcher start.
      while (true)
      {
        new TradeHistoryScreen("START").display();
        Screen.aborted = false;
        if ("02".equals(Session.cardType) || "03".equals(Session.cardType))
          break;
      }
      new Launcher().launch();
    }
  }

  public static void setMenuOpen(boolean mo)
  {
    menuOpen = mo;
  }

  /**
   * Clears the static state of the listed collaborators and this class's flags so each worker run
   * starts fresh; it also clears BrowserHook.inProgress, so onRestart restarts nothing until
   * BrowserHook runs again.
   */
  private static void resetState()
  {
    BrowserHook.reset();
    Server.reset();
    MessageDialog.reset();
    Screen.reset();
    Session.reset();
    Labels.reset();
    Storage.reset();
    Launcher.reset();
    Device.reset();
    Downloader.reset();
    menuOpen = false;
    paused = false;
  }

  public static void decideNextStep()
  {
    // The result code is read before releaseResult frees it.
    int ec = Device.getResultCode();
    // 結果の解放
    Device.releaseResult();

    // 8002 leads to the one-time password path and 8001 ends the app; any other code still ends
    // the app when Session.check fails.
    if (8002 == ec)
    {
      handleOneTimePassword();
    }
    else if(8001 == ec)
    {
      finishApp();
    }
    else if(Session.check() == false)
    {
      finishApp();
    }
    else
    {
      // Flag 1, flag 2 or an all-zero card number sends control to a launching version check
      // instead of the registration path.
      boolean toptronic_flg = Session.hasFlag(1);
      boolean manualstr_flg = Session.hasFlag(2);
      String pro_card_no = Device.cardNumber;

      if( toptronic_flg || manualstr_flg || pro_card_no.equals("0000000000000000"))
      {
        checkVersion(true, false);
      }
      else
      {
        // Card kind "01" maps to type "02", any other kind to "03"; when that differs from the
        // type read from settings, the current files are backed up first.
        String cardTypeString = "03";
        if( Device.cardKind.equals("01") )
        {
          cardTypeString = "02";
        }

        // 今動かしてる端末のモードと異なる場合は退避する
        if( Session.cardType.equals(cardTypeString) == false )
        {
          Storage.backupFiles(appContext);
        }

        // 足りない画面を調べる
        boolean retryFlg = false;
        // Scans slots 0 to 5, skipping empty ones; a slot forces a version check when its version
        // is "30000" or characters 1 to 2 are neither "02" nor "03". For example "30000" yields
        // "00" and fails both tests.
        for( int cnt=0; cnt<=5; cnt++  )
        {
          String str = Storage.getImageVersion( appContext, cnt );
          if( str != null )
          {
            String cdTyp = str.substring(1, 3);

            if(("30000".equals(str) == true) ||
              (("02".equals(cdTyp) == false) && ("03".equals(cdTyp) == false)))
            {
              retryFlg = true;
              break;
            }
          }
        }

        // 足りない画面があった場合にはバージョンチェックへ
        if(retryFlg)
        {
          // A non-launching check only refreshes versions and images; control then continues to
          // the registration test.
          checkVersion(false, false);
        }

        // Unregistered sessions go to the menu screen. Registered ones are committed, marked not
        // pending and have their one-time password blanked. Session receives the auth code only
        // when one exists and flag 0 is unset, and every branch then launches.
        if(Session.isRegistered() == false)
        {
          new MenuScreen("LEAVE").display();
        }
        else
        {
          // 登録完了状態
          Session.commit();
          Session.setPending(false);
          Storage.putValue(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);

          if (tradeAuthCode == null || tradeAuthCode.length() == 0)
          {
            new Launcher().launch();
          }
          else
          {
            if( Session.hasFlag( 0 ) )
            {
              new Launcher().launch();
            }
            else
            {
              Session.setTradeAuthCode(tradeAuthCode);
              new Launcher().launch();
            }
          }
        }
      }
    }
  }

  /**
   * Toggles the popup menu only after setMenuOpen(true) and while a screen is current; items are
   * rebuilt on each press so the point entry follows the current card type.
   */
  private void showMenu()
  {
    if (!menuOpen)
      return;

    if (Screen.current == null)
      return;

    buildMenu();
    if (menu.isShowing())
      menu.hide();
    else
      menu.show(getRootLayout());
  }

  /**
   * Runs on the worker; each finishApp below throws there, so a failed check ends the sequence
   * before decideNextStep.
   */
  public static void initialize()
  {
    Storage.init(appContext);

    if ("0".equals(Storage.getValue(App.getAppContext(), "CONNECT_CONFIRM_SETTING")))
      new MessageDialog(200, "\u3053\u306e\u30a2\u30d7\u30ea\u306f\n\u30fb\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u901a\u4fe1\n\u30fbFeliCa\u30a2\u30af\u30bb\u30b9\n\u3092\u884c\u3044\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f").display();

    /* バージョンチェック */
    for (int i = 0; i <= 6; i++)
    {
      // Slot 0, sent as ini_ver, is rebuilt by restoreDefaultIni and slot 6 by installExtraImage.
      // Missing slots 1 to 5, existing slots 1 to 6 that are not usable, and usable slots 1 to 5
      // older than their default all reach installDefaultImage.
      boolean exists = Storage.hasImage(appContext, i);
      if (!exists)
      {
        if (i == 0)
        {
          Storage.restoreDefaultIni(appContext);
          continue;
        }
        else if (i == 6)
        {
          Storage.installExtraImage(appContext, i);
          continue;
        }
      }
      else
      {
        if (i == 0 || Storage.isImageUsable(appContext, i))
        {
          String iniVer = Storage.getImageVersion(appContext, i);
          String defaultVer = Storage.getDefaultImageVersion(appContext, i);
          // Compares the digits after the first character: stored "30012" against default "30010"
          // gives 12 >= 10, so the stored copy is kept and, outside slot 0, activated; "30008"
          // gives 8 < 10 and is replaced.
          if (Integer.parseInt(iniVer.substring(1)) >= Integer.parseInt(defaultVer.substring(1)))
          {
            if (i != 0)
              Storage.activateImage(appContext, i);
            continue;
          }
          else if (i == 0)
          {
            Storage.restoreDefaultIni(appContext);
            continue;
          }
          else if (i == 6)
          {
            Storage.installExtraImage(appContext, i);
            continue;
          }
        }
      }

      Storage.installDefaultImage(appContext, i);
    }

    Session.cardType = Storage.getSetting("EMM_FILE_TYPE");
    // If the ini or image data were prepared for another card type than the EMM_FILE_TYPE setting,
    // the default ini is restored.
    if (Storage.iniTypeDiffers(appContext, Session.cardType) || Storage.imageTypeDiffers(appContext, Session.cardType))
      Storage.restoreDefaultIni(appContext);

    new Setup().run();

    /* FeliCa管理サービス状態チェック */
    if (!skipPackageCheck)
    {
      PackageManager pm = App.getAppContext().getPackageManager();
      try
      {
        // Only the package's presence is checked; NameNotFoundException shows a type-16 message
        // and ends the app.
        pm.getPackageInfo("com.felicanetworks.mfc", 0);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        new MessageDialog(16, Storage.getMessage("MSG_KMMZ3G")).display();
        finishApp();
      }
    }

    /* アプリケーション制御情報チェック */
    Device.load(appContext);
    // Status 0 continues; 2, 3 and any other value each show their own type-16 message and end the
    // app.
    switch (Device.getStatus())
    {
    case 0:
      break;
    case 2:
      new MessageDialog(16, Storage.getMessage("MSG_KMMZ3E")).display();
      finishApp();
      break;
    case 3:
      new MessageDialog(16, Storage.getMessage("MSG_KMMZ2O")).display();
      finishApp();
      break;
    default:
      new MessageDialog(16, Storage.getMessage("MSG_KMMZ32")).display();
      finishApp();
      break;
    }

    decideNextStep();
  }

  public static Context getAppContext()
  {
    return appContext;
  }

  /**
   * Waits at most 500 ms, once, for the binding to deliver its instance, then returns the field,
   * which is null if the service has not connected by then. An interrupt during the wait shows a
   * type-16 error and ends the app.
   */
  public static FSC getFscService()
  {
    synchronized (fscLock)
    {
      if (fscService == null)
        try
        {
          fscLock.wait(500);
        }
        catch (InterruptedException e)
        {
          new MessageDialog(16, "\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)").display();
          finishApp();
        }
    }
    return fscService;
  }

  public static ServiceConnection createFscConnection()
  {
    ServiceConnection connection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        synchronized (fscLock)
        {
          // Only the first connection after the field was cleared stores the instance and wakes a
          // waiting getter; onServiceDisconnected leaves it in place.
          if (fscService == null)
          {
            fscService = ((FSC.LocalBinder)service).getInstance();
            fscLock.notify();
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
    };

    return connection;
  }

  /**
   * Same single 500 ms wait as getFscService, on felicaLock; may return null.
   */
  public static Felica getFelicaService()
  {
    synchronized (felicaLock)
    {
      if (felicaService == null)
      {
        try
        {
          felicaLock.wait(500);
        }
        catch (InterruptedException e)
        {
          new MessageDialog(16, "\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)").display();
          finishApp();
        }
      }
    }
    return felicaService;
  }

  public static ServiceConnection createFelicaConnection()
  {
    ServiceConnection connection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        synchronized (felicaLock)
        {
          if (felicaService == null)
          {
            felicaService = ((Felica.LocalBinder)service).getInstance();
            felicaLock.notify();
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
    };

    return connection;
  }

  public static FrameLayout getRootLayout()
  {
    return rootLayout;
  }

  @Override
  public void onItemSelected(MenuItem item)
  {
    // Selections go to the launcher by item position and are dropped when no launcher exists; a
    // waiting worker's current screen is then resumed so it can act on the choice.
    Launcher screen = Launcher.instance;
    if (screen == null)
      return;

    screen.selectMenu(item.getPosition());
    if (isWorkerWaiting())
    {
      Screen wscr = Screen.current;
      if (wscr != null)
        wscr.resume();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // While the menu is open, any touch only closes it and is consumed.
    if (menu.isShowing())
    {
      menu.hide();
      return true;
    }

    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onBackPressed()
  {
    // Back closes an open menu; otherwise it acts only while the worker waits, calling back on the
    // current screen and ending the app if the launcher allows exit.
    if (menu.isShowing())
      menu.hide();
    else
    {
      if (isWorkerWaiting())
      {
        Screen wscr = Screen.current;
        if (wscr != null)
          wscr.back();
        if (Launcher.canExit())
          finishApp();
      }
    }
  }

  private boolean isWorkerWaiting()
  {
    // Both wait states count, so a worker in a timed wait also accepts menu and back input.
    return workerThread != null &&
      (workerThread.getState() == Thread.State.WAITING ||
      workerThread.getState() == Thread.State.TIMED_WAITING);
  }

  public static void handleOneTimePassword()
  {
    // A stored value other than the blank is decrypted with the device key and IV, kept in
    // PasswordStore and blanked so it is used once.
    String key = Storage.getValue(appContext, "KISHUHEN_ONETIMEPWD");
    if (!"         ".equals(key))
    {
      String pwd = PasswordStore.decrypt(key, Device.cipherKey, Device.cipherIv);
      PasswordStore.store(pwd);
      Storage.putValue(appContext, "KISHUHEN_ONETIMEPWD", "         ", 9);
    }

    // With a stored password the menu screen opens with "KMG412"; otherwise a launching version
    // check runs.
    if (PasswordStore.isStored())
      new MenuScreen("KMG412").display();
    else
      checkVersion(true, false);
  }

  private void buildMenu()
  {
    // Items carry positions 1, 2, 3, 5, 4, 6 in list order; onItemSelected passes the position,
    // not the list index.
    ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    MenuItem charge = new MenuItem();
    charge.setCaption("\u30c1\u30e3\u30fc\u30b8");
    charge.setIconResId(R.drawable.ic_charge);
    charge.setPosition(1);
    items.add(charge);

    MenuItem umenu = new MenuItem();
    umenu.setCaption("\u304a\u5ba2\u3055\u307e\u30e1\u30cb\u30e5\u30fc");
    umenu.setIconResId(R.drawable.ic_umenu);
    umenu.setPosition(2);
    items.add(umenu);

    MenuItem point = new MenuItem();
    point.setPosition(3);
    // For card type "02" the third item is the point entry, disabled with its own icon when points
    // are off; other types get a different caption and icon.
    if ("02".equals(Session.cardType))
    {
      /* ポイント */
      point.setCaption("WAON\u30dd\u30a4\u30f3\u30c8");
      if (!Session.isPointEnabled())
      {
        point.setIconResId(R.drawable.ic_point_disable);
        point.setEnabled(false);
      }
      else
        point.setIconResId(R.drawable.ic_point);
    }
    else
    {
      point.setCaption("JAL\u30de\u30a4\u30eb");
      point.setIconResId(R.drawable.ic_jal);
    }
    items.add(point);

    MenuItem query = new MenuItem();
    query.setCaption("\u304a\u554f\u3044\u5408\u308f\u305b");
    query.setIconResId(R.drawable.ic_query);
    query.setPosition(5);
    items.add(query);

    MenuItem info = new MenuItem();
    info.setCaption("WAON\u5229\u7528\u72b6\u6cc1");
    info.setIconResId(R.drawable.ic_info);
    info.setPosition(4);
    items.add(info);

    MenuItem top = new MenuItem();
    top.setCaption("TOP\u3078");
    top.setIconResId(R.drawable.ic_top);
    top.setPosition(6);
    items.add(top);

    // Items are replaced only while the menu is hidden, so an open menu keeps its items;
    // exceptions from setItems are ignored.
    if (!menu.isShowing())
    {
      try
      {
        menu.setItems(items);
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void retry()
  {
    // Cleared so the rerun started by catching RetryException does not reuse the code.
    tradeAuthCode = null;
    throw new RetryException();
  }

  public static void finishApp()
  {
    // Finishes the Activity first; on the worker it then throws to unwind, on other threads it
    // stops the worker.
    tradeAuthCode = null;
    ((Activity)getAppContext()).finish();

    if (Thread.currentThread() == workerThread)
      throw new StopThreadException();
    else
      stopWorkerThread(false);
  }

  /**
   * With wait true, first polls until the worker leaves RUNNABLE. A WAITING worker is interrupted
   * and joined; in other states the reference is only dropped.
   */
  public static void stopWorkerThread(boolean wait)
  {
    if (workerThread != null)
    {
      if (wait)
        waitForWorker();
      if (workerThread.getState() == Thread.State.WAITING)
      {
        workerThread.interrupt();
        try
        {
          workerThread.join();
        }
        catch (InterruptedException e)
        {
        }
      }

      workerThread = null;
    }
  }

  private static void waitForWorker()
  {
    if (workerThread != null)
      while (workerThread.getState() == Thread.State.RUNNABLE)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException ignore) {}
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    menu = new CustomMenu(this, this, this.getLayoutInflater());
    // Set first so getAppContext works for the FrameLayout below and for the worker.
    appContext = this;
    rootLayout = new FrameLayout(App.getAppContext());
    rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(rootLayout);

    try
    {
      // Stored in whole seconds, e.g. 12345678 ms becomes "12345".
      Session.setStartTime(Long.toString(System.currentTimeMillis() / 1000));

      if (!Session.isValidTradeAuthCode(tradeAuthCode))
        tradeAuthCode = null;

      // Cleared before binding so the getters wait for this binding's instance instead of
      // returning an old one.
      felicaService = null;
      felicaConnection = App.createFelicaConnection();
      bindService(new Intent(this, Felica.class), felicaConnection, Context.BIND_AUTO_CREATE);

      fscService = null;
      fscConnection = App.createFscConnection();
      bindService(new Intent(App.getAppContext(), FSC.class), fscConnection, Context.BIND_AUTO_CREATE);

      // Waits for and stops any earlier worker before replacing it.
      stopWorkerThread(true);
      workerThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // Each RetryException closes the Device and repeats reset, prepare and initialize; a
          // normal return or StopThreadException ends the thread.
          while (true)
          {
            try
            {
              resetState();
              Screen.prepare();

              App.initialize();
              break;
            }
            catch (StopThreadException e)
            {
              break;
            }
            catch (RetryException e)
            {
              Device.close();
            }
          }
        }
      });
      workerThread.start();
    }
    catch(Exception e)
    {
      // Exceptions while binding or starting the worker show a type-16 dialog; the Activity is not
      // finished here.
      new MessageDialog(16, "\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)").display();
    }
  }

  @Override
  public void onDestroy()
  {
    // Both service fields are cleared after unbinding so later getters start empty.
    Device.close();

    unbindService(fscConnection);
    fscService = null;

    unbindService(felicaConnection);
    felicaService = null;

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      showMenu();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // When the trade history screen is current, its fetch and running downloads are cancelled.
    paused = true;
    Screen wscr = Screen.current;
    if (wscr instanceof TradeHistoryScreen)
    {
      ((TradeHistoryScreen)wscr).cancelFetch();
      Downloader.cancel();
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Reruns the full reset and initialize only when BrowserHook started this Activity since the
    // last reset, so a new auth code is picked up.
    if (BrowserHook.inProgress)
    {
      stopWorkerThread(true);
      workerThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            resetState();
            Screen.prepare();

            App.initialize();
          }
          catch (StopThreadException e)
          {
          }
        }
      });
      workerThread.start();
    }
  }
}
