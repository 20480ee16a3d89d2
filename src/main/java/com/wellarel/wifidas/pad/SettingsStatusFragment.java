package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsStatusFragment extends SettingsPageFragment {

    /* View has 2 initial types:
    *  1. No argument, it is called from FragmentManager.
    *  2. Parent view argument, it is called from code explicitly.
    */
    public SettingsStatusFragment() {
        super();
    }

    public SettingsStatusFragment(View parentView) {
        super(parentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrlForPad() {
        return Env.Settings_Status_Pad;
    }

    @Override
    protected String getUrlForPhone() {
        return Env.Settings_Status_Phone;
    }

}
