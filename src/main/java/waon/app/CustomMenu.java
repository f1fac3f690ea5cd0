/*
 * Builds a popup menu from a list of MenuItem objects, placed at the bottom of the anchor's
 * window, in a table of two rows of three cells, so it shows at most six items. show inflates the
 * layout, creates the PopupWindow and fills the cells. Enabled items get a click handler that
 * passes the item to the ItemListener and then calls hide. hide dismisses the popup and drops it,
 * so the next show builds a new one. show, hide and setItems lock the instance; isShowing reads
 * the flag without the lock.
 */
package waon.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import core.util.DisplayUtil;

import java.util.ArrayList;

public class CustomMenu {

	/**
	 * Replaced as a whole by setItems and read only while show builds the table, so later changes
	 * appear only after hide and another show.
	 */
	private ArrayList<MenuItem> items = null;

	private ItemListener listener = null;

	private Context context = null;

	// メニューのポップアップ
	private PopupWindow popup = null;

	private LayoutInflater inflater = null;

	/**
	 * Set by show whenever the list is non-empty, even if a popup already exists; cleared only by
	 * hide.
	 */
	private boolean showing = false;

	/**
	 * Starts with an empty list, so show does nothing until setItems supplies items.
	 */
	public CustomMenu(Context context, ItemListener l, LayoutInflater inflater) {
		this.listener = l;
		items = new ArrayList<MenuItem>();
		this.context = context;
		this.inflater = inflater;
	}

	/**
	 * メニューを隠す<br>
	 ********************/
	public synchronized void hide() {

		showing = false;

		if (popup != null) {
			popup.dismiss();
			// Clearing the reference is what lets the next show pass the duplicate-display check.
			popup = null;
		}
	}

	/**
	 * カスタムメニューを表示する<br>
	 **********************/
	public synchronized void show(View anchorView) {

		int itemNum = items.size();

		// アイテムが無ければ何もしない
		if (itemNum < 1) {
			// With no items, the showing flag is left as it was.
			return;
		}

		// Stays true after a show call with items until hide.
		showing = true;

		// 多重に表示されることを避ける
		if (popup != null) {
			// A repeated show keeps the existing popup as built, even if the items were replaced
			// since.
			return;
		}

		// カスタムメニューのレイアウト読み込み
		View view = this.inflater.inflate(R.layout.custom_menu, null);

		popup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, false);

		popup.setAnimationStyle(android.R.style.Animation_InputMethod);

		// ポップアップ領域設定
		popup.setWidth(DisplayUtil.getWidth());

		// 表示位置設定
		popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

		popup.setOutsideTouchable(false);

		// 表作成
		TableLayout tbl = (TableLayout) view
				.findViewById(R.id.custom_menu_table);

		tbl.removeAllViews();

		// ビューの追加
		for (int row = 0; row < 2; row++) {

			TableRow tr = new TableRow(context);

			// 各行の大きさ
			tr.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT));

			for (int col = 0; col < 3; col++) {

				// Row-major index, e.g. row 1, col 2 gives 5, the sixth item; items after index 5
				// are never shown.
				int pos = row * 3 + col;

				// With two items, row 1 breaks at pos 3 at once and is still added as an empty
				// row.
				if (pos >= itemNum) {
					break;
				}

				final MenuItem item = items.get(pos);

				// アイテムビュー読み込み
				View itemView = inflater.inflate(R.layout.custom_menu_item,
						null);

				TextView tv = (TextView) itemView
						.findViewById(R.id.custom_menu_item_caption);
				tv.setText(item.getCaption());

				// Each caption gets a third of the display width, e.g. 1080 gives 360.
				tv.setWidth(DisplayUtil.getWidth() / 3);

				// アイコン取得
				ImageView ico = (ImageView) itemView
						.findViewById(R.id.custom_menu_item_icon);
				ico.setImageResource(item.getIconResId());

				// 有効状態の場合、リスナを設定します
				if (item.isEnabled()) {

					View.OnClickListener l = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.onItemSelected(item);
							hide();
						}
					};

					itemView.setOnClickListener(l);

				// 無効状態の場合、文字列の色指定を変更します
				} else {

					// Disabled items get no click listener, only grey text.
					tv.setTextColor(Color.GRAY);
				}

				tr.addView(itemView);

			}

			tbl.addView(tr);
		}
	}

	/**
	 * メニューアイテムを設定する<br>
	 *
	 * @param items
	 **********************/
	public synchronized void setItems(ArrayList<MenuItem> items) {
		this.items = items;
	}

	public boolean isShowing() {
		return showing;
	}

	public interface ItemListener {
		void onItemSelected(MenuItem e);
	}

}
