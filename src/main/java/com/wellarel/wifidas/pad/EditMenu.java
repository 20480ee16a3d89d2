/*
 * Holds the edit menu's Rename, Upload and Download buttons and shows either the first two or only
 * Download, depending on whether the media being browsed is on the pad.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fujitsu.wifihdd.R;

public class EditMenu extends WifiDasFragment {
	
	Button btn_Upload, btn_Download;
	private Button btn_Rename;

	public EditMenu() {

	}

	public EditMenu(View mainView) {
		super(mainView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_menu, container, false);
		btn_Rename = (Button) view.findViewById(R.id.btn_Rename);
		btn_Upload = (Button) view.findViewById(R.id.btn_Upload);
		btn_Download = (Button) view.findViewById(R.id.btn_Download);
		
		return view;
	}

	/**
	 * Call only after onCreateView has assigned the buttons. Any value other than MediaSource_Pad,
	 * including 0 and MediaSource_Queue, takes the else branch and shows only Download.
	 */
	public void setMediaSource(int MediaSource){
		if(MediaSource == Env.MediaSource_Pad){
			btn_Rename.setVisibility(View.VISIBLE);
			btn_Upload.setVisibility(View.VISIBLE);
			btn_Download.setVisibility(View.GONE);
		}else{
			btn_Rename.setVisibility(View.GONE);
			btn_Upload.setVisibility(View.GONE);
			btn_Download.setVisibility(View.VISIBLE);
		}
	}
}
