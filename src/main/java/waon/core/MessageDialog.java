package waon.core;

import waon.app.App;

/**
 * A message under the current header with an OK button. Type 1 is the progress note, whose button
 * cancels; types from 200 ask yes or no, and no to type 200 ends the app.
 */
public class MessageDialog extends Screen
{
  public static String headerImage = "KDFBZ6";

  private final int type;

  public boolean yes;

  public MessageDialog(int type, String text)
  {
    super("MSG");
    this.type = type;
    drawText(text, 8, drawHeader(headerImage, 0, 0) + 16);
    if (type == 1)
      addButton(0, "KDFM0I", "", "");
    else if (type >= 200)
    {
      addButton(1, "KDFMYS", "", "");
      addButton(0, "KDFMNO", "", "");
    }
    else
      addButton(1, "KDFMOK", "", "");
    focusIndex = type == 1 ? 0 : 1;
  }

  public static void reset()
  {
    headerImage = "KDFBZ6";
  }

  @Override
  public void onButtonPressed(int key)
  {
    yes = key == 1;
    close();
  }

  @Override
  public void display()
  {
    super.display();
    if (type == 200 && !yes)
      App.finishApp();
  }
}
