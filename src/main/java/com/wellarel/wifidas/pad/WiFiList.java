/*
 * Shows a folder listing from the Wi-Fi storage device, whose URL is built from the CGI prefix
 * plus a relative path, and reacts to taps on its entries. getXML builds a new ListAdapter each
 * time, in a mode chosen by the Env flags, and writes the shown path back into Env, where inHome
 * and inRoot later read it. Tapping a folder calls getXML again with that folder's path. Tapping a
 * file sends it one of three ways by media type: unknown files are downloaded to the cache by
 * AsyncTaskDownload and opened in an external app, streams and video go to an external app by URL,
 * and all other types open in the in-app player fragments.
 */
package com.wellarel.wifidas.pad;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.dialog.LoadingDialog.LoadingDialogListener;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FileUtil;
import com.wellarel.util.FragmentUtil;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.MsgUtil;
import com.wellarel.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.impl.client.DefaultHttpClient;

public class WiFiList extends WifiDasFragment {
	private String wifi_CGI;
	private String wifi_RootPath;
	public TextView wifi_Path;
	ListAdapter listAdapter;
	View view;
	ListView list_WiFi;

	public WiFiList() {}

	/**
	 * The given view becomes the parent view whose visibility WifiDasFragment's show and hide
	 * methods toggle.
	 */
	public WiFiList(View view) {
		super(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because getXML finds the list and the path label through it, so getXML
		// needs onCreateView to have run first.
		view = inflater.inflate(R.layout.filelist, container, false);
		wifi_RootPath = Env.WiFi_RootPath;
		wifi_CGI = Env.WiFi_CGI;
		// If the first load throws, the error is logged and the inflated view is still returned,
		// so the fragment appears with no listing.
		try {
			initWiFiContent();
		} catch (Exception e) {
			WifiDasApp.e("WiFiList \nonCreateView Error:\n" + e.toString());
		}
		return view;
	}
	
	private void initWiFiContent() {
		wifi_Path = (TextView) view.findViewById(R.id.ListPath);
		// A null or empty saved path loads the CGI root; any other value reopens the folder last
		// stored in Env.
		if (Env.WiFiCurrentPath == null || Env.WiFiCurrentPath.equals("")) {
			getXML("");
		} else {
			getXML(Env.WiFiCurrentPath);
		}
	}

	/**
	 * In select mode the upload target is checked, otherwise the browsing path, and a null path
	 * counts as home; wifi_RootPath is assigned only in onCreateView, so before that any non-null
	 * path returns false.
	 */
	public boolean inHome() {
		if (Env.isSelectMode) {
			if (Env.UploadTarget == null || Env.UploadTarget.equals(wifi_RootPath)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (Env.WiFiCurrentPath == null || Env.WiFiCurrentPath.equals(wifi_RootPath)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Compares against "/", the form getXML writes for the top folder.
	 */
	public boolean inRoot() {
		if (Env.isSelectMode) {
			if (Env.UploadTarget == null || Env.UploadTarget.equals("/")) {
				return true;
			} else {
				return false;
			}
		} else {
			if (Env.WiFiCurrentPath == null || Env.WiFiCurrentPath.equals("/")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * p is a path relative to the CGI prefix; for example "/My Music" loses one leading slash and
	 * Uri.encode gives the prefix plus "My%20Music", because only ':', '/' and '?' are left
	 * unencoded so the scheme, separators and query survive.
	 */
	public void getXML(String p) {
		if (p.length() > 0 && p.substring(0, 1).equals("/")) {
			p = p.substring(1);
		}
		// Covers a call made before onCreateView has copied the prefix from Env.
		if (wifi_CGI == null) {
			wifi_CGI = Env.WiFi_CGI;
		}
		String url = Uri.encode(wifi_CGI + p, ":/?");
		list_WiFi = (ListView) view.findViewById(R.id.ListContent);
		// Edit mode takes precedence over add-to-playlist mode, and plain file listing is the
		// fallback.
		if(Env.isEditMode) {
			listAdapter = new ListAdapter(view.getContext(), url, ListAdapter.EditMode);
		}else if (Env.isAddPlayListMode){
			listAdapter = new ListAdapter(view.getContext(), url, ListAdapter.AddPlayListMode);
		}else{
			listAdapter = new ListAdapter(view.getContext(), url, ListAdapter.FileListMode);
		}
		listAdapter.hiddenDotFile(true);
		listAdapter.createAdapter();
		list_WiFi.setAdapter(listAdapter);

		// The label always begins with "/", since p has had its leading slash removed; the label
		// text is then stored in Env, so the stored paths match the "/" test in inRoot.
		if ("".equals(p)) {
			wifi_Path.setText("/");
		} else {
			wifi_Path.setText("/" + p);
		}
		
		String currentPath = wifi_Path.getText().toString();
		if (Env.isSelectMode) // 上傳模式:同時代表又用來選input路徑
			Env.UploadTarget = currentPath;
		else
			// 媒體櫃模式
			Env.WiFiCurrentPath = currentPath;
		Env.WiFiCurrentPath = currentPath;

		list_WiFi.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View itemView, int position, long id) {
				try {
					// In edit mode outside select mode, taps on entries do nothing.
					if(Env.isEditMode && !Env.isSelectMode)
						return;
					
					final MediaContent mediaContent = (MediaContent) av.getItemAtPosition(position);
				    // Dir "1" marks a folder; the root path is stripped from it by replaceFirst
				    // (which reads it as a regex), so with root /share a Path of /share/Music
				    // reloads the list for "/Music".
				    if ("1".equals(mediaContent.Dir)) {
				    	String folder = mediaContent.Path.replaceFirst(wifi_RootPath, "");
				    	getXML(folder);
					}else
						openUrl(position);
				} catch (Exception ex) {
					// Any exception while handling the tap is logged and shown to the user as a
					// permission-denied alert.
					MsgUtil.alert(itemView.getContext(),getString(R.string.alert_permission_denied));
	        		WifiDasApp.printStackTrace(ex);
				}
			}
		});
	}
	
	private void openUrl(int position) {
		MediaContent mediaContent = listAdapter.getItem(position);
		// The media type is derived from the file name alone.
		int mediaType = MediaUtil.getMediaType(mediaContent.Name);
		
		// 檔案下載(如果未知檔案下載完成後會開啟外部 APP)
		if(mediaType == MediaUtil.mediaType_Unknown) {
			// The preview fragment is put in place before the download starts.
			FragmentUtil.replaceFragment(((Main)getActivity()).preview, getActivity().getSupportFragmentManager());
			new AsyncTaskDownload().execute(mediaContent);
		}
		// 如果為未知Stream檔案或影片交給外部 APP 播放
		else if( mediaType == MediaUtil.mediaType_UnknownStream || mediaType == MediaUtil.mediaType_Video) {
			FragmentUtil.replaceFragment(((Main)getActivity()).preview, getActivity().getSupportFragmentManager());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NetUtil converts the item path into the playback URL, and the MIME type from the
			// name limits the chooser to apps that handle it.
			Uri uri = Uri.parse(NetUtil.convertWiFiPlayPath(mediaContent.Path));
			WifiDasApp.d("WiFiList - openUrl Uri: "+uri.toString());
			intent.setDataAndType(uri, MediaUtil.getMIMEType(mediaContent.Name));
		    startActivity(Intent.createChooser(intent, getString(R.string.open_select_application)));
		}
		// 其餘的檔案皆交給MultiMediaPlayer來處理，如果為圖片且模式為浮動展示，則啟動快速展示畫面
		else {
			// The adapter, its media list, the tapped position and the source are stored in Env
			// before the player fragment is created, so the player can step through the same list.
			Env.curFileList = (Env.MediaList = listAdapter).getMediaList();
			Env.MediaCurrentPosition = position;
			Env.MediaSource = Env.MediaSource_Wifi;
			if( mediaType == MediaUtil.mediaType_Photo && Env.def_photofling ) {
				FragmentUtil.replaceFragment(new PhotoFling(getActivity().findViewById(R.id.content)), getFragmentManager());
			} else
				FragmentUtil.replaceFragment(new MultiMediaPlayer(getActivity().findViewById(R.id.content)), getFragmentManager());
			// On phones the left and top panes are hidden so the player takes the whole screen.
			if (CompatibilityUtil.isPhone()) {
				getActivity().findViewById(R.id.left).setVisibility(View.GONE);
				getActivity().findViewById(R.id.top).setVisibility(View.GONE);
				getActivity().findViewById(R.id.content).setVisibility(View.VISIBLE);
			}
	    }		
	}
	
	/**
	 * Downloads one file into the cache directory behind a loading dialog whose cancel button
	 * cancels the task, then opens the cached file with an app chooser.
	 */
	private class AsyncTaskDownload extends AsyncTask<MediaContent, Void, Void > {
		/**
		 * Created when the task is constructed, using the fragment's context field.
		 */
		final LoadingDialog loadingDialog = LoadingDialog.createDialog(context, true);
		MediaContent mc; 
		File cacheFile;
		
		@Override
		protected Void doInBackground(MediaContent... params) {
			mc = params[0];
			// The download URL is the play root plus the path relative to the root path, encoded
			// with '/' kept.
			String url = Env.WiFi_PlayRoot + Uri.encode(mc.Path.replaceFirst(Env.WiFi_RootPath, ""), "/");
			// The whole remote path is flattened into a single file name, so "/a/b.txt" becomes
			// "_a_b.txt".
			cacheFile = new File(Env.CacheDirectory, mc.Path.replace("/", "_"));			
			// A cached copy whose length equals the reported Size is reused without downloading
			// again.
			if(cacheFile.exists() && cacheFile.length() == Long.valueOf(mc.Size)) {
				return null;
			}else if(cacheFile.exists() && !cacheFile.canWrite()) {
				return null;
			}else {
				// Otherwise the cache is cleared before a fresh download.
				FileUtil.deleteCacheFiles();
			}			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			int readLen = 0;
			byte[] buffer = new byte[32768]; 
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				inputStream = NetUtil.doRequest(httpclient, url);
				fileOutputStream = new FileOutputStream(cacheFile.getAbsolutePath());
				// Copies in 32 KB chunks and checks for cancellation before each write, so a
				// cancelled download stops part way.
				while((readLen = inputStream.read(buffer)) != -1) {
					if(isCancelled()) {
						fileOutputStream.flush();
						fileOutputStream.close();
						break;
					} else {
						fileOutputStream.write(buffer, 0, readLen);
					}
				}
			} catch (Exception e) {
				// On failure the partial file is deleted, so onPostExecute finds no file and opens
				// nothing.
				cacheFile.delete();
				WifiDasApp.printStackTrace(e);
			} finally{
				if(fileOutputStream != null)
					try {
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (IOException e) {
						;;
					}
				// The connection manager is shut down whether the copy succeeded or not.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// Nothing is opened when no cached file exists.
			if(!cacheFile.exists())
				return ;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// The file path is encoded with '/' kept, and the MIME type comes from the file name.
			intent.setDataAndType(Uri.parse("file://" + Uri.encode(cacheFile.getAbsolutePath(), "/")), MediaUtil.getMIMEType(mc.Name));
			WiFiList.this.startActivity(Intent.createChooser(intent, getString(R.string.open_select_application))); 
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// cancel(true) also interrupts the background thread.
			loadingDialog.setLoadingDialogListener(new LoadingDialogListener() {				
				public void onCancelClick(DialogInterface dialog) {
					AsyncTaskDownload.this.cancel(true);
				}
			});
			loadingDialog.show();
			super.onPreExecute();
		}
	}	
}
