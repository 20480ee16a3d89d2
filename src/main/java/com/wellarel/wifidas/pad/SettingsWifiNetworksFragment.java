/*
 * Lists the Wi-Fi access points reported by a site survey request and refreshes that list on a
 * timer while the fragment is shown. A java.util.Timer task fetches and parses the survey XML off
 * the main thread and stores the items in wifiAps, and showApItems posts the view rebuild back to
 * the list's handler. Polling starts on resume when not connected and whenever the connection
 * listener reports a connection. It stops on pause, on disconnect and while an access point dialog
 * is open. The static firstTime flag makes the first scan use the unbuffered survey address.
 */
package com.wellarel.wifidas.pad;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ApConnectDialog;
import com.wellarel.dialog.ConnectionAlertDialog;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.util.ApDataEntity;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FragmentUtil;
import com.wellarel.util.NetUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SettingsWifiNetworksFragment extends WifiDasFragment {

    /* View has 2 initial types:
     *  1. No argument, it is called from FragmentManager.
     *  2. Parent view argument, it is called from code explicitly.
     */
    public SettingsWifiNetworksFragment() {
        super();
        WifiDasApp.d("Settings called");
    }

    public SettingsWifiNetworksFragment(View parentView) {
        super(parentView);
        WifiDasApp.d("Settings View called");
    }

    /**
     * At most one polling timer lives at a time, because timerTaskRetrieveApItems cancels the old
     * one before making a new one.
     */
    private Timer retrieveWifiApTimer;

    private Handler uiHandler = new Handler();
    /**
     * Period between scans in milliseconds, passed to Timer.schedule.
     */
    private long rescanTime = 3000;

    private View rootView;
    private LinearLayout wifiApList;
    /**
     * The timer thread replaces this list as a whole, and the posted UI runnable reads whichever
     * list is current when it runs.
     */
    protected ArrayList<WifiApItem> wifiAps;
    private LinearLayout layoutWifiListMsg;
    private TextView wifiListMsg;
    private ToggleButton wifi_aps_autoscan;

    private ConnectionAlertDialog connectionAlertDialog;

    /**
     * Static, so it carries over between fragment instances. True means the next tick scans even
     * with auto scan off, and it uses the unbuffered address.
     */
    public static boolean firstTime = true;
    /**
     * Survey address chosen by the timer task just before each fetch.
     */
    public String getSiteSurveyUrl = "";

    private CompoundButton.OnCheckedChangeListener changeAutoScan = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Turning auto scan on also sets firstTime, so the next tick scans with the unbuffered
            // address; turning it off leaves firstTime as it is.
            Env.AutoScanAP = b;
            if (b) firstTime = b;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WifiDasApp.d("Create Settings View");

        rootView = inflater.inflate(R.layout.settings_wifi_networks, container, false);

        if (CompatibilityUtil.isTablet()) {
            rootView.findViewById(R.id.settings_body).setPadding(40,30,40,30);
        }

        wifiApList = (LinearLayout) rootView.findViewById(R.id.wifi_aps);
        layoutWifiListMsg = (LinearLayout) rootView.findViewById(R.id.wifi_list_msg_layout);
        wifiListMsg = (TextView) rootView.findViewById(R.id.wifi_list_msg);
        wifi_aps_autoscan = (ToggleButton) rootView.findViewById(R.id.wifi_aps_autoscan);
        wifi_aps_autoscan.setChecked(Env.AutoScanAP);
        wifi_aps_autoscan.setOnCheckedChangeListener(changeAutoScan);

        // The toggle is shown only when Env.def_autoscanap allows it, and its checked state
        // mirrors Env.AutoScanAP either way.
        if (Env.def_autoscanap) {
            wifi_aps_autoscan.setVisibility(View.VISIBLE);
        } else {
            wifi_aps_autoscan.setVisibility(View.GONE);
        }

        // Registered here and removed in onDestroyView, so connection events reach only a fragment
        // that has a view.
        WifiDasConnectionManager.instance().addConnectionListener(connectionListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        WifiDasConnectionManager.instance().removeConnectionListener(connectionListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops polling while paused, and purge drops the cancelled tasks from the timer's queue.
        if (retrieveWifiApTimer != null) {
            retrieveWifiApTimer.cancel();
            retrieveWifiApTimer.purge();
        }
        if ( connectionAlertDialog != null) {
            connectionAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Without a connection, the tablet swaps this fragment for Preview and the phone hides its
        // content pane; polling is still started below in that same case.
        if (!WifiDasConnectionManager.instance().isConnect()) {
            if (CompatibilityUtil.isTablet()) {
                FragmentUtil.replaceFragment(new Preview(getActivity().findViewById(R.id.content)),
                        getActivity().getSupportFragmentManager());
            } else {
                Main mainActivity = (Main) getActivity();
                mainActivity.hideContentForPhone();
            }
        }
        if (!WifiDasConnectionManager.instance().isConnect())
            this.timerTaskRetrieveApItems(rescanTime);

        super.onResume();
    }

    private WifiDasConnectionManager.ConnectionListener connectionListener = new WifiDasConnectionManager.ConnectionListener() {
        @Override
        public void onConnected() {
            WifiDasApp.d("fire onConnected in Settings.");
            timerTaskRetrieveApItems(rescanTime);
        }

        @Override
        public void onDisconnected() {
            // Polling stops and the list is emptied, which shows the retrieval failure message.
            // Reconnecting is then posted to uiHandler rather than run inside the callback.
            if (retrieveWifiApTimer != null) {
                retrieveWifiApTimer.cancel();
            }
            clearWifiApList();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    WifiDasConnectionManager.instance().autoConnectWiFi();
                }
            });
        }

        @Override
        public void onLowBattery() {

        }
    };

    private void clearWifiApList() {
        wifiAps = new ArrayList<WifiApItem>();
        showApItems();
    }

    /**
     * Runs on the timer thread. Each child of the document's first node becomes one WifiApItem.
     * Any exception is logged and leaves only the items parsed before it, possibly none, and the
     * HTTP client is shut down in finally either way.
     */
    private void retrieveApItems() {
        final ArrayList<WifiApItem> retrieveAps = new ArrayList<WifiApItem>();

        final String url = getSiteSurveyUrl;
        DocumentBuilderFactory docBuilderFactory;
        DefaultHttpClient httpClient;

        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not expand entity references from the network response
        docBuilderFactory.setExpandEntityReferences(false);
        httpClient = new DefaultHttpClient();
        try {
            final InputStream inputStream = NetUtil.doRequest(httpClient, url,10000);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            org.w3c.dom.Node results = doc.getChildNodes().item(0);
            final NodeList apRows = results.getChildNodes();

            for(int i = 0; i < apRows.getLength(); i++) {
                WifiApItem wifiApItem = new WifiApItem(getContext(),new ApDataEntity(apRows.item(i)));
                wifiApItem.setApConnectDialogListener(new ApConnectDialog.ApConnectDialogListener() {
                    @Override
                    public void onOpenDialog() {
                        // Cancelling the timer while a dialog is open keeps the list from being
                        // rebuilt under it, and dismissing restarts polling with a fresh timer.
                        retrieveWifiApTimer.cancel();
                    }

                    @Override
                    public void onDismissDialog() {
                        timerTaskRetrieveApItems(rescanTime);
                    }

                    @Override
                    public void onConnectAP() {

                    }

                    @Override
                    public void onForgetAP() {

                    }

                });
                retrieveAps.add(wifiApItem);
            }
        } catch (Exception e) {
            WifiDasApp.e("Get Ap List Fail.\n" + e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // The new list replaces the old one only after the fetch, even when it is empty.
        wifiAps = retrieveAps;
    }

    private void showApItems() {
        try {

            // A null handler means the list view is not attached, and then nothing is redrawn.
            // Views may only be touched on the UI thread, so the rebuild is posted there.
            if (wifiApList.getHandler() != null)
                wifiApList.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        wifiApList.removeAllViews();
                        layoutWifiListMsg.setVisibility(View.GONE);
                        wifiListMsg.setText("");

                        for (WifiApItem wifiApItem : wifiAps) {
                            LinearLayout layout = new LinearLayout(SettingsWifiNetworksFragment.this.getContext());
                            // Each item is followed by a full-width divider one pixel high.
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
                            layout.setBackgroundColor(0x60606060);
                            layout.setLayoutParams(params);
                            wifiApList.addView(wifiApItem);
                            wifiApList.addView(layout);
                        }

                        // An empty list, from a failed or empty survey, shows the failure message
                        // instead.
                        if (wifiAps.size() == 0) {
                            wifiListMsg.setText(SettingsWifiNetworksFragment.this.getContext().getString(R.string.retrieve_wifi_networks_fail));
                            layoutWifiListMsg.setVisibility(View.VISIBLE);
                        }
                    }
                });
        } catch (Exception e) {}
    }

    /**
     * Cancels any earlier timer so that only one polling loop runs; the new task runs at once and
     * then every period milliseconds.
     */
    private void timerTaskRetrieveApItems(long period) {
        if (retrieveWifiApTimer != null) {
            retrieveWifiApTimer.cancel();
            retrieveWifiApTimer.purge();
        }
        retrieveWifiApTimer = new Timer();
        retrieveWifiApTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick scans only when Env.needScanAP is set and either auto scan is on or a
                // first scan is pending. needCheckConnection is off during the fetch and the
                // redraw request.
                if (Env.needScanAP) {
                    if (Env.AutoScanAP || firstTime) {
                        if (firstTime) {
                            getSiteSurveyUrl = Env.Wifi_getSiteSurvey_WithoutBuffer;
                            WifiDasApp.d("SiteSurvey-FirstTime=" + firstTime);
                        } else {
                            getSiteSurveyUrl = Env.Wifi_getSiteSurvey;
                        }
                        firstTime = false;
                        Env.needCheckConnection = false;
                        retrieveApItems();
                        showApItems();
                        Env.needCheckConnection = true;
                    }
                }
            }
        }, 0, period);
    }
}
