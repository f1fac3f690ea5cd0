package waon.app;

import waon.core.MessageDialog;
import waon.core.Screen;

/** A menu page: the header, the image named by its id and a back button. */
public class MenuScreen extends Screen
{
  public MenuScreen(String id)
  {
    super(id);
    int y = drawHeader(MessageDialog.headerImage, 0, 0);
    drawImage(id, 0, y);
    addButton(0, "KDFM00", "KDFM01", "");
    focusIndex = 0;
    setSoftKeys("戻る", "");
  }

  @Override
  public void onButtonPressed(int key)
  {
    if (key == 0)
      close();
  }

  /** With no screen under it, closing it ends the app. */
  @Override
  public void display()
  {
    super.display();
    if (current == null)
      App.finishApp();
  }
}
