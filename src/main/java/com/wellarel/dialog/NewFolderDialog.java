/*
 * Input dialog for naming a new folder, using the new-folder title and message and starting with
 * an empty text field.
 */
package com.wellarel.dialog;

import android.content.Context;

import com.fujitsu.wifihdd.R;

public class NewFolderDialog extends InputDialog {
	public NewFolderDialog(Context context){
		super(context, context.getString(R.string.dialog_new_folder_title),
				context.getString(R.string.dialog_new_folder_message), "");
	}
}
