/*
 * Builds an app menu popup on top of QuickAction, fills it with fixed action items and routes each
 * tap to a MenuQuickActionListener by action id. The isShow flag is set in show and cleared in
 * dismiss and in the dismiss callback. That flag drives both switchDisplay's toggle and the
 * menu-key handler. Items are added once in the constructor, so Env.def_playlist's value at
 * construction decides whether the two playlist entries appear.
 */
package com.wellarel.quickaction;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.fujitsu.wifihdd.R;
import com.wellarel.wifidas.pad.Env;

public class MenuQuickAction extends QuickAction {

	/**
	 * These ids are only matched in the click listener; the order items appear in comes from the
	 * addActionItem calls, not these values.
	 */
	private final static int ACTION_ITEM_ABOUT = 1;
	private final static int ACTION_ITEM_EXIT = 2;
	private final static int ACTION_ITEM_SETTINGS = 3;
	private final static int ACTION_ITEM_TRANS = 4;
	private final static int ACTION_ITEM_PLAYLIST = 5;
	private final static int ACTION_ITEM_ADDPLAYLIST = 6;
	private boolean isShow;
	private MenuQuickActionListener menuQuickActionListener;
	Context context;

	public MenuQuickAction(Context context) {
		super(context);
		this.context = context;
		ActionItem aboutItem = new ActionItem(ACTION_ITEM_ABOUT,
				context.getString(R.string.quick_action_item_about),
				context.getResources().getDrawable(R.drawable.menu_about));
		ActionItem trans = new ActionItem(ACTION_ITEM_TRANS,
				context.getString(R.string.quick_action_item_trans), context
						.getResources().getDrawable(R.drawable.menu_trans));
		ActionItem settingsItem = new ActionItem(ACTION_ITEM_SETTINGS,
				context.getString(R.string.quick_action_item_setting), context
						.getResources().getDrawable(R.drawable.menu_settings));
		ActionItem addPlaylistItem;
		ActionItem playlistActionItem;
		addPlaylistItem = new ActionItem(ACTION_ITEM_ADDPLAYLIST, context
				.getString(R.string.quick_action_item_addplaylist), context
				.getResources().getDrawable(R.drawable.playlist_add));
		playlistActionItem = new ActionItem(ACTION_ITEM_PLAYLIST,
				context.getString(R.string.quick_action_item_playlist), context
						.getResources().getDrawable(R.drawable.playlist));
		ActionItem exitItem = new ActionItem(ACTION_ITEM_EXIT,
				context.getString(R.string.quick_action_item_exit), context
						.getResources().getDrawable(R.drawable.menu_exit));

		// While shown, every second menu key press closes the popup
		setOnKeyListener(new View.OnKeyListener() {
			// The count is never reset and only rises while isShow is true, so its parity carries
			// over from one showing to the next.
			private int showCount = 0;

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_MENU && isShow) {
					showCount++;
					if (showCount % 2 == 0)
						dismiss();
				}
				// Returns true for every key, including other keys and presses while hidden, so
				// this listener consumes them all.
				return true;
			}

		});

		addActionItem(aboutItem);
		addActionItem(trans);
		addActionItem(settingsItem);
		// Display order is about, trans, settings, then add-playlist and playlist if enabled, then
		// exit.
		if (Env.def_playlist) {
			addActionItem(addPlaylistItem);
			addActionItem(playlistActionItem);
		}
		addActionItem(exitItem);

		setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// With no listener set, taps do nothing; an id matching no branch is also ignored.
				if (menuQuickActionListener != null) {
					if (actionId == ACTION_ITEM_ABOUT) {
						menuQuickActionListener.onAboutClick();
					} else if (actionId == ACTION_ITEM_EXIT) {
						menuQuickActionListener.onExitClick();
					} else if (actionId == ACTION_ITEM_SETTINGS) {
						menuQuickActionListener.onSettingsClick();
					} else if (actionId == ACTION_ITEM_TRANS) {
						menuQuickActionListener.onTransClick();
					} else if (actionId == ACTION_ITEM_PLAYLIST) {
						menuQuickActionListener.onPlaylistClick();
					} else if (actionId == ACTION_ITEM_ADDPLAYLIST) {
						menuQuickActionListener.onAddPlaylistClick();
					}
				}

			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Keeps isShow false whenever the base class reports a dismissal, not only when
				// this class's dismiss runs.
				isShow = false;
			}
		});
	}

    @Override
	public void dismiss() {
    	super.dismiss();
		isShow = false;
	}

	public void setListener(MenuQuickActionListener listener) {
		this.menuQuickActionListener = listener;
	}

	@Override
	public void show(View anchor) {
		super.show(anchor);
		isShow = true;
	}

	/**
	 * Flips visibility from isShow: two calls with the same anchor show the menu, then hide it.
	 */
	public void switchDisplay(View anchor) {
		if (isShow) {
			dismiss();
		} else {
			show(anchor);
		}
	}

	public interface MenuQuickActionListener {
		public void onAboutClick();

		public void onExitClick();

		public void onSettingsClick();

		public void onTransClick();

		public void onPlaylistClick();

		public void onAddPlaylistClick();

	}

}
