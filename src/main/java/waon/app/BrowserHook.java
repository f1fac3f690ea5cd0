package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BrowserHook extends Activity
{
  public static boolean inProgress;

  public static void reset()
  {
    inProgress = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String scheme = intent.getDataString();
    if (scheme != null)
    {
      // With pos > 0, the parameter is found only when it is not at the very start. The code ends
      // at the next parameter.
      final String auth = "trade_auth_code=";
      int pos = scheme.indexOf(auth);
      if (pos > 0)
      {
        pos += auth.length();
        int end = scheme.indexOf('&', pos);
        App.tradeAuthCode = end < 0 ? scheme.substring(pos) : scheme.substring(pos, end);
      }
    }

    inProgress = true;
    // The flag tells App.onRestart to reinitialize. This activity finishes as soon as App returns.
    startActivityForResult(new Intent(this, App.class), 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    finish();
  }
}
