package com.wellarel.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id reported on a tap, its title and its icon.
 */
public class ActionItem {
	int actionId;
	String title;
	Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
