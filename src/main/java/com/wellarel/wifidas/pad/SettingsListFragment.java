/*
 * Builds the settings menu from the settings_list layout: most rows open a settings screen in the
 * content area, while the reset and power-off rows ask for confirmation and then send one HTTP
 * request. Every row except the slideshow first calls checkConnection, which starts an automatic
 * WiFi connect and drops the tap when there is no connection, so the user must tap again once
 * connected. The reset and power-off rows show only when the matching Env flag is set. After each
 * navigation the host is cast to Main for showContentForPhone, so the fragment must sit in a Main
 * activity or the cast fails.
 */
package com.wellarel.wifidas.pad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ConfirmDialog;
import com.wellarel.dialog.ConnectionAlertDialog;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FragmentUtil;
import com.wellarel.util.NetUtil;

import java.util.Timer;

import org.apache.http.impl.client.DefaultHttpClient;

public class SettingsListFragment extends WifiDasFragment {

	private View v;

	private LinearLayout layoutSlideShow;

	private LinearLayout layoutWifiNetworks;

	private LinearLayout layoutStatus;

	private LinearLayout layoutSystem;

	private LinearLayout layoutNetwork;

	private LinearLayout layoutSecurity;

	private LinearLayout layoutDefault;

	private LinearLayout layoutPoweroff;
	
    protected ConnectionAlertDialog connectionAlertDialog;
    
    public Timer increaseTimer;
    
    public Timer decreaseTimer;
    
    public boolean LongClicking;

	public SettingsListFragment() {
		super();
		WifiDasApp.v("Settings called");
	}

	public SettingsListFragment(View view) {
		super(view);
		WifiDasApp.v("Settings View called");
	}

    /**
     * Returns true only when already connected; otherwise it asks the connection manager to
     * auto-connect and returns false at once, without waiting for the outcome.
     */
    private boolean checkConnection() {
    	if (!WifiDasConnectionManager.instance().isConnect()) {
    		WifiDasConnectionManager.instance().autoConnectWiFi();
    		return false;
    	}
    	return true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WifiDasApp.d("Create Settings List View");
		v = inflater.inflate(R.layout.settings_list, container, false);

		// fix padding for the tablet.
		if (CompatibilityUtil.isTablet()) {
			View body = v.findViewById(R.id.settings_body);
			// Tablets get 40 px left and right and 30 px top and bottom padding on the body.
			body.setPadding(40, 30, 40, 30);
		}

		layoutSlideShow = (LinearLayout) v.findViewById(R.id.slideshow_layout);
		layoutWifiNetworks = (LinearLayout) v
				.findViewById(R.id.wifi_aps_layout);
		layoutStatus = (LinearLayout) v.findViewById(R.id.status_layout);
		layoutSystem = (LinearLayout) v.findViewById(R.id.system_layout);
		layoutNetwork = (LinearLayout) v.findViewById(R.id.network_layout);
		layoutSecurity = (LinearLayout) v.findViewById(R.id.security_layout);
		layoutDefault = (LinearLayout) v.findViewById(R.id.default_layout);
		layoutPoweroff = (LinearLayout) v.findViewById(R.id.poweroff_layout);

		// A row set to GONE takes no space and cannot be tapped, even though its listener is still
		// attached below.
		if (Env.def_resetdefault) {
			layoutDefault.setVisibility(View.VISIBLE);
		} else {
			layoutDefault.setVisibility(View.GONE);
		}

		if (Env.def_poweroff) {
			layoutPoweroff.setVisibility(View.VISIBLE);
		} else {
			layoutPoweroff.setVisibility(View.GONE);
		}

		// layoutSystem, layoutNetwork and layoutSecurity are not set here; View.setOnClickListener
		// below makes them clickable as well.
		layoutSlideShow.setClickable(true);
		layoutWifiNetworks.setClickable(true);
		layoutStatus.setClickable(true);
		layoutDefault.setClickable(true);
		layoutPoweroff.setClickable(true);

		// SLIDE_SHOW
		layoutSlideShow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The slideshow screen opens with no connection check; the new fragment gets the
				// activity's content view and the support FragmentManager goes to
				// FragmentUtil.replaceFragment.
				FragmentUtil.replaceFragment(new SettingsSlideshowFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// WIFI_APS
		layoutWifiNetworks.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	// Without a connection the tap ends here after starting an auto-connect; nothing
		    	// opens this screen later on its own.
		    	if(!checkConnection())
		    		return;
				
				FragmentUtil.replaceFragment(new SettingsWifiNetworksFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// STATUS
		layoutStatus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	FragmentUtil.replaceFragment(new SettingsStatusFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// SYSTEM
		layoutSystem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	FragmentUtil.replaceFragment(new SettingsSystemFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// NETWORK
		layoutNetwork.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	FragmentUtil.replaceFragment(new SettingsNetworkFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// SECURITY
		layoutSecurity.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	FragmentUtil.replaceFragment(new SettingsSecurityFragment(
						getActivity().findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
				((Main) getActivity()).showContentForPhone();
			}
		});

		// RESET TO DEFAULT
		layoutDefault.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	// The request is sent only from OK; onCancelClick is empty, so Cancel just closes
		    	// the dialog.
		    	ConfirmDialog cd = new ConfirmDialog(context, context
						.getString(R.string.default_title), context
						.getString(R.string.default_message));
				cd.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
					public void onOkClick(DialogInterface dialog) {
						// A new client for each request; the finally block shuts down its
						// connection manager whether doRequest returns or throws.
						DefaultHttpClient httpClient = new DefaultHttpClient();
						try {
							String url = Env.WiFi_ResetDefault;
							NetUtil.doRequest(httpClient, url);
							WifiDasApp.d("software reset to default");
						} catch (Exception e) {
							// A failed reset is only logged; the user gets no message.
							WifiDasApp.printStackTrace("reset to default fail.",
									e);
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}

					@Override
					public void onCancelClick(DialogInterface dialog) {
					}
				});
				cd.show();
			}
		});
		
		// POWER OFF
		layoutPoweroff.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		    	if(!checkConnection())
		    		return;

		    	// Same confirm-then-request flow as reset, with Env.WiFi_Poweroff as the URL.
		    	ConfirmDialog cd = new ConfirmDialog(context, context
						.getString(R.string.poweroff_title), context
						.getString(R.string.poweroff_message));
				cd.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
					public void onOkClick(DialogInterface dialog) {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						try {
							String url = Env.WiFi_Poweroff;
							NetUtil.doRequest(httpClient, url);
							WifiDasApp.d("software power off");
						} catch (Exception e) {
							WifiDasApp.printStackTrace("power off fail.",
									e);
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}

					@Override
					public void onCancelClick(DialogInterface dialog) {
					}
				});
				cd.show();
			}
		});

		return v;
	}

}
