/*
 * Shows a single-line, non-ellipsized text that scrolls horizontally in an endless loop.
 * startScrolling runs a linear Scroller across the text; computeScroll, called while the view
 * draws, sees the pass end and calls restartScroll, which starts the next pass one view width to
 * the left so the text enters from the right edge. canStart blocks a second start while a pass
 * runs. The view stays invisible until the first pass begins, and it reports itself as focused at
 * all times while ignoring focus changes.
 */
package waon.app;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    /** 水平スクロール速度調整値(初期値: 3) */
    private int speedRate = 3;

    /** スクロール起点 */
    private int offset = 0;

    /** スクロール可否 */
    private boolean canStart = true;

    /** 水平スクロール */
    private Scroller scroller;

    /**
     * 水平スクロールTextView
     */
    public ScrollingTextView(Context context) {
        // Each constructor chains down to the three-argument one, which alone calls super, then
        // repeats the same setup.
        this(context, null);
        setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
    }

    /**
     * 水平スクロールTextView
     * @param attrs
     */
    public ScrollingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
    }

    /**
     * 水平スクロールTextView
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
    }


    private int measureTextWidth() {
        TextPaint paint = this.getPaint();
        Rect bounds = new Rect();
        String str = this.getText().toString();
        paint.getTextBounds(str, 0, str.length(), bounds);
        // Text pixel width plus view width, e.g. text 500 in a 300-wide view gives 800.
        return bounds.width() + getWidth();
    }

    /**
     * 水平スクロール開始<br>
     */
    public void startScrolling() {

        if (!canStart) {
            return;
        }

        setHorizontallyScrolling(true);

        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);

        // Reduces to text width minus offset: first pass, offset 0, scrolls 500 px; later passes,
        // offset -300, scroll 800 px from -300 to 500.
        int scrollingLen = measureTextWidth() - (getWidth() + offset);
        // Duration in ms is length times 100 over speedRate, e.g. 500 px at rate 3 gives about
        // 16666 ms; a higher rate means a faster scroll.
        double dx = scrollingLen / (0.01 * speedRate);
        int duration = (int) dx;

        setVisibility(View.VISIBLE);
        scroller.startScroll(offset, 0, scrollingLen, 0, duration);
        // computeScroll restarts only once this is false and the scroller has finished.
        canStart = false;

    }

    /**
     * スクロールの再設定<br>
     */
    public void restartScroll() {

        // Negative offset places the text just past the right edge at the start of the pass.
        offset = getWidth() * -1;
        canStart = true;
        startScrolling();

    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scroller == null) {
            return;
        }

        // canStart false here means a pass was started and has now ended.
        if (scroller.isFinished() && !canStart) {

            restartScroll();
        }
    }

    /**
     * Empty on purpose, so the base focus handling does not run.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    }

    /**
     * 水平スクロール速度調整値: 1から指定可能
     * @param speedRate the speedRate to set
     */
    public void setSpeedRate(int speedRate) {

        // Zero or negative values are ignored and the previous rate stays.
        if (speedRate > 0) {
            this.speedRate = speedRate;
        }
    }

    /**
     * 水平スクロール速度調整値: 1から指定可能
     * @return the speedRate
     */
    public int getSpeedRate() {
        return speedRate;
    }

    @Override
    public boolean isFocused() {
        // Always reports focus, whatever the real focus state.
        return true;
    }

}
