/*
 * Fills a list view with MediaContent rows taken from one of four sources: a local File array, an
 * XML listing fetched over HTTP, a local XML file, or a list passed in. createAdapter starts
 * RetrieveListSource, whose background step calls initAdapter and then the convertBy method chosen
 * by ContentType; that method fills loadedList. onPostExecute then swaps loadedList into mediaList
 * on the UI thread, refreshes the view and updates Env.PlayList and the add-playlist button on
 * Main. getView draws each row and keeps its checkbox in step with the static Env.PadCheckedList
 * or Env.WiFiCheckedList. In playlist mode each row also gets a delete button that edits
 * Env.PlayList and PlayList.PlayListIndex.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ConfirmDialog;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.MsgUtil;
import com.wellarel.util.NetUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListAdapter extends BaseAdapter {


    /**
     * Mode values compared against ListMode: EditMode and AddPlayListMode show checkboxes,
     * AddPlayListMode also drops directories and non-music files, and PlaylistMode shows the
     * delete button and the playing animation.
     */
    public static int FileListMode = 0;
    public static int EditMode = 1;
    public static int AddPlayListMode = 2;
    public static int PlaylistMode = 3;

    /**
     * Static, so it is shared by every adapter instance; it holds the position of the row whose
     * delete button was tapped last, and the confirm dialog's OK handler reads it later.
     */
    public static int del_Index = 0;

    /**
     * What getCount, getItem and getView read; it is only replaced in onPostExecute.
     */
    private ArrayList<MediaContent> mediaList = new ArrayList<MediaContent>();
    // what the loader builds off the UI thread; the list shows it from onPostExecute on
    private ArrayList<MediaContent> loadedList = mediaList;

    /**
     * Stored as the row view's tag so a recycled row reuses its child views without another
     * findViewById.
     */
    public class ViewHolder {
	public ImageView icon;
	public TextView text;
	public CheckBox check;
	public ImageView delButton;
	public int id;
    }

    private LayoutInflater mInflater;
    private Context context;

    /**
     * Decoded in initAdapter; they stay null until that has run.
     */
    private Bitmap icon_folder;
    private Bitmap icon_movie;
    private Bitmap icon_music;
    private Bitmap icon_photo;
    private Bitmap icon_file;

    private File XMLFile;
    private File[] files;
    private boolean hiddenDotFile = false;

    private String Url;

    /**
     * Selects which convertBy method the loader runs; 0 matches none, so an adapter from the
     * context-only constructor shows an empty list unless setContentByFileArray or setContentByXML
     * is called before createAdapter.
     */
    private int ContentType = 0;
    private int ContentType_Files = 1;
    private int ContentType_XML = 2;
    private int ContentType_Lists = 3;
    private int ContentType_XMLFile = 4;

    public int ListMode = FileListMode;

    public ListAdapter(Context context) {
	this.context = context;
    }

    public ListAdapter(Context context, File XML, int ListMode) {
	this.context = context;
	this.XMLFile = XML;
	this.ContentType = ContentType_XMLFile;
	this.ListMode = ListMode;
    }

    public ListAdapter(Context context, String url) {
	this.context = context;
	this.Url = url;
	this.ContentType = ContentType_XML;
    }

    public ListAdapter(Context context, String url, int ListMode) {
	this.context = context;
	this.Url = url;
	this.ContentType = ContentType_XML;
	this.ListMode = ListMode;
    }


    public ListAdapter(Context context, String url, boolean hiddenDotFile) {
	this.context = context;
	this.Url = url;
	this.ContentType = ContentType_XML;
	this.hiddenDotFile = hiddenDotFile;
    }

    /**
     * Both lists point at the caller's list, so its rows show at once, and convertByLists leaves
     * it as loadedList.
     */
    public ListAdapter(Context context, ArrayList<MediaContent> lists, int ListMode) {
	this.context = context;
	mediaList = loadedList = lists;
	this.ContentType = ContentType_Lists;
	this.ListMode = ListMode;
    }

    public ListAdapter(Context context, File[] files) {
	this.context = context;
	this.files = files;
	this.ContentType = ContentType_Files;
    }

    public ListAdapter(Context context, File[] files, int ListMode) {
	this.context = context;
	this.files = files;
	this.ContentType = ContentType_Files;
	this.ListMode = ListMode;
    }

    public ListAdapter(Context context, File[] files, boolean hiddenDotFile) {
	this.context = context;
	this.files = files;
	this.ContentType = ContentType_Files;
	this.hiddenDotFile = hiddenDotFile;
    }

    /**
     * Builds rows in two passes over the sorted array: first directories (skipped in add-playlist
     * mode), then plain files (only when Env.isSelectMode is false). For example, sorted [a.txt,
     * b(dir), c.mp3] gives [b, a.txt, c.mp3] in file-list mode and [c.mp3] in add-playlist mode.
     */
    private void convertByFiles() {
	ArrayList<MediaContent> list = new ArrayList<MediaContent>();

	if (files != null&& files.length > 0) {

	    // Sorts the array held in files in place, by pathname.
	    Arrays.sort(files);

	    // directories are listed except in add-playlist mode
	    if (ListMode != AddPlayListMode) {

		for (int i = 0; i < files.length; i++) {
		    File file = files[i];
		    if (hiddenDotFile && file.getName().substring(0, 1).equals("."))
			continue;

		    if (file.isDirectory()) {
			MediaContent childContent = getMediaContent(file);
			list.add(childContent);
		    }
		}
	    }

	    // for file list view
	    if (Env.isSelectMode == false) {

		for (int i = 0; i < files.length; i++) {
		    File file = files[i];
		    
		 
		    
		    if (hiddenDotFile && file.getName().substring(0, 1).equals("."))
			continue;

		    if (file.isFile()) {
 
		    	if(ListMode == AddPlayListMode)
	            {
		    		// only music formate file in add list mode
		    		String file_name = file.getName();
		    		// The extension is the text after the last dot, lowercased, so "Song.MP3"
		    		// gives "mp3" and is kept, while "notes.txt" is dropped; a name with no dot
		    		// yields the whole name.
		    		String ext = (file_name.substring(file_name.lastIndexOf(".") + 1,file_name.length())).toLowerCase();

		    		
	                if (!(("mp3").equals(ext) ||
	                		("mid").equals(ext) ||
	                		("ogg").equals(ext) ||
	                		("wav").equals(ext) ||
	                		("m4a").equals(ext)
	                		))
	                		continue;
	            }

		    	list.add(getMediaContent(file));
			    // Default: check all PAD curret list content
			    if (Env.PadSelectMode == Env.SelectMode_ALL && Env.PadCheckedList.indexOf(getMediaContent(file)) == -1)
			    {
				Env.PadCheckedList.add(getMediaContent(file));
			    }
		    }
		}
	    }
	}

	// Runs on the background thread; the UI sees this list only after onPostExecute copies it into
	// mediaList.
	loadedList = list;
    }





    private void convertByXML() {

	// Reset first, so a missing connection or a failed request leaves an empty list rather than
	// the previous one.
	loadedList = new ArrayList<MediaContent>();

	if (!WifiDasConnectionManager.instance().isConnect()) {
	    return;
	}

	DefaultHttpClient httpClient = new DefaultHttpClient();

	try {
	    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    // A new client per load; the finally block shuts down its connection manager whether
	    // parsing succeeds or throws.
	    InputStream is = NetUtil.doRequest(httpClient, Url);

	    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	    Document doc = docBuilder.parse(is);
	    parseXML(doc);
	    // If parseXML throws partway, the entries added so far stay in loadedList, unsorted.
	    loadedList = MediaContent.sortMediaControl(loadedList);

	} catch (Exception e) {
	    WifiDasApp.printStackTrace("parseXML Erroe.", e);
	} finally {
	    httpClient.getConnectionManager().shutdown();
	}

    }

    private void convertByXMLFile() {

	loadedList = new ArrayList<MediaContent>();

	try {
	    // A missing file yields an empty list, since loadedList was already reset.
	    if (XMLFile.exists() == false)
		return;

	    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	    Document doc = docBuilder.parse(XMLFile);
	    parseXML(doc);
	    // In playlist mode the stored order is kept, because PlayList.PlayListIndex and the delete
	    // handler index into it by position.
	    if(ListMode != PlaylistMode)
	    	loadedList = MediaContent.sortMediaControl(loadedList);

	} catch (Exception e) {
	    WifiDasApp.printStackTrace("parseXMLFile Erroe.", e);
	}

    }

    private class RetrieveListSource extends AsyncTask<Void, Void, Void> {

	/**
	 * Created when the task is constructed, shown in onPreExecute and dismissed once the new list
	 * is in place.
	 */
	final LoadingDialog loadingDialog = LoadingDialog.createDialog(context, false);

	@Override
	protected Void doInBackground(Void... params) {
	    // the inflater and the checked lists are ready before the new content shows in the list
	    initAdapter();
	    if (ContentType == ContentType_Files) {
		convertByFiles();
	    } else if (ContentType == ContentType_XML) {
		convertByXML();
	    } else if (ContentType == ContentType_Lists) {
		convertByLists();
	    } else if (ContentType == ContentType_XMLFile) {
		convertByXMLFile();
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    // Swapped on the UI thread so the adapter never exposes a half-built list to the view.
	    mediaList = loadedList;
	    notifyDataSetChanged();
	    loadingDialog.dismiss();
	    
	    if(ListMode == PlaylistMode)
	    {
	    		// The same list object becomes Env.PlayList, so the delete handler's
	    		// Env.PlayList.remove changes exactly what the adapter shows.
	    		Env.PlayList = mediaList;
	    }        
	    
	     // The add button is hidden only when add-playlist mode loaded nothing; in every other
	     // case, including every other mode, it is made visible.
	     if (ListMode == AddPlayListMode && mediaList.size() < 1) {
	    	MsgUtil.alert(context, context.getString(R.string.alert_no_files));
	    	Main.addplaylistMenu.btnAddPlayList.setVisibility(View.GONE);
	     } 	 
	    else {
	    	 
	    	Main.addplaylistMenu.btnAddPlayList.setVisibility(View.VISIBLE);
	    }
	    
	    super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
	    loadingDialog.show();

	    super.onPreExecute();
	}

    }

    /**
     * Each call starts a fresh load using the current ContentType and source; AsyncTask.execute
     * must be called on the UI thread.
     */
    public void createAdapter() {
	RetrieveListSource getListSource = new RetrieveListSource();
	getListSource.execute();
    }

    /**
     * Depth-first walk: each element named File becomes one row through setWiFiContent and is not
     * searched further, while any other node with children is descended into. For example, List >
     * [File, Folder > File] yields two rows.
     */
    private void parseXML(Node node) {
	NodeList nodes = node.getChildNodes();
	for (int i = 0; i < nodes.getLength(); i++) {
	    Node nd = nodes.item(i);

	    String nodeName = nd.getNodeName();
	    if ("File".equals(nodeName)) {
		setWiFiContent(nd);
	    } else if (nd.hasChildNodes()) {
		parseXML(nd);
	    }
	}

    }

    public void setContentByFileArray(File[] files) {
	this.files = files;
	this.ContentType = ContentType_Files;

    }

    public void setContentByXML(String xmlUrl) {
	this.Url = xmlUrl;
	this.ContentType = ContentType_XML;

    }

    /**
     * Builds one MediaContent from the File element's Path, Name, Dir, Size and Date children,
     * each value joined from its child node values. It returns early, adding nothing, for hidden
     * dot names, for files (Dir "0") in select mode, and for directories (Dir "1") in add-playlist
     * mode.
     */
    private void setWiFiContent(Node node) {

	MediaContent content = new MediaContent();
	NodeList nodes = node.getChildNodes();
	for (int i = 0; i < nodes.getLength(); i++) {
	    Node nd = nodes.item(i);

	    String nodeName = nd.getNodeName();
	    String nodeValue = "";
	    NodeList valueNode = nd.getChildNodes();
	    for (int j = 0; j < valueNode.getLength(); j++) {
		if (valueNode.item(j).getNodeValue() != null)
		    nodeValue += valueNode.item(j).getNodeValue();
	    }

	    if ("Name".equals(nodeName)) {
		if (hiddenDotFile && nodeValue.substring(0, 1).equals("."))
		    return;
	    }

	    if ("Dir".equals(nodeName)) {
		if (nodeValue.equals("0") && Env.isSelectMode == true)
		    return;
		
		 if (nodeValue.equals("1") && ListMode == AddPlayListMode)
		    return;
	    }

	    if ("Path".equals(nodeName)) {
		content.Path = nodeValue;
	    } else if ("Name".equals(nodeName)) {
		content.Name = nodeValue;
	    } else if ("Dir".equals(nodeName)) {
		content.Dir = nodeValue;
	    } else if ("Size".equals(nodeName)) {
		content.Size = nodeValue;
	    } else if ("Date".equals(nodeName)) {
		content.Date = nodeValue;
	    }
	}
	
	
	// The remote list keeps mp3, ogg, wav and m4a here, while the local list in convertByFiles
	// also keeps mid.
	if(ListMode == AddPlayListMode)
	{
	    String file_name = content.Name;
		String ext = (file_name.substring(file_name.lastIndexOf(".") + 1,file_name.length())).toLowerCase();
		
        if (!(("mp3").equals(ext) ||
        		("ogg").equals(ext) ||
        		("wav").equals(ext) ||
        		("m4a").equals(ext)
        		)){
        	// only music format file
        	return;
        }
	}
	

	// Appended to the list that convertByXML or convertByXMLFile reset before parsing.
	loadedList.add(content);

	// Default: check all WiFi current list content
	if (Env.WiFiSelectMode == Env.SelectMode_ALL && content.Dir.equals("0") && Env.WiFiCheckedList.indexOf(content) == -1)
	    Env.WiFiCheckedList.add(content);

    }

    /**
     * The list constructor already set loadedList, so nothing is built here.
     */
    private void convertByLists() {

    }

    public void delItem(){
     
    }
    
    /**
     * For example, a 2048-byte file gives Dir "0", Size "2048", and Date as the GMT text of its
     * last-modified time.
     */
    private MediaContent getMediaContent(File file) {
	MediaContent content = new MediaContent();
	content.Path = file.getPath();
	content.Name = file.getName();
	content.Dir = file.isDirectory() ? "1" : "0";
	content.Size = "" + file.length();
	Date date = new Date(file.lastModified());
	content.Date = date.toGMTString();
	return content;
    }

    /**
     * Returns the live list the adapter draws from.
     */
    public ArrayList<MediaContent> getMediaList() {
	return mediaList;
    }

    @Override
    public int getCount() {
	return mediaList.size();
    }

    @Override
    public MediaContent getItem(int position) {
	try {
	    return mediaList.get(position);
	} catch (NullPointerException e) {
	    WifiDasApp.e("position:" + position + ",size:" + mediaList.size());
	    throw e;
	}
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	// mInflater is set by the background task; a row asked for before it ran sets it up here
	if (mInflater == null) {
	    initAdapter();
	}

	ViewHolder holder = null;
	// With no recycled row a new one is inflated and its holder created; otherwise the holder
	// comes back from the tag.
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.filelist_row, null);
	    holder = new ViewHolder();

	    holder.icon = (ImageView) convertView.findViewById(R.id.List_Icon);
	    holder.text = (TextView) convertView.findViewById(R.id.List_Text);
	    holder.check = (CheckBox) convertView.findViewById(R.id.List_Check);
	    holder.delButton = (ImageView) convertView.findViewById(R.id.List_Del);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}

	// Out of range...
	if (position >= mediaList.size())
	    return convertView;

	holder.id = position;

	// Reinstalled on each bind, and it reads the position from the checkbox tag, so a recycled
	// view acts on its current item. Unchecking also drops select-all to NONE; otherwise the
	// select-all step below would check the item again on the next bind.
	holder.check.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View view) {

		CheckBox cb = (CheckBox) view;
		int index = Integer.parseInt(cb.getTag().toString());

		if (cb.isChecked()) {

			if(Env.MediaSource == Env.MediaSource_Pad){
	    		Env.PadCheckedList.add(mediaList.get(index));
	    	}else {
	    		Env.WiFiCheckedList.add(mediaList.get(index));
	    	}
			

		} else {

			if (Env.MediaSource == Env.MediaSource_Pad) {
				Env.PadCheckedList.remove(mediaList.get(index));
				Env.PadSelectMode = Env.SelectMode_NONE;
			} else {
				Env.WiFiCheckedList.remove(mediaList.get(index));
				Env.WiFiSelectMode = Env.SelectMode_NONE;
			}

		
		}
	    }
	});

	// Tapping delete stores the tag position in del_Index and asks for confirmation before
	// changing anything.
	holder.delButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				del_Index = Integer.parseInt(v.getTag().toString());
				MediaContent content = mediaList.get(del_Index);
				ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.dialog_delete_title), context.getString(R.string.dialog_delete_message)+" "+content.Name);
				confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {

				    @Override
				    public void onOkClick(DialogInterface dialog) {
									
						// Keeps the current track pointing at the same item: with PlayListIndex 3,
						// deleting 1 makes it 2, deleting 3 sets stop_me_and_go_next, and deleting
						// 5 leaves it at 3.
						if(del_Index == PlayList.PlayListIndex)
				   		{
				   			PlayList.stop_me_and_go_next = true;
				   		}	
				   		else if(del_Index < PlayList.PlayListIndex)
				   		{
				   			// when del before current, index down 1
				   			PlayList.PlayListIndex--;
				   		}
				   		
				   		Env.PlayList.remove(del_Index);
				
				   		// The playlist is saved after removal, then the list is redrawn.
				   		Main.savePlayList();
				   		
				   		notifyDataSetChanged();
						
				    }

				    @Override
				    public void onCancelClick(DialogInterface dialog) {

				    }
				});

				confirmDialog.show();
			}
		});
	
	MediaContent content = mediaList.get(position);

	holder.text.setText(content.Name);
	// Positions are kept in the tags because the click listeners run after binding and need to
	// know their row.
	holder.check.setTag(position);
	holder.delButton.setTag(position);

	// While select-all is active, every file row bound is added to the checked list, so rows
	// checked in one view stay checked in the next.
	if (Env.PadSelectMode == Env.SelectMode_ALL && content.Dir.equals("0") && Env.PadCheckedList.indexOf(mediaList.get(position)) == -1)
	    Env.PadCheckedList.add(mediaList.get(position));

	if (Env.WiFiSelectMode == Env.SelectMode_ALL && content.Dir.equals("0") && Env.WiFiCheckedList.indexOf(mediaList.get(position)) == -1)
	    Env.WiFiCheckedList.add(mediaList.get(position));

	if (ListMode == AddPlayListMode) {
	    // A focusable checkbox in a list row can take clicks away from the row itself, so it is
	    // focusable only in add-playlist mode.
	    holder.check.setFocusable(true);
	} else {
	    holder.check.setFocusable(false);
	}

	// Recomputed from the shared checked list on every bind, because a recycled view keeps the
	// checkbox state of its previous row.
	if (Env.MediaSource == Env.MediaSource_Pad) {
	    if (Env.PadCheckedList.indexOf(mediaList.get(position)) != -1) {
		holder.check.setChecked(true);
	    } else {
		holder.check.setChecked(false);
	    }
	} else {
	    if (Env.WiFiCheckedList.indexOf(mediaList.get(position)) != -1) {
		holder.check.setChecked(true);
	    } else {
		holder.check.setChecked(false);
	    }
	}

	if (ListMode == EditMode || ListMode == AddPlayListMode) {
	    holder.check.setVisibility(View.VISIBLE);
	} else {
	    holder.check.setVisibility(View.GONE);
	}
	

	if (ListMode == PlaylistMode) {
	    holder.delButton.setVisibility(View.VISIBLE);
	    Bitmap bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.playlist_del);
	    // Right padding equals the delete bitmap's width so the name does not run under the
	    // button.
	    holder.text.setPadding(10, 0, bit.getWidth(), 0);
	} else {
	    holder.delButton.setVisibility(View.GONE);	     
	}

	// icon to show
	
	if ("1".equals(content.Dir)) {
	    holder.icon.setImageBitmap(icon_folder);
	} else {
	    // check MIME type
	    try {

		String mime = MediaUtil.getMIMEType(content.Name);

		if (mime.indexOf("video") != -1) {
		    holder.icon.setImageBitmap(icon_movie);
		} else if (mime.indexOf("audio") != -1) {
		    holder.icon.setImageBitmap(icon_music);
		} else if (mime.indexOf("image") != -1) {
		    // show thumbnail

		    if (Env.MediaSource == Env.MediaSource_Wifi) {
			holder.icon.setImageBitmap(icon_photo);
		    }else if (Env.def_thumbnail) {
			
			Bitmap thumb = MediaUtil.getThumbnail(new File(content.Path), icon_photo.getWidth());

			if (thumb == null) {
			    holder.icon.setImageBitmap(icon_photo);
			} else {
			    holder.icon.setImageBitmap(thumb);
			}
		    }else {
			    holder.icon.setImageBitmap(icon_photo);
			}
		} else {
		    holder.icon.setImageBitmap(icon_file);
		}

	    } catch (Exception ex) {
		// On an exception the icon is left as whatever the recycled view last held.
		WifiDasApp.e("getView-set icons(" + content.Name + "):" + ex.toString());
	    }
	}

	if (ListMode == PlaylistMode) {
	    // In playlist mode the icon slot shows only the playing animation, on the current row;
	    // other rows hide it, so the type icon set above is not seen.
	    holder.icon.getLayoutParams().width = 32;

	    // set animation icon
	    if (position == PlayList.PlayListIndex) {
		holder.icon.setVisibility(View.VISIBLE);
		holder.icon.setImageResource(R.anim.playlist_playing);

		AnimationDrawable frameAnimation = (AnimationDrawable) holder.icon.getDrawable();
		// The animation runs only while the player exists and is playing; each branch also calls
		// notifyDataSetChanged, which asks the list to redraw again.
		if (PlayList.player == null) {
		    frameAnimation.stop();
		    notifyDataSetChanged();

		} else {
		    if (PlayList.player.isPlaying()) {
			frameAnimation.start();
			notifyDataSetChanged();

		    } else {
			frameAnimation.stop();
			notifyDataSetChanged();
		    }
		}
	    } else {
		holder.icon.setVisibility(View.INVISIBLE);
	    }
	}

	return convertView;
    }

    public void hiddenDotFile(boolean b) {
	// Takes effect on the next createAdapter.
	hiddenDotFile = b;
    }

    /**
     * Called on the loader's background thread, and from getView if a row is drawn before that. It
     * decodes the five icons and makes sure both checked lists exist before the convert methods
     * and getView add to them.
     */
    private void initAdapter() {

	mInflater = LayoutInflater.from(context);

	icon_folder = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_folder);
	icon_movie = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_movie);
	icon_music = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_music);
	icon_photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_photo);
	icon_file = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file);

	if (Env.PadCheckedList == null) {
	    Env.PadCheckedList = new ArrayList<MediaContent>();
	}

	if (Env.WiFiCheckedList == null) {
	    Env.WiFiCheckedList = new ArrayList<MediaContent>();
	}
    }

}
