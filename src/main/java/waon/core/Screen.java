/*
 * Screens form a stack guarded by one lock. display runs on a worker thread: it pushes the screen,
 * posts its drawing to the UI thread, then blocks and hands each key that press queues to
 * onButtonPressed, until close marks the screen closed; on the way out it pops the screen and
 * redraws the one below. A handler may open a nested screen whose display blocks the same thread,
 * so the stack follows the call stack. prepare must run first, since display returns at once while
 * root is null.
 */
package waon.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import core.util.DisplayUtil;

import waon.app.App;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * A screen of the app. Drawing calls record what to show and return the height they use; display()
 * puts the screen on top of the stack, draws it into the root layout on the UI thread and handles
 * its button presses on the worker thread until it is closed.
 */
public class Screen
{
  /**
   * The top of the stack; render drops posted drawing for any screen that is no longer it.
   */
  public static Screen current;
  public static boolean aborted;
  /**
   * Set by returnToMenu while nested screens unwind. While it is set display returns at once, so
   * handlers that open further screens on the way down open nothing.
   */
  public static boolean terminated;
  public static String previousScreenId = "";

  /**
   * One monitor for the stack and for every screen's keys and closed flag; notifyAll wakes all
   * waiting screens, and each rechecks its own state.
   */
  private static final Object lock = new Object();
  private static final ArrayList<Screen> stack = new ArrayList<Screen>();
  private static FrameLayout root;
  private static Handler ui;

  public String screenId;
  public int focusIndex = -1;

  /**
   * Drawing is recorded as callbacks and replayed on every render, so a screen that is uncovered
   * again gets fresh views.
   */
  private final ArrayList<Consumer<FrameLayout>> items = new ArrayList<Consumer<FrameLayout>>();
  private final ArrayList<Integer> keys = new ArrayList<Integer>();
  private String leftKey = "";
  private String rightKey = "";
  /**
   * The lowest y any drawing reached; addButton stacks below it and the canvas height grows with
   * it.
   */
  private int bottom;
  private boolean closed;

  public Screen(String id)
  {
    screenId = id;
  }

  public static void reset()
  {
    synchronized (lock)
    {
      stack.clear();
      current = null;
    }
    aborted = false;
    terminated = false;
    previousScreenId = "";
    root = null;
  }

  public static void prepare()
  {
    root = App.getRootLayout();
    ui = new Handler(Looper.getMainLooper());
  }

  public void show()
  {
    display();
  }

