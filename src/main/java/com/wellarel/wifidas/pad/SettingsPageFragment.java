/*
 * Base for settings screens shown as web pages: onCreateView sets up a WebView with JavaScript,
 * loads the subclass's tablet or phone URL with Env.Locale_Language added as a query, and keeps
 * every later navigation in the same view. A loading dialog shows from each page start to its
 * finish, and JavaScript alert and confirm calls become native dialogs that must be answered with
 * a button. On resume without a connection, tablets get the Preview fragment in the content area
 * and phones call hideContentForPhone on Main.
 */
package com.wellarel.wifidas.pad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FragmentUtil;

public abstract class SettingsPageFragment extends WifiDasFragment {

	protected WebView page;
	private View v;

	public SettingsPageFragment() {
		super();
	}

	public SettingsPageFragment(View view) {
		super(view);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.settings_page, container, false);

		page = (WebView) v.findViewById(R.id.page);
		page.getSettings().setJavaScriptEnabled(true);

		page.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		page.getSettings().setLightTouchEnabled(true);
		page.requestFocus(View.FOCUS_DOWN);

		page.setWebViewClient(new WebViewClient() {
			// One dialog per client, built with the fragment's context when onCreateView runs and
			// reused for every page load.
			LoadingDialog loadingDialog = LoadingDialog.createDialog(context,
					false);

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is reloaded with Env.Locale_Language appended, after "?", or
				// after "&" to a URL that already has a query. Returning true stops the bare URL
				// from loading.
				view.loadUrl(url + (url.indexOf('?') < 0 ? "?" : "&") + Env.Locale_Language);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown without calling super; onPageFinished dismisses it.
				loadingDialog.show();
			}
		});

		page.setWebChromeClient(new WebChromeClient() {
			// Returning true marks the alert as handled here; the page waits until
			// result.confirm() runs from OK, and setCancelable(false) keeps Back from closing the
			// dialog without an answer.
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});

				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			};

			// OK calls confirm(), so the page's confirm() gets true; Cancel calls cancel(), which
			// gives false.
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				b.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();

				return true;
			};
		});

		// fix padding for the tablet.
		if (CompatibilityUtil.isTablet()) {
			View body = v.findViewById(R.id.settings_body);
			body.setPadding(40, 30, 40, 30);
			WifiDasApp.d("Load Page:"+getUrlForPad());
			// Unlike shouldOverrideUrlLoading, the first load always adds "?", so base URL B with
			// language value L loads as B?L.
			page.loadUrl(getUrlForPad()+ "?" + Env.Locale_Language);
		} else {
			WifiDasApp.d("Load Page:"+getUrlForPhone());
			page.loadUrl(getUrlForPhone()+ "?" + Env.Locale_Language);
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Checked before super.onResume; the fragment still finishes resuming after it is
		// replaced.
		if (!WifiDasConnectionManager.instance().isConnect()) {
			if (CompatibilityUtil.isTablet()) {
				FragmentUtil.replaceFragment(new Preview(getActivity()
						.findViewById(R.id.content)),
						getActivity().getSupportFragmentManager());
			} else {
				((Main) getActivity()).hideContentForPhone();
			}
		}

		super.onResume();
	}

	/**
	 * Subclasses return the address without the language suffix; onCreateView adds it.
	 */
	abstract protected String getUrlForPhone();
	abstract protected String getUrlForPad();
}
