package waon.core;

import java.util.LinkedHashMap;

/** The fields of a request to the centre and how Server.request sends it. */
public class RequestParams
{
  final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
  int type;
  boolean secure;
  boolean showProgress;
  boolean registering;
  boolean retry = true;

  public void put(String key, String value)
  {
    fields.put(key, value);
  }

  public void setType(int type)
  {
    this.type = type;
  }

  /** Sends the request to the centre's secure URL. */
  public void setSecure(boolean secure)
  {
    this.secure = secure;
  }

  public void setShowProgress(boolean showProgress)
  {
    this.showProgress = showProgress;
  }

  /** Marks the request as part of the card's registration. */
  public void setRegistering(boolean registering)
  {
    this.registering = registering;
  }

  /** Offers to run start-up again when the centre can't be reached. */
  public void setRetry(boolean retry)
  {
    this.retry = retry;
  }
}
