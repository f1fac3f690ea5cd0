/*
 * Holds one menu entry: caption, icon resource id, position and enabled flag, each with a getter
 * and setter. Defaults are a null caption, -1 for icon and position, and enabled.
 */
package waon.app;

/**
 * カスタムメニューの項目<br>
 *********************/
public class MenuItem {

    /** 項目キャプション */
    private String caption = null;

    /** アイコンのリソースID */
    private int iconResId = -1;

    /** 項目の位置(int) */
    private int position = -1;

    /**
     * CustomMenu greys out an item whose flag is false and gives it no click handler.
     */
    private boolean enabled = true;

    /**
     * 項目の位置を指定<br>
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 項目の文字列を指定<br>
     */
    public void setCaption(String cap) {
        this.caption = cap;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * 項目のアイコンを設定<br>
     */
    public void setIconResId(int resId) {
        this.iconResId = resId;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPosition() {
        return position;
    }

    public int getIconResId() {
        return iconResId;
    }

}
