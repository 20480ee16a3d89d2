/*
 * Shows the app's about screen by inflating the about layout, hiding its header on tablets, and
 * filling the title with the app name, the installed version name and the version code read from
 * the package manager.
 */
package com.wellarel.wifidas.pad;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;

public class AboutFragment extends WifiDasFragment {

	private TextView aboutTitle;
	private View view;

	public AboutFragment() {

	}

	public AboutFragment(View mainView) {
		super(mainView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.about, container, false);
		if(CompatibilityUtil.isTablet()){
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}

		aboutTitle = (TextView) view.findViewById(R.id.about_title);
		String versionName = "", versionCode = "";
		PackageInfo pInfo = null;
        // If the package lookup fails, both values stay empty strings, so the title still shows
        // its labels with blank values.
        try {
        	pInfo = WifiDasApp.instance().getPackageManager().getPackageInfo(WifiDasApp.instance().getPackageName(), 0);
        	versionName = pInfo.versionName;
        	versionCode = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			WifiDasApp.printStackTrace(e);
		}
		aboutTitle.setText(getString(R.string.app_name)+"\nversion: " + versionName+"\nCode: "+versionCode);

		return view;
	}

}
