/*
 * Inflates the playlist-add menu and keeps its add button in a package-visible field, so other
 * classes can reach it once onCreateView has run; the field is null before that.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fujitsu.wifihdd.R;

/**
 * Menu shown in playlist-add mode. ListAdapter hides btnAddPlayList when the folder holds no music.
 */
public class AddPlayListMenu extends WifiDasFragment {

	Button btnAddPlayList;

	public AddPlayListMenu() {

	}

	public AddPlayListMenu(View mainView) {
		super(mainView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.addplaylist_menu, container, false);
		btnAddPlayList = (Button) view.findViewById(R.id.btn_PlayListAdd);
		return view;
	}
}
