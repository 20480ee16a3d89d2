/*
 * Settings page for security options: the base WebView screen is used unchanged, loading
 * Env.Settings_Security_Phone on phones and Env.Settings_Security_Pad on tablets, each followed by
 * the language query.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsSecurityFragment
	extends SettingsPageFragment {

	public SettingsSecurityFragment() {
		super();
	}

	public SettingsSecurityFragment(View view) {
		super(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getUrlForPhone() {
		String phoneUrl = Env.Settings_Security_Phone;
		return phoneUrl;
	}

	@Override
	protected String getUrlForPad() {
		String padUrl = Env.Settings_Security_Pad;
		return padUrl;
	}

}
