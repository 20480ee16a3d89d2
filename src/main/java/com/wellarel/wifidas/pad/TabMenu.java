/*
 * Tab bar with Wi-Fi, device and transfer buttons. The three button methods set which tab looks
 * selected and which buttons are visible, and onCreateView picks the phone or pad layout and
 * starts on the device tab.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;

public class TabMenu extends WifiDasFragment {

    public TabMenu(){
        super();
    }

    public TabMenu(View parentView) {
        super(parentView);
    }

    private View rootView;
    private Button btnWifi;
    private Button btnDevice;
    private Button btnTran;

    /**
     * Needs onCreateView to have run first, since the buttons are looked up there.
     */
    public void buttonWifiClicked() {
        btnWifi.setBackgroundResource(R.drawable.tab_button_selected_wifi);
        btnDevice.setBackgroundResource(R.drawable.tab_button_unselect_device);
        btnWifi.setVisibility(View.VISIBLE);
        btnDevice.setVisibility(View.VISIBLE);
        btnTran.setVisibility(View.GONE);
    }

    public void buttonDeviceClicked() {
        btnWifi.setBackgroundResource(R.drawable.tab_button_unselect_wifi);
        btnDevice.setBackgroundResource(R.drawable.tab_button_selected_device);
        btnWifi.setVisibility(View.VISIBLE);
        btnDevice.setVisibility(View.VISIBLE);
        btnTran.setVisibility(View.GONE);
    }

    /**
     * The transfer state hides the other two tabs and shows only the transfer button.
     */
    public void buttonTranClicked() {
        btnWifi.setBackgroundResource(R.drawable.tab_button_unselect_wifi);
        btnDevice.setBackgroundResource(R.drawable.tab_button_unselect_device);
        btnWifi.setVisibility(View.GONE);
        btnDevice.setVisibility(View.GONE);
        btnTran.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (CompatibilityUtil.isPhone()) {
            rootView = inflater.inflate(R.layout.tab_menu_phone, container, false);
        } else {
            rootView = inflater.inflate(R.layout.tab_menu, container, false);
        }

        btnWifi = (Button) rootView.findViewById(R.id.btn_wifi);
        btnDevice = (Button) rootView.findViewById(R.id.btn_device);
        btnTran = (Button) rootView.findViewById(R.id.btn_tran);
        // The transfer button stays hidden until buttonTranClicked, and the device tab is the
        // initial selection.
        btnTran.setVisibility(View.GONE);

        buttonDeviceClicked();

        return rootView;
    }
}
