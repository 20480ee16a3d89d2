/*
 * Input dialog for renaming an entry, using the rename title and message and starting filled with
 * the current name.
 */
package com.wellarel.dialog;

import android.content.Context;

import com.fujitsu.wifihdd.R;

public class RenameDialog extends InputDialog {
	public RenameDialog(Context context, String old){
		super(context, context.getString(R.string.dialog_rename_title),
				context.getString(R.string.dialog_rename_message), old);
	}
}
