/*
 * Builds a vertical popup list with one tappable row per added item, and shows it under an anchor
 * view. Each row keeps its index and its item's actionId from the time it was added. A tap reports
 * both to the item listener and then closes the popup. Every dismissal, whatever caused it,
 * reaches the dismiss listener through the PopupWindow callback. Listeners are read only when an
 * event fires, so they can be set before or after items are added.
 */
package com.wellarel.quickaction;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup by its anchor that lists each item's icon and title. A tap reports the item and closes
 * the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

	private Context context;
	private PopupWindow window;
	private LinearLayout list;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public QuickAction(Context context) {
		this.context = context;
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xFF37474F);
		list.setFocusableInTouchMode(true);
		// The last argument makes the popup focusable, which lets the list take the focus that
		// show requests.
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final ActionItem item) {
		// The index is the row count before this row is added, so the first item gets 0 and the
		// third gets 2.
		final int pos = list.getChildCount();
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(0xFFFFFFFF);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		row.setCompoundDrawablePadding(12);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(16, 12, 32, 12);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(QuickAction.this, pos, item.actionId);
				// Runs even when no listener is set, so a tap on a row always closes the popup.
				dismiss();
			}
		});
		list.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void setOnKeyListener(View.OnKeyListener listener) {
		list.setOnKeyListener(listener);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
		// The list takes focus after showing, so a key listener set through setOnKeyListener gets
		// the keys.
		list.requestFocus();
	}

	public void dismiss() {
		window.dismiss();
	}
}
