/*
 * Lists the files of a device directory in a ListView and moves into subdirectories when one is
 * tapped. getFileDir records the shown path in Env: DownloadTarget in select mode, PadCurrentPath
 * otherwise. It builds a ListAdapter whose mode follows Env's edit and add-to-playlist flags, and
 * it wires a click handler that either calls getFileDir again or calls openFile. onCreateView
 * inflates the layout and takes the root path from Env, and onResume then restores the last path
 * or falls back to the root. openFile either sends unknown and video files to another app through
 * a chooser, or it stores the list and position in Env and swaps in a photo or media player
 * fragment.
 */
package com.wellarel.wifidas.pad;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FragmentUtil;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.MsgUtil;

import java.io.File;

public class PadList extends WifiDasFragment{

	
	ListView list_Pad;
	View view;
	ListAdapter listAdapter;
	public File pad_CurrentFile;
	private TextView pad_Path;
	private String pad_RootPath ="/sdcard";
	
	public PadList(){
		super();
	}
	public PadList(View inflater){
		super(inflater);
	}
	
	
	/**
	 * The whole body runs inside one try block, and any exception is only logged. The path label
	 * and the Env path may already be updated by then, while the list keeps its old adapter.
	 */
	public void getFileDir(String filePath) {
		try {
			pad_Path.setText(filePath);
			// In select mode the browsed path becomes the download target and PadCurrentPath stays
			// as it was, so inHome and inRoot must branch on the same flag to read the matching
			// value.
			if(Env.isSelectMode){
				Env.DownloadTarget = filePath;
			}else{
				Env.PadCurrentPath = filePath;
			}
			
			pad_CurrentFile = new File(filePath);
			list_Pad = (ListView) view.findViewById(R.id.ListContent);
			// File.listFiles returns null when the path is not a readable directory, and that
			// value is passed to the adapter as it is.
			File[] files = pad_CurrentFile.listFiles();

			
			// Edit mode takes precedence over add-to-playlist mode, and the plain file list mode
			// is used only when both are off.
			if(Env.isEditMode){
				listAdapter = new ListAdapter(view.getContext(), files, ListAdapter.EditMode);
			}else{
				if(Env.isAddPlayListMode){
					listAdapter = new ListAdapter(view.getContext(), files,ListAdapter.AddPlayListMode);
				}else{
					listAdapter = new ListAdapter(view.getContext(), files,ListAdapter.FileListMode);
				}
			}

			listAdapter.hiddenDotFile(true);
			listAdapter.createAdapter();			
			list_Pad.setAdapter(listAdapter);
			
			// A new listener is attached on every call and replaces the previous one.
			list_Pad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					// In edit mode, taps are ignored unless select mode is also on.
					if (Env.isEditMode && !Env.isSelectMode)
						return;
					MediaContent mediaContent = (MediaContent) parent
							.getItemAtPosition(position);
					// pad_CurrentFile is overwritten with the tapped entry, so after a plain file
					// is opened it points at that file and not at its directory.
					pad_CurrentFile = new File(mediaContent.Path);

					// An unreadable entry, file or directory, only shows a permission alert.
					if (pad_CurrentFile.canRead()) {
						if (pad_CurrentFile.isDirectory())
							getFileDir(pad_CurrentFile.getPath());
						else
							openFile(position);
					} else {
						MsgUtil.alert(itemView.getContext(),
								getString(R.string.alert_permission_denied));
					}
				}
			});
			
		} catch (Exception e) {
			WifiDasApp.printStackTrace(e);
		}
		
	}
	
	/**
	 * Returns true when the stored path is null or equals pad_RootPath exactly. With a root of
	 * "/sdcard", the path "/sdcard/DCIM" gives false.
	 */
	public boolean inHome() {
		if(Env.isSelectMode){
			if (Env.DownloadTarget == null
					|| Env.DownloadTarget.equals(pad_RootPath))
				return true;
			return false;
		}else{
			if (Env.PadCurrentPath == null
					|| Env.PadCurrentPath.equals(pad_RootPath))
				return true;
			return false;
		}

	}
	
	private void initPadContent() {

		pad_Path = (TextView) view.findViewById(R.id.ListPath);
		// A null or empty saved path falls back to the root path.
		if ( Env.PadCurrentPath == null || Env.PadCurrentPath.equals("")) {
			getFileDir(pad_RootPath);
		} else {
			getFileDir(Env.PadCurrentPath);
		}

	}
	
	/**
	 * Works like inHome, but compares against the filesystem root "/" instead of the configured
	 * root.
	 */
	public boolean inRoot() {
		if(Env.isSelectMode){
			if (Env.DownloadTarget == null
					|| Env.DownloadTarget.equals("/"))
				return true;
			return false;	
		}else{
			if(Env.PadCurrentPath == null 
					|| Env.PadCurrentPath.equals("/"))
				return true;
			return false;
		}

	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WifiDasApp.d("PadList Create View");
		
		view = inflater.inflate(R.layout.filelist, container, false);		
		// The "/sdcard" default holds only until this line runs; initPadContent, called from
		// onResume, reads the replaced value.
		pad_RootPath = Env.Pad_RootPath;
		
		return view;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		initPadContent();
		// onResume rebuilds the list every time, so the list always scrolls back to the top.
		list_Pad.setSelection(0);
	}
	
	private void openFile(int position){
		MediaContent mediaContent = listAdapter.getItem(position);
		
		int mType = MediaUtil.getMediaType(mediaContent.Name);
		// These media types are opened by an external app; every other type stays in the app's own
		// players.
		if(mType == MediaUtil.mediaType_Unknown ||
				mType == MediaUtil.mediaType_UnknownStream ||
				mType == MediaUtil.mediaType_Video){
			// Hand the file over to another application
			FragmentUtil.replaceFragment(
					((Main) getActivity()).preview,
					getActivity().getSupportFragmentManager());
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				File file = new File(mediaContent.Path);
				Uri contentUri = FileProvider.getUriForFile(context, "com.wellarel.wifidas.myprovider", file);				
				intent.setDataAndType(contentUri, MediaUtil.getMIMEType(mediaContent.Name));
			}else {
				intent.setDataAndType(Uri.parse("file://" + Uri.encode(mediaContent.Path, "/")), MediaUtil.getMIMEType(mediaContent.Name));
			}
			startActivity(Intent.createChooser(intent,
					getString(R.string.open_select_application)));
		}else{
			// The player fragments take the list, adapter, position and source from Env, so these
			// must be set before the fragment is replaced.
			Env.curFileList = listAdapter.getMediaList();
			Env.MediaList = listAdapter;
			Env.MediaCurrentPosition = position;
			Env.MediaSource = Env.MediaSource_Pad;

			// Photos open in PhotoFling only when def_photofling is on; in every other case
			// MultiMediaPlayer is used.
			if(mType == MediaUtil.mediaType_Photo && Env.def_photofling){
				FragmentUtil.replaceFragment(
						new PhotoFling(getActivity().findViewById(R.id.content)), 
						getFragmentManager());	
			}else{
				FragmentUtil.replaceFragment(
						new MultiMediaPlayer(getActivity().findViewById(R.id.content)), 
						getFragmentManager());	
			}
			// On phones the left and top panes are hidden so that the content pane holding the
			// player fills the screen.
			if(CompatibilityUtil.isPhone()){
				getActivity().findViewById(R.id.left).setVisibility(View.GONE);
				getActivity().findViewById(R.id.top).setVisibility(View.GONE);
				getActivity().findViewById(R.id.content).setVisibility(View.VISIBLE);
			}			
		}		
	}
}
