package waon.app;

import waon.core.MessageDialog;
import waon.core.RequestParams;
import waon.core.Screen;
import waon.core.Server;
import waon.core.Session;

/**
 * The top screen. The menu's items arrive as its keys: 1 charge, 2 customer menu, 3 points or
 * miles, 4 usage, 5 inquiry, 6 the top itself.
 */
public class Launcher extends Screen
{
  public static Launcher instance;

  private static boolean exit;

  public Launcher()
  {
    super("TOP");
    int y = drawHeader(MessageDialog.headerImage, 0, 0);
    drawImage("KDFSZ1", 0, y);
    setSoftKeys("ﾒﾆｭｰ", "");
  }

  public static void reset()
  {
    instance = null;
    exit = false;
  }

  public static boolean canExit()
  {
    return exit;
  }

  /** Sends a trade auth code that the session holds to the centre first and shows its answer. */
  public void launch()
  {
    instance = this;
    if (Session.getTradeAuthCode() != null)
    {
      RequestParams params = new RequestParams();
      params.put("trade_auth_code", Session.getTradeAuthCode());
      params.setShowProgress(true);
      if (Server.request("51110", params) == 0)
        new MessageDialog(10, Server.getResponse().get("message")).display();
      Session.setTradeAuthCode(null);
    }
    display();
  }

  /** Called from the UI thread: queues the item and unwinds to this screen. */
  public void selectMenu(int position)
  {
    if (current != this)
      returnToMenu();
    press(position);
  }

  @Override
  public void onButtonPressed(int key)
  {
    if (key == 1)
      new MenuScreen("KMG100").show();
    else if (key == 2)
      new MenuScreen("KMG200").show();
    else if (key == 3)
      new MenuScreen("KMG500").show();
    else if (key == 4)
      new TradeHistoryScreen("KMGZ12").show();
    else if (key == 5)
      new TradeHistoryScreen("KMGZ10").show();
  }

  @Override
  public void onBackPressed()
  {
    exit = true;
  }
}
