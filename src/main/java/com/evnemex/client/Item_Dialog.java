/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a list of rows taken from
 * string resources, an optional title bar and a cancel button. The constructors only store the
 * callback, the title settings and the resource array. onCreate builds every view from them, then
 * measures each row the inner adapter produces and sets the list height to their sum, so the list
 * shows every row without scrolling. Tapping a row dismisses the dialog and then passes the row's
 * zero-based index to the callback; cancel dismisses without calling it.
 */
package com.evnemex.client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Item_Dialog extends Dialog {

	private Context context;
	private TextView Cancel;
	private RelativeLayout TitleRela;
	private TextView Title;
	private ListView listview;
	private ItemAdapter madapter;
	private ItemDialogInterface minterface;
	private String title = "";
	private Boolean isdisplaytitle = false;
	/**
	 * String resource IDs, one per row; a row's index in this array is the position reported to
	 * the callback.
	 */
	private int[] Item_tv;

	/**
	 * Called after dismiss, with the index of the tapped row in the resource array.
	 */
	public interface ItemDialogInterface {
		public void Select_Position(int position);
	}

	/**
	 * isdisplaytitle is unboxed in onCreate, so it must not be null; the title bar is shown only
	 * when it is true.
	 */
	public Item_Dialog(Context context, ItemDialogInterface minterface, Boolean isdisplaytitle, String title,
			int[] Item_tv) {
		super(context, R.style.daily_activity_dialog);
		this.context = context;
		this.minterface = minterface;
		this.isdisplaytitle = isdisplaytitle;
		this.title = title;
		this.Item_tv = Item_tv;
		setCancelable(true);// 点击空白地方可取消
	}

	/**
	 * title keeps its empty default and the title bar stays hidden.
	 */
	public Item_Dialog(Context context, ItemDialogInterface minterface, int[] Item_tv) {
		super(context, R.style.daily_activity_dialog);
		this.context = context;
		this.minterface = minterface;
		this.isdisplaytitle = false;
		this.Item_tv = Item_tv;
		setCancelable(true);// 点击空白地方可取消
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setContentView(R.layout.item_dialog);
		window.setGravity(Gravity.BOTTOM);
		WindowManager windowManager = window.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Sizing the window to the display width makes the dialog span the whole bottom edge.
		lp.width = display.getWidth(); // 设置宽度
		window.setAttributes(lp);
		// 取消
		Cancel = (TextView) window.findViewById(R.id.item_dialog_cancel);
		Cancel.setOnClickListener(clickListener);
		// 标题
		Title = (TextView) window.findViewById(R.id.item_dialog_title);
		Title.setText(title);
		// 标题布局
		TitleRela = (RelativeLayout) window.findViewById(R.id.item_dialog_title_layout);
		if (isdisplaytitle) {
			TitleRela.setVisibility(View.VISIBLE);
		} else {
			TitleRela.setVisibility(View.GONE);
		}
		// 操作列表
		listview = (ListView) window.findViewById(R.id.item_dialog_listview);
		madapter = new ItemAdapter(context, Item_tv);
		listview.setAdapter(madapter);
		int HeightSum = 0;
		for (int i = 0; i < madapter.getCount(); i++) {
			View view = madapter.getView(i, null, listview);
			if (view != null) {
				// A zero spec on both axes is UNSPECIFIED, so each row reports its natural height
				// for the text it holds.
				view.measure(0, 0);
				int itemHeight = view.getMeasuredHeight();
				// The divider is added once per row, the last row included; e.g. three rows of 48
				// px with a 2 px divider give 3 × (48 + 2) = 150.
				HeightSum += itemHeight + listview.getDividerHeight();
			}
		}
		Log.i("Jiaqi", "HeightSum = " + HeightSum);
		// 列表高度设为所有条目高度之和
		ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = HeightSum;
		listview.setLayoutParams(layoutParams);
		window.setWindowAnimations(R.style.translate_dialog);
	}

	private class ItemAdapter extends BaseAdapter {
		class ViewHolder {
			TextView tv;
		}

		private Context context;
		private LayoutInflater listContainer;
		private int[] Item_tv;

		public ItemAdapter(Context context, int[] Item_tv) {
			this.context = context;
			this.Item_tv = Item_tv;
			listContainer = LayoutInflater.from(context);
		}

		public int getCount() {
			return Item_tv.length;
		}

		public Object getItem(int position) {
			return Item_tv[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given, and otherwise reaches the text view
		 * through the holder stored as the view's tag; the click listener is set again on every
		 * bind so it carries the current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.show_item_dialog_item, null);
				if (holder == null) {
					holder = new ViewHolder();
				}
				holder.tv = (TextView) convertView.findViewById(R.id.show_item_dialog_item_tv);
				// 绑定到对象
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder != null) {
				holder.tv.setText(Item_tv[position]);
				holder.tv.setGravity(Gravity.CENTER);

				holder.tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is dismissed first, so the callback runs after it has started
						// closing.
						dismiss();
						minterface.Select_Position(position);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Only the cancel view's ID does anything here; any other ID is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item_dialog_cancel:
				dismiss();
				break;
			default:
				break;
			}
		}
	};
}
