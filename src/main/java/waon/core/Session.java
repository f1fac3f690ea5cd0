package waon.core;

import waon.app.App;

/**
 * The card's session: its mode (card type) and what the control block that Device.load read says
 * of it. The start time, the registered card and the pending mark are kept as stored values.
 */
public class Session
{
  public static String cardType;

  private static String tradeAuthCode;

  public static void reset()
  {
    cardType = null;
    tradeAuthCode = null;
  }

  public static void setStartTime(String time)
  {
    Storage.putValue(App.getAppContext(), "START_TIME", time, 10);
  }

  /** A trade auth code is letters and digits only. */
  public static boolean isValidTradeAuthCode(String code)
  {
    return code != null && code.matches("[0-9A-Za-z]+");
  }

  /** The control block must name a card; when it doesn't, says so and returns false. */
  public static boolean check()
  {
    if (Device.cardNumber.matches("\\d{16}"))
      return true;
    new MessageDialog(16, Storage.getMessage("MSG_KMMZ32")).display();
    return false;
  }

  public static boolean hasFlag(int n)
  {
    return (Device.flags >> n & 1) == 1;
  }

  public static boolean isRegistered()
  {
    return Device.registered;
  }

  public static boolean isPointEnabled()
  {
    return Device.pointEnabled;
  }

  /** Keeps the card as the registered one. */
  public static void commit()
  {
    Storage.putValue(App.getAppContext(), "CARD_NO", Device.cardNumber, 16);
  }

  public static void setPending(boolean pending)
  {
    Storage.putValue(App.getAppContext(), "PENDING", pending ? "1" : "0", 1);
  }

  public static void setTradeAuthCode(String code)
  {
    tradeAuthCode = code;
  }

  public static String getTradeAuthCode()
  {
    return tradeAuthCode;
  }

  /** Tells the centre what happened in this session. */
  public static void report(String code)
  {
    RequestParams params = new RequestParams();
    params.put("report_cd", code);
    params.put("start_time", Storage.getValue(App.getAppContext(), "START_TIME"));
    params.setRetry(false);
    Server.request("91110", params);
  }
}