  public void display()
  {
    if (terminated || root == null)
      return;
    synchronized (lock)
    {
      stack.add(this);
      current = this;
    }
    render();
    try
    {
      while (true)
      {
        int key;
        synchronized (lock)
        {
          // The loop survives wakeups meant for other screens.
          while (!closed && keys.isEmpty())
            lock.wait();
          // Closing wins over queued keys, which are then dropped.
          if (closed)
            break;
          key = keys.remove(0);
        }
        // Called outside the lock so the handler can open a nested screen, whose display blocks
        // this thread and takes the lock itself.
        onButtonPressed(key);
        // Control is back at the bottom screen, so the unwinding ends here.
        if (stack.get(0) == this)
          terminated = false;
      }
    }
    catch (InterruptedException e)
    {
      throw new App.StopThreadException();
    }
    finally
    {
      // Runs on close and on interruption alike: the screen leaves the stack and the one below is
      // drawn again.
      Screen below;
      synchronized (lock)
      {
        stack.remove(this);
        below = current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below == null)
          terminated = false;
      }
      if (below != null)
        below.render();
    }
  }

  public void onButtonPressed(int key)
  {
  }

  public void onBackPressed()
  {
    close();
  }

  public void back()
  {
    onBackPressed();
  }

  /** Queues a key for the worker waiting in this screen. */
  public void press(int key)
  {
    synchronized (lock)
    {
      keys.add(key);
      lock.notifyAll();
    }
  }

  public void resume()
  {
    synchronized (lock)
    {
      lock.notifyAll();
    }
  }

  public void close()
  {
    synchronized (lock)
    {
      // closed is never cleared, so if the same object is displayed again its key loop ends at
      // once.
      closed = true;
      lock.notifyAll();
    }
  }

  /** Closes every screen above the bottom one; called on the bottom screen, it closes that too. */
  public void returnToMenu()
  {
    synchronized (lock)
    {
      terminated = true;
      // Index 0 is skipped. With Launcher, a menu and a dialog stacked, the dialog and the menu
      // close and their display calls return in turn; then Launcher's loop clears terminated and
      // takes the next queued key.
      for (int i = stack.size() - 1; i > 0; i--)
        stack.get(i).closed = true;
      // Only a lone bottom screen closes itself, and aborted records that.
      if (stack.size() == 1 && stack.get(0) == this)
      {
        closed = true;
        aborted = true;
      }
      lock.notifyAll();
    }
  }

  public void setPreviousScreenId(String id)
  {
    previousScreenId = id;
  }

  public int getScreenWidth()
  {
    return DisplayUtil.getWidth();
  }

  public int getTextWidth(String s)
  {
    return getStyledTextWidth(s, 0);
  }

  public int getStyledTextWidth(String s, int style)
  {
    Paint paint = new Paint();
    paint.setTextSize(textSize(style));
    return (int)paint.measureText(s);
  }

  public int drawHeader(String code, int x, int y)
  {
    return drawImage(code, x, y);
  }

  public int drawImage(final String code, final int x, final int y)
  {
    final Bitmap image = Storage.getImage(code);
    // A missing image draws nothing and adds no height.
    if (image == null)
      return 0;
    items.add(c -> place(c, imageView(c, code, new BitmapDrawable(c.getResources(), image)), x, y));
    return extend(y, image.getHeight());
  }

  public int drawText(String s, int x, int y)
  {
    return drawStyledText(s, 0, x, y);
  }

  /** Style 1 is the small text. */
  public int drawStyledText(final String s, final int style, final int x, final int y)
  {
    items.add(c ->
    {
      TextView view = new TextView(c.getContext());
      view.setText(s);
      view.setTextColor(Color.BLACK);
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize(style));
      place(c, view, x, y);
    });
    // Each line takes the text size plus 6, so two lines at style 0 give 60. The -1 limit keeps a
    // trailing empty line, so a text ending in a newline counts one line more.
    return extend(y, (textSize(style) + 6) * s.split("\n", -1).length);
  }

  /** Shows the frames in turn, each for the given milliseconds, centred at y. */
  public int drawAnimation(final String[] codes, final int interval, final int y)
  {
    final Bitmap first = Storage.getImage(codes[0]);
    if (first == null)
      return 0;
    items.add(c ->
    {
      AnimationDrawable animation = new AnimationDrawable();
      for (String code : codes)
      {
        Bitmap frame = Storage.getImage(code);
        if (frame != null)
          animation.addFrame(new BitmapDrawable(c.getResources(), frame), interval);
      }
      animation.setOneShot(false);
      // Centred by the first frame's width; frames whose image is missing are left out.
      place(c, imageView(c, codes[0], animation), (getScreenWidth() - first.getWidth()) / 2, y);
      animation.start();
    });
    return extend(y, first.getHeight());
  }

  /** Stacks the button below what is drawn so far. */
  public void addButton(int key, String image, String focusImage, String label)
  {
    // Placed 8 pixels below what is drawn so far; -1 centres it.
    addButtonAt(key, image, focusImage, label, -1, bottom + 8);
  }

  /** Places the button centred on x; a negative x centres it on the screen. */
  public void addButtonAt(final int key, String image, String focusImage, String label, int x, final int y)
  {
    // An empty label takes the word that the settings file gives for the image code.
    final String text = label.length() == 0 ? Labels.get(image) : label;
    final Bitmap normal = Storage.getImage(image);
    final Bitmap focused = focusImage.length() == 0 ? normal : Storage.getImage(focusImage);
    int width = normal == null ? 0 : normal.getWidth();
    // On a 480-pixel screen, a 200-pixel image with x -1 starts at 240 - 100 = 140.
    final int left = (x < 0 ? getScreenWidth() / 2 : x) - width / 2;
    items.add(c ->
    {
      Button button = new Button(c.getContext());
      button.setText(text);
      button.setTextColor(Color.BLACK);
      button.setTag(key);
      if (normal != null)
      {
        StateListDrawable states = new StateListDrawable();
        if (focused != null)
          states.addState(new int[] { android.R.attr.state_focused }, new BitmapDrawable(c.getResources(), focused));
        states.addState(new int[0], new BitmapDrawable(c.getResources(), normal));
        button.setBackground(states);
      }
      button.setOnClickListener(v -> press(key));
      place(c, button, left, y);
      // focusIndex is read when the screen is drawn, so setting it after addButton still focuses
      // the button.
      if (key == focusIndex)
        button.requestFocus();
    });
    // Without an image the button counts as 48 pixels high.
    extend(y, normal == null ? 48 : normal.getHeight());
  }

  public void setSoftKeys(String left, String right)
  {
    leftKey = left;
    rightKey = right;
  }

  private int extend(int y, int height)
  {
    bottom = Math.max(bottom, y + height);
    return height;
  }

  private static int textSize(int style)
  {
    return style == 1 ? 18 : 24;
  }

  private static ImageView imageView(FrameLayout c, String code, android.graphics.drawable.Drawable drawable)
  {
    ImageView view = new ImageView(c.getContext());
    view.setImageDrawable(drawable);
    view.setContentDescription(code);
    return view;
  }

  private static void place(FrameLayout c, View view, int x, int y)
  {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = x;
    params.topMargin = y;
    c.addView(view, params);
  }

  private void render()
  {
    // Runs on the calling thread at once, ahead of the posted drawing.
    App.setMenuOpen("ﾒﾆｭｰ".equals(leftKey));
    ui.post(() ->
    {
      // By the time this runs another screen may be on top; then it draws nothing.
      if (current != this)
        return;
      root.removeAllViews();
      ScrollView scroll = new ScrollView(root.getContext());
      scroll.setBackgroundColor(Color.WHITE);
      FrameLayout canvas = new FrameLayout(root.getContext());
      // The 80 pixels beyond the drawing leave room for the soft-key bar that lies over the
      // bottom.
      canvas.setMinimumHeight(bottom + 80);
      for (Consumer<FrameLayout> item : items)
        item.accept(canvas);
      scroll.addView(canvas);
      root.addView(scroll);

      LinearLayout bar = new LinearLayout(root.getContext());
      bar.setBackgroundColor(Color.DKGRAY);
      softKey(bar, leftKey, Gravity.LEFT);
      softKey(bar, rightKey, Gravity.RIGHT);
      // Added after the scroll view so it lies over it at the bottom.
      root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    });
  }

  /** "ﾒﾆｭｰ" opens the app's menu as the menu key does, "戻る" is the back key. */
  private static void softKey(LinearLayout bar, final String word, int gravity)
  {
    TextView view = new TextView(bar.getContext());
    view.setText(word);
    view.setTextColor(Color.WHITE);
    view.setGravity(gravity);
    view.setPadding(16, 8, 16, 8);
    view.setOnClickListener(v ->
    {
      Activity activity = (Activity)App.getAppContext();
      if ("ﾒﾆｭｰ".equals(word))
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
      else if ("戻る".equals(word))
        activity.onBackPressed();
    });
    // Zero width with weight 1 gives each key half of the bar.
    bar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }
}
