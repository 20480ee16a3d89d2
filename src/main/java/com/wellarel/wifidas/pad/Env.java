/*
 * Holds app-wide mutable state as public static fields: developer switches, setting defaults,
 * device HTTP endpoints derived from one address, transfer queues, and the browsing state for the
 * pad and WiFi media sources. getCheckedList and getCurrentPath read MediaSource to choose between
 * the pad and WiFi copies of that state. reset() returns the browsing and selection fields to
 * their start values. Fields declared without an initializer stay null or zero until other code or
 * reset() assigns them.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;

import com.wellarel.dialog.LoadingDialog;
import com.wellarel.util.MediaContent;
import com.wellarel.util.QueueListItem;

import java.io.File;
import java.util.ArrayList;

public class Env {

	/****** for Developers ******/
	public static boolean debug = false;
	public static int debug_backdoor_count = 5, debug_backdoor_timer = 500;
	public static int debug_backdoor_click = 0;
	public static long debug_backdoor_lasttime = 0;

	
	/****** setting default value ******/
	public static boolean def_thumbnail = true;
	public static boolean def_thumbnail_for_wifi = false;
	public static boolean def_autoscanap = true;
	public static boolean def_photofling = true;
	public static boolean def_poweroff = false;
	public static boolean def_resetdefault = false;
	public static boolean def_playlist = true;
	
	
	/****** Device Info ******/
	public static int deviceScreenWidth, deviceScreenHeight;

	
	/****** Const ******/
	/**
	 * The device's address: the system property "wifidas.ip", else the device's own default.
	 */
	public static final String WiFi_IP = System.getProperty("wifidas.ip", "10.10.10.254");
	/**
	 * Every endpoint below is built from WiFi_IP when Env is initialized, so the system property
	 * must be set before Env is first used; later changes to the property are not picked up.
	 */
	public static final String WiFi_URL = "http://" + WiFi_IP;
	/**
	 * FlingView removes this prefix from WiFi item paths and puts WiFi_PlayRoot in its place, so a
	 * path of this root plus "a/b.jpg" becomes WiFi_URL + "/.home/a/b.jpg".
	 */
	public static final String WiFi_RootPath = "/etc_ro/web/.home/";
	/**
	 * Endpoints ending in '?' or '&' are prefixes; parameters are appended directly to them.
	 */
	public static final String WiFi_DownloadRoot = WiFi_URL + "/cgi-bin/transfer.cgi?";
	public static final String WiFi_PlayRoot = WiFi_URL + "/.home/";
	public static final String WiFi_FirmwareVersion = WiFi_URL+"/cgi-bin/modelcheck.cgi?cmd_get_version";
	public static final String WiFi_Poweroff = WiFi_URL+"/cgi-bin/control.cgi?cmd_power_off";
	public static final String WiFi_CGI = WiFi_URL + "/cgi-bin/dir.cgi?";
	public static final String WiFi_CreateFolder = WiFi_URL + "/cgi-bin/fileaction.cgi?create&";
	public static final String WiFi_DeleteFile = WiFi_URL + "/cgi-bin/fileaction.cgi?del&";
	public static final String WiFi_UploadUrl = WiFi_URL + "/cgi-bin/uploadfile.cgi";
	public static final String WiFi_ModelCheck = WiFi_URL + "/cgi-bin/modelcheck.cgi?";
	public static final String WiFi_SetDatetime = Env.WiFi_URL + "/cgi-bin/settime.cgi?setDate1&";
	/**
	 * This uses port 8088 on WiFi_IP.
	 */
	public static final String WiFi_ResetDefault = "http://" + WiFi_IP + ":8088/goform/LoadDefaultSettings";
	public static final String PLAYLIST_NAME = "/playlist.xml";
	public static final String isMulti_Partition = Env.WiFi_URL + "/cgi-bin/hddscan.cgi?hdd2";
	
	public static final String [] WiFi_Model = new String[]{"FJ21"};
	
	public static String PackageName = "";
	public static final String SSID_TAG = "FJ_WIFI_HDD";

	/**** for Update ****/
	public static final String WiFi_Now_FirmwareVersion = "01010200";
	public static final String WiFi_Now_Show_FirmwareVersion = "1.1.2";
	

	// ApClient
	public static String SSID = "";
	public static boolean needCheckConnection = true;	// WiFi：第一次需要檢查是否連線
	public static boolean needScanAP = true;			// WiFi：第一次需要Scan連線的AP

	public static boolean AutoScanAP = true;

	public static boolean isSetDatetime = false;

	public static String Cache_Path = "";
	public static Context context;
	
	// Requests
	public static final String Wifi_ApClientUrl = WiFi_URL + "/cgi-bin/wireless.cgi";
	public static final String Wifi_File_Action = WiFi_URL+"/cgi-bin/fileaction.cgi?";
	public static final String Wifi_getSiteSurvey = WiFi_URL+"/cgi-bin/wireless.cgi?get_site_survey";
	public static final String Wifi_getSiteSurvey_WithoutBuffer = WiFi_URL+"/cgi-bin/wireless.cgi?get_site_survey_fast";
	public static final String Wifi_ApClientConnect = WiFi_URL+"/cgi-bin/wireless.cgi?apcli_connection";
	public static final String Wifi_ApClientStatus = WiFi_URL+"/cgi-bin/wireless.cgi?apcli_ip_status";
	public static final String Wifi_ApClientForget = WiFi_URL+"/cgi-bin/wireless.cgi?apcli_forget_connection";
	
	
	
	/** Settings Data **/
	public static final String Settings_Root = "http://" + WiFi_IP + ":8088";
	public static final String Settings_Status_Pad = Settings_Root + "/wellarel/status_forMac.asp";
	public static final String Settings_Status_Phone = Settings_Root + "/wellarel/status_forIphone.asp";
	public static final String Settings_Network_Pad = Settings_Root + "/wellarel/network_forMac.asp";
	public static final String Settings_Network_Phone = Settings_Root + "/wellarel/network_forIphone.asp";
	public static final String Settings_System_Pad = Settings_Root + "/wellarel/system_forMac.asp";
	public static final String Settings_System_Phone = Settings_Root + "/wellarel/system_forIphone.asp";
	public static final String Settings_Security_Pad = Settings_Root + "/wellarel/security_forMac.asp";
	public static final String Settings_Security_Phone = Settings_Root + "/wellarel/security_forIphone.asp";

	public static double ScreenSize;
	
	
	/** Default Path **/
	public static String Pad_RootPath = "/sdcard";
	
	
	/**  Transmission Manager **/
	public static ArrayList<QueueListItem> QueueList = new ArrayList<QueueListItem>();
	public static ArrayList<QueueListItem> QueueList_Finish= new ArrayList<QueueListItem>();
	public static ArrayList<QueueListItem> QueueList_Fail= new ArrayList<QueueListItem>();
	public static String  DownloadTarget = Pad_RootPath;
	public static String  UploadTarget = "";
	public static Thread  transmissionThread;
	
	
	
	/** Currently data **/
	public static File CacheDirectory, DataDirectory, ThumbnailDirectory;
	public static ListAdapter MediaList;
	public static String PadCurrentPath = "", WiFiCurrentPath = "";
	/**
	 * Indexes curFileList including its directories and non-photo items; FlingView maps it into
	 * its filtered photo list.
	 */
	public static int MediaCurrentPosition = 0;							// Media ListView 點選中的index
	public static int MediaSource = 0;									// 記錄現在看的是Pad還是WiFi的media
	/**
	 * MediaSource is 0 before any source is chosen and after reset(). Both getters below treat
	 * every value except MediaSource_Pad, including 0 and MediaSource_Queue, as WiFi.
	 */
	public static final int MediaSource_Pad = 1, MediaSource_Wifi = 2, MediaSource_Queue = 3;
	
	public static int SaveMediaSource = 0;
	public static boolean isEditMode = false;							// 是否進入編輯狀態
	public static boolean isSelectMode = false;						// 是否進入多選狀態
	public static boolean isAddPlayListMode = false;					// 是否進入加入播放清單狀態
	/**
	 * Each of these three holds one of the SelectMode_* values; reset() sets all three to
	 * SelectMode_NONE.
	 */
	public static int PadSelectMode = 0;
	public static int WiFiSelectMode = 0;
	public static int selectMode = 0;
	public static final int SelectMode_NONE = 0, 						// 不動作
							SelectMode_ALL = 1, 						// 全選
							SelectMode_NULL = 2;						// 全不選
	/**
	 * Both checked lists are null until reset() runs, so getCheckedList can return null before
	 * then.
	 */
	public static ArrayList<MediaContent> PadCheckedList;				// 多選時已勾選的item 
	public static ArrayList<MediaContent> WiFiCheckedList;				// 多選時已勾選的item
	public static ArrayList<MediaContent> getCheckedList(){ return (MediaSource==MediaSource_Pad)?PadCheckedList:WiFiCheckedList; };
	/**
	 * A null path becomes "/", but the empty string set by reset() is returned as is. For example,
	 * with MediaSource 2 and WiFiCurrentPath null, the result is "/".
	 */
	public static String getCurrentPath(){ return (MediaSource==MediaSource_Pad)?((PadCurrentPath==null)?"/":PadCurrentPath):((WiFiCurrentPath==null)?"/":WiFiCurrentPath); };
	
	public static ArrayList<MediaContent> PlayList = new ArrayList<MediaContent>();
	/**
	 * Null until reset(); FlingView builds its photo list from this list.
	 */
	public static ArrayList<MediaContent> curFileList;	
	
	
	/** Photoview Settings **/
	public static final String SlideshowEffectFadeIn = "SlideshowEffectFadeIn";
	public static final String SlideshowEffectMoveLeft = "SlideshowEffectMoveLeft";
	public static final String SlideshowEffectMoveRight = "SlideshowEffectMoveRight";
	public static final String SlideshowEffectMoveUp = "SlideshowEffectMoveUp";
	public static final String SlideshowEffectMoveDown = "SlideshowEffectMoveDown";
	
	/**
	 * SliderShowDelay starts at 5000, inside the 3000 to 30000 bounds; nothing in this class keeps
	 * it within them.
	 */
	public static int SliderMinShowDelay = 3000;
	public static int SliderMaxShowDelay = 30000;
	public static int SliderShowDelay = 5000;
	
	public static int ImageRotate = 0;
	
	
	/** Resume MediaData **/
	public static String ResumeMediaPath = "";
	public static int ResumeMediaSeek = 0;
	
	public static int contentHeight;
	public static int contentWidth;

	public static LoadingDialog loadingDialog;

	/**
	 * Builds one "name:value" line per field. Lists and the adapter print through toString, and
	 * null fields print as "null". PlayList, the queues and isAddPlayListMode are not included.
	 */
	public static String getSetting(){
		String str = "";
		str += "PadCurrentPath:" + PadCurrentPath + "\n";
		str += "WiFiCurrentPath:" + WiFiCurrentPath + "\n";
		str += "MediaList:" + MediaList + "\n";
		str += "MediaCurrentPosition:" + MediaCurrentPosition + "\n";
		str += "MediaSource:" + MediaSource + "\n";
		str += "isEditMode:" + isEditMode + "\n";
		str += "isSelectMode:" + isSelectMode + "\n";
		str += "PadSelectMode:" + PadSelectMode + "\n";
		str += "WiFiSelectMode:" + WiFiSelectMode + "\n";
		str += "selectMode:" + selectMode + "\n";
		str += "PadCheckedList:" + PadCheckedList + "\n";
		str += "WiFiCheckedList:" + WiFiCheckedList + "\n";
		return str;
	}

	/**
	 * Assigns new empty lists rather than clearing the old ones, so code still holding an old
	 * checked list or curFileList keeps its old contents. The queues, PlayList, isAddPlayListMode
	 * and SaveMediaSource are left unchanged.
	 */
	public static void reset(){
		PadCurrentPath = "";
		WiFiCurrentPath = "";
		MediaList = null;
		MediaCurrentPosition = 0;
		MediaSource = 0;
		isEditMode = false;
		isSelectMode = false;
		PadSelectMode = SelectMode_NONE;
		WiFiSelectMode = SelectMode_NONE;
		selectMode = SelectMode_NONE;
		PadCheckedList = new ArrayList<MediaContent>();
		WiFiCheckedList = new ArrayList<MediaContent>();
		curFileList = new ArrayList<MediaContent>();
	}

	public static String Locale_Language = "en";
}
