/*
 * Runs the app's main screen. A tab bar switches between the local device file list, the remote
 * WiFi file list and a transfer queue, and menus are swapped by showing and hiding fragments that
 * onCreate adds once. button_Go handles every click by view id and drives most flows by setting
 * global flags in Env (MediaSource, isEditMode, isSelectMode, isAddPlayListMode) and then
 * reloading the visible list; onKeyUp unwinds those same states in a fixed order. Selected uploads
 * and downloads become QueueListItem entries in Env.QueueList, which one background worker drains
 * item by item into finished and failed lists, posting a toast for each. Connection state comes
 * from WifiDasConnectionManager: a timer started in onResume polls it every three seconds, and a
 * listener updates the status icon, checks firmware and falls back to the device tab on
 * disconnect.
 */
package com.wellarel.wifidas.pad;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ConfirmDialog;
import com.wellarel.dialog.ConnectionAlertDialog;
import com.wellarel.dialog.FirmwareVersionAlertDialog;
import com.wellarel.dialog.InputDialog;
import com.wellarel.dialog.NewFolderDialog;
import com.wellarel.dialog.RenameDialog;
import com.wellarel.factory.FileManagerFactory;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.quickaction.MenuQuickAction;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.FileUtil;
import com.wellarel.util.FragmentUtil;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.MsgUtil;
import com.wellarel.util.NetUtil;
import com.wellarel.util.QueueListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Main extends FragmentActivity {

    /**
     * Static, so one reference is shared by every Main instance; addPlayList shows it, and
     * showMainMenu and showPlayList hide it.
     */
    public static AddPlayListMenu addplaylistMenu;
    /**
     * Written by the transmissionFile worker for the item just handled and read back to build its
     * toast: the status is " Finish!" or " Fail!", and the type is 0 for download and 1 for
     * upload.
     */
    static String currentTransmissionStatus;
    static int currentTransmissionType;
    static String currentTransmissionFileName;
    static View v;
    PadList padList;
    QueueMenu queueMenu;
    MainMenu mainMenu;
    EditMenu editMenu;
    TargetMenu targetMenu;
    WiFiList wifiList;
    QueueList queueList;
    PlayList playList;
    /**
     * Created in onResume and cancelled and cleared in onPause, so polling only happens while the
     * activity is in the foreground.
     */
    private Timer checkConnectionTimer;
    /**
     * Only dismissed and cleared in onPause here, if set.
     */
    private ConnectionAlertDialog connectionAlertDialog;
    private ImageView connectionStatusView;
    /**
     * Mirrors the last value passed to setToFullScreen; switchFullscreenStatus and the back key
     * read it.
     */
    private boolean isFullscreen;
    private SettingsListFragment settingsList;
    /**
     * Bound to the main thread's looper because the activity is constructed there; background work
     * and connection callbacks post their UI updates through it.
     */
    public Handler uiHandler = new Handler();
    private MenuQuickAction menuQuickAction;
    /**
     * Set each time a firmware check finds an older version; onPause dismisses it but keeps the
     * reference.
     */
    private FirmwareVersionAlertDialog firmwareCheckAlert;
    Thread DownloadThread;
    Thread UploadThread;
    /**
     * Set to this in onCreate and also published as Env.context; the anonymous listeners use it
     * for dialogs and strings.
     */
    Context context;
    /**
     * Selection snapshot taken when the upload or download flow enters select mode, which
     * btn_Select later turns into queue items. The assignment in those flows shares the Env list
     * object rather than copying it.
     */
    static ArrayList<MediaContent> PadCheckedList = new ArrayList<MediaContent>();
    static ArrayList<MediaContent> WiFiCheckedList = new ArrayList<MediaContent>();

    public Preview preview;
    PromptedMessage promptedMessage;
    TabMenu tabMenu;

    private AboutFragment about;


    /**
     * Registered in onResume and removed in onPause and onDestroy. Each callback posts its work to
     * uiHandler, so view changes run on the main thread whichever thread the manager calls from.
     */
    private WifiDasConnectionManager.ConnectionListener connectionListener = new WifiDasConnectionManager.ConnectionListener() {
        @Override
        public void onLowBattery() {
            uiHandler.post(new Runnable() {
                public void run() {
                    try {
                        // The alert title is a format string filled with the app name; any failure
                        // while showing it is only logged.
                        MsgUtil.alert(context, context.getString(R.string.dialog_low_battery_title, context.getString(R.string.app_name)));
                    } catch (Exception e) {
                        WifiDasApp.printStackTrace(e);
                    }
                }
            });
        }

        @Override
        public void onConnected() {
            uiHandler.post(new Runnable() {
                public void run() {
                    connectionStatusView.setImageResource(R.drawable.connect);
                    // A device older than Env.WiFi_Now_FirmwareVersion is asked to be updated.
                    new Thread(new Runnable() {
                        public void run() {
                            // The firmware query runs on its own thread so the network call stays
                            // off the main thread; only the dialog is posted back.
                            final String version = NetUtil.getFirmwareVersion();
                            // Null, empty or blank versions are skipped. The rest are compared
                            // with String.compareTo after trimming, character by character: a
                            // reported "1.2" against a required "1.3" gives a negative result and
                            // the dialog is shown, while an equal string gives zero and nothing is
                            // shown.
                            if (version != null && !version.trim().isEmpty() && version.trim().compareTo(Env.WiFi_Now_FirmwareVersion) < 0) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        // Built on the main thread and kept in firmwareCheckAlert
                                        // so onPause can dismiss it; the dialog receives
                                        // Env.WiFi_Now_Show_FirmwareVersion, not the value
                                        // compared above.
                                        firmwareCheckAlert = new FirmwareVersionAlertDialog(context, Env.WiFi_Now_Show_FirmwareVersion);
                                        firmwareCheckAlert.show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
        }

        @Override
        public void onDisconnected() {
            uiHandler.post(new Runnable() {
                public void run() {
                    connectionStatusView.setImageResource(R.drawable.disconnect);

                    // The fallback only happens when WiFi is the source and its list is on screen;
                    // the two WiFi paths are then reset to "/" so a later reconnect starts from
                    // the top.
                    if (Env.MediaSource == Env.MediaSource_Wifi) {
                        if (wifiList.isShow()) {
                            // Going through button_Go swaps in the device list and menus, and it
                            // also counts as a device-tab tap for the debug toggle counter.
                            button_Go(findViewById(R.id.btn_device));
                            Env.UploadTarget = "/";
                            Env.WiFiCurrentPath = "/";
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives the single message sent after the startup doCheck in onCreate. It ignores the
     * message contents and, on the main thread, starts auto-connect if the check left the manager
     * disconnected.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!WifiDasConnectionManager.instance().isConnect()) {
                WifiDasConnectionManager.instance().autoConnectWiFi();
            }
        }
    };

    /**
     * Serializes Env.PlayList to an XML file in Env.DataDirectory, overwriting the previous one.
     * The root is DirList with one File element per entry, and each File holds one child per key
     * in MediaContent.Nodes, with the text from media.get(key): two entries and three keys give
     * two File elements with three children each. An empty play list still writes an empty
     * DirList. Any failure is logged and swallowed, so callers get no signal that nothing was
     * saved.
     */
    public static void savePlayList() {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.newDocument();

            Element _root = doc.createElement("DirList");

            doc.appendChild(_root);

            for (int i = 0; i < Env.PlayList.size(); i++) {

                MediaContent media = Env.PlayList.get(i);

                Element file = doc.createElement("File");

                for (int j = 0; j < MediaContent.Nodes.length; j++) {

                    String key = MediaContent.Nodes[j];

                    Node name = doc.createElement(key);

                    name.setTextContent(media.get(key));

                    file.appendChild(name);
                }

                _root.appendChild(file);
            }

            // Indented UTF-8 XML 1.0 output; these properties only shape the text, not the element
            // structure.
            Properties outFormat = new Properties();

            outFormat.setProperty(OutputKeys.INDENT, "yes");

            outFormat.setProperty(OutputKeys.MEDIA_TYPE, "xml");

            outFormat.setProperty(OutputKeys.VERSION, "1.0");

            outFormat.setProperty(OutputKeys.ENCODING, "utf-8");

            outFormat.setProperty(OutputKeys.METHOD, "xml");

            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperties(outFormat);

            DOMSource source = new DOMSource(doc);

            // Env.PLAYLIST_NAME is appended straight to the directory's absolute path with no
            // separator added, so the name itself must carry the leading separator.
            File outFile = new File(Env.DataDirectory.getAbsolutePath() + Env.PLAYLIST_NAME);

            StreamResult result = new StreamResult(outFile);

            transformer.transform(source, result);
        } catch (Exception e) {
            WifiDasApp.e(e.toString());
        }
    }

    /**
     * Enters add-to-playlist mode: the main menu gives way to addplaylistMenu, both Env checked
     * lists are dropped to null, and the current list is reloaded after isAddPlayListMode is set,
     * so it is rebuilt under the new mode.
     */
    public void addPlayList() {
        WifiDasApp.d("Add Play List");
        Env.PadCheckedList = null;
        Env.WiFiCheckedList = null;
        FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
        FragmentUtil.showFragment(addplaylistMenu, getSupportFragmentManager());
        Env.isAddPlayListMode = true;
        if (Env.MediaSource == Env.MediaSource_Pad) {
            padList.getFileDir(Env.PadCurrentPath);
        } else {
            wifiList.getXML(Env.WiFiCurrentPath);
        }
    }

    /**
     * Click handler for every button, dispatched on the view id. It is also called internally with
     * views looked up by id to replay a button's flow, for example btn_Back to restore the main
     * menu after a tab switch. The whole switch runs inside one try block: an exception in any
     * case is logged with the prefix "button_Go: " and the rest of that case is skipped without a
     * message to the user.
     */
    public void button_Go(View v) {

        try {
            int id = v.getId();
            switch (id) {
                case R.id.btn_device:
                    // tapping the device tab repeatedly in quick succession toggles debug mode
                    long now = new Date().getTime();
                    // The count restarts when more than debug_backdoor_timer milliseconds have
                    // passed since the previous tap. The time is stored after this check, so each
                    // tap is measured from the one before it, not from the first.
                    if (now - Env.debug_backdoor_lasttime > Env.debug_backdoor_timer) {
                        Env.debug_backdoor_click = 0;
                    }
                    Env.debug_backdoor_click++;

                    // The toggle fires when the count reaches one less than debug_backdoor_count:
                    // with a count of 5, the fourth quick tap flips Env.debug and resets the
                    // counter.
                    if (Env.debug_backdoor_click >= Env.debug_backdoor_count - 1) {
                        if (Env.debug == false) {
                            Env.debug = true;
                        } else {
                            Env.debug = false;
                        }
                        Env.debug_backdoor_click = 0;
                        MsgUtil.alertToast(context, "Debug Mode = " + Env.debug);
                    }
                    Env.debug_backdoor_lasttime = now;

                    // Tab switches are ignored while a transfer target is being chosen, and
                    // tapping the tab already active does nothing, so SaveMediaSource is only
                    // overwritten on a real change.
                    if (!Env.isSelectMode) {
                        if (Env.MediaSource != Env.MediaSource_Pad) {
                            Env.SaveMediaSource = Env.MediaSource;
                            Env.MediaSource = Env.MediaSource_Pad;
                            tabMenu.buttonDeviceClicked();
                            FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
                            FragmentUtil.hideFragment(queueList, getSupportFragmentManager());
                            // Timer.purge only drops cancelled tasks from the queue timer's task
                            // list; it does not stop active progress updates.
                            QueueList.updateProgressTimer.purge();
                            // A fragment may have been removed by another flow, so it is shown if
                            // still added and added again otherwise; the same pattern repeats for
                            // each menu below.
                            if (padList.isAdded()) {
                                FragmentUtil.showFragment(padList, getSupportFragmentManager());
                            } else {
                                FragmentUtil.addFragment(padList, getSupportFragmentManager());
                            }
                            WifiDasApp.d("Env.PadCurrentPath:" + Env.PadCurrentPath);
                            padList.getFileDir(Env.PadCurrentPath);
                            FragmentUtil.hideFragment(queueMenu, getSupportFragmentManager());
                            FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
                            if (mainMenu.isAdded()) {
                                FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
                            } else {
                                FragmentUtil.addFragment(mainMenu, getSupportFragmentManager());
                            }
                            // Replays the Back button, which runs showMainMenu: edit and
                            // add-playlist modes are cleared and Env.PadCurrentPath is loaded a
                            // second time.
                            button_Go(findViewById(R.id.btn_Back));
                            editMenu.setMediaSource(Env.MediaSource);
                        }
                    }
                    break;

                case R.id.btn_wifi:
                    if (!Env.isSelectMode) {
                        // While disconnected, tapping the WiFi tab only starts auto-connect; the
                        // tab switches on a later tap once the manager reports a connection.
                        if (!WifiDasConnectionManager.instance().isConnect()) {
                            WifiDasConnectionManager.instance().autoConnectWiFi();
                        } else {

                            if (Env.MediaSource != Env.MediaSource_Wifi) {

                                Env.SaveMediaSource = Env.MediaSource;
                                Env.MediaSource = Env.MediaSource_Wifi;
                                tabMenu.buttonWifiClicked();
                                FragmentUtil.hideFragment(padList, getSupportFragmentManager());
                                FragmentUtil.hideFragment(queueList, getSupportFragmentManager());
                                QueueList.updateProgressTimer.purge();
                                if (wifiList.isAdded()) {
                                    FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
                                } else {
                                    FragmentUtil.addFragment(wifiList, getSupportFragmentManager());
                                }
                                wifiList.getXML(Env.getCurrentPath());
                                FragmentUtil.hideFragment(queueMenu, getSupportFragmentManager());
                                FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
                                if (mainMenu.isAdded()) {
                                    FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
                                } else {
                                    FragmentUtil.addFragment(mainMenu, getSupportFragmentManager());
                                }
                                button_Go(findViewById(R.id.btn_Back));
                                editMenu.setMediaSource(Env.MediaSource);
                            }
                        }
                    }
                    break;

                case R.id.btn_tran:

                    WifiDasApp.d("Show Queue List");

                    // SaveMediaSource is only overwritten when coming from another tab. Repeated
                    // taps therefore keep the tab to return to instead of storing Queue.
                    if (Env.MediaSource != Env.MediaSource_Queue) {
                        Env.SaveMediaSource = Env.MediaSource;
                        Env.MediaSource = Env.MediaSource_Queue;
                        // Type 3 opens the in-progress view, the same one btn_Transmission
                        // selects; 1 and 2 open the finished and failed lists.
                        showQueueList(3);
                    }
                    // These hides run on every tap, even when the queue is already shown, so any
                    // tab, prompt or menu fragment left from select or edit mode is cleared.
                    FragmentUtil.hideFragment(tabMenu, getSupportFragmentManager());
                    FragmentUtil.hideFragment(promptedMessage, getSupportFragmentManager());
                    FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
                    FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
                    FragmentUtil.hideFragment(targetMenu, getSupportFragmentManager());
                    break;

                case R.id.btn_Home:
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        // Home goes to the device's fixed root path, or to the empty path for the
                        // WiFi list, which is the same empty path goToParentDir uses for the WiFi
                        // top level.
                        padList.getFileDir(Env.Pad_RootPath);
                    } else {
                        wifiList.getXML("");
                    }
                    break;

                case R.id.btn_Back:
                    showMainMenu();
                    break;

                // Leaves target selection and returns to edit mode on the source side: the list
                // matching MediaSource is shown again and reloaded at its stored path, and the
                // edit menu replaces the target menu. The selection lists are not cleared here.
                case R.id.btn_Cancel:
                    Env.isSelectMode = false;
                    Env.isEditMode = true;
                    FragmentUtil.hideFragment(promptedMessage, getSupportFragmentManager());
                    FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
                        FragmentUtil.showFragment(padList, getSupportFragmentManager());
                        padList.getFileDir(Env.PadCurrentPath);
                    } else {
                        FragmentUtil.hideFragment(padList, getSupportFragmentManager());
                        FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
                        wifiList.getXML(Env.WiFiCurrentPath);
                    }
                    FragmentUtil.hideFragment(targetMenu, getSupportFragmentManager());
                    if (editMenu.isAdded()) {
                        FragmentUtil.showFragment(editMenu, getSupportFragmentManager());
                    } else {
                        FragmentUtil.addFragment(editMenu, getSupportFragmentManager());
                    }
                    break;

                case R.id.btn_Up:
                    goToParentDir();
                    break;

                // Used while picking a transfer target, so the list that moves is the opposite of
                // MediaSource: uploading from the device browses the WiFi list, and downloading
                // from WiFi browses the device list. The WiFi parent is found the same way as in
                // goToParentDir.
                case R.id.btn_SelectUP:
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        if (!wifiList.inRoot() && !wifiList.inHome()) {
                            String path = Env.WiFiCurrentPath;
                            int index = path.lastIndexOf("/");
                            if (index > 0) {
                                wifiList.getXML(path.substring(1, index));
                            } else {
                                wifiList.getXML("");
                            }
                        }
                    } else if (Env.MediaSource == Env.MediaSource_Wifi) {
                        if (!padList.inRoot() && !padList.inHome()) {
                            padList.getFileDir(padList.pad_CurrentFile.getParent());
                        }
                    }
                    break;

                // The queue view tabs pass 3 for transferring, 1 for finished and 2 for failed,
                // matching the Status values the transfer worker writes.
                case R.id.btn_Transmission:
                    WifiDasApp.d("Click QueueList - Transmission");
                    showQueueList(3);
                    break;

                case R.id.btn_Finish:
                    WifiDasApp.d("Click QueueList - Finish");
                    showQueueList(1);
                    break;
                case R.id.btn_Fail:
                    WifiDasApp.d("Click QueueList - Fail");
                    showQueueList(2);
                    break;

                case R.id.btn_Edit:

                    // On a multi-partition WiFi device, editing is refused at the root, either ""
                    // or "/", and the return leaves button_Go before any fragment changes.
                    if (Env.MediaSource == Env.MediaSource_Wifi) {
                        if (WifiDasConnectionManager.instance().isMultiPartition()) {
                            if ("".equals(Env.WiFiCurrentPath) || "/".equals(Env.WiFiCurrentPath)) {
                                MsgUtil.alert(context, getString(R.string.upload_root_message));
                                return;
                            }
                        }
                    }
                    FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
                    if (editMenu.isAdded()) {
                        FragmentUtil.showFragment(editMenu, getSupportFragmentManager());
                    } else {
                        FragmentUtil.addFragment(editMenu, getSupportFragmentManager());
                    }
                    editMenu.setMediaSource(Env.MediaSource);
                    Env.isEditMode = true;
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        padList.getFileDir(Env.PadCurrentPath);
                    } else {
                        wifiList.getXML(Env.WiFiCurrentPath);
                    }

                    // Edit mode starts with nothing checked: both select modes go to
                    // SelectMode_NULL and both Env checked lists are emptied. This happens after
                    // the list reload above.
                    Env.PadSelectMode = Env.SelectMode_NULL;
                    Env.WiFiSelectMode = Env.SelectMode_NULL;
                    Env.PadCheckedList.clear();
                    Env.WiFiCheckedList.clear();
                    break;

                // Sets the select-all mode for the active source and reloads the same folder so
                // the list is rebuilt under SelectMode_ALL.
                case R.id.btn_SelectAll:
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        Env.PadSelectMode = Env.SelectMode_ALL;
                        padList.getFileDir(padList.pad_CurrentFile.getPath());
                    } else {
                        Env.WiFiSelectMode = Env.SelectMode_ALL;
                        wifiList.getXML(Env.WiFiCurrentPath);
                    }
                    break;

                case R.id.btn_Menu:
                    menuQuickAction.show(v);
                    break;
                case R.id.media_fullscreen:
                    WifiDasApp.d("Switch Full Screen.");
                    switchFullscreenStatus();
                    break;
                case R.id.btn_PlayListAdd:

                    WifiDasApp.d("Click AddPlayList - Add");
                    // At least one checked entry is needed; otherwise the shared no-selection
                    // message is shown and nothing is added.
                    if (Env.getCheckedList().size() < 1) {
                        MsgUtil.alert(context, getString(R.string.dialog_delete_no_select));
                        break;
                    }

                    // Entries are appended in checked order with no duplicate check, so adding a
                    // file already in the play list lists it twice. The whole list is then written
                    // by savePlayList before returning to the main menu.
                    for (int i = 0; i < Env.getCheckedList().size(); i++) {
                        MediaContent media = Env.getCheckedList().get(i);
                        Env.PlayList.add(media);
                    }
                    savePlayList();
                    showMainMenu();
                    MsgUtil.alertToast(context, getString(R.string.alert_added_to_playlist), true);
                    break;

                case R.id.btn_PlayListBack:
                    WifiDasApp.d("Click AddPlayList - Back");
                    showMainMenu();
                    break;


                // Confirms the chosen target and turns the snapshot taken by btn_Upload or
                // btn_Download into queue items, then opens the queue tab and starts the worker.
                // Every item starts with Progress 0 and Status 0.
                case R.id.btn_Select:
                    if (Env.MediaSource == Env.MediaSource_Pad) {
                        if (WifiDasConnectionManager.instance().isMultiPartition()) {
                            // On a multi-partition device, an upload to the WiFi root is refused
                            // before any item is queued.
                            if ("".equals(Env.UploadTarget) || "/".equals(Env.UploadTarget)) {
                                MsgUtil.alert(context, getString(R.string.upload_root_message));
                                return;
                            }
                        }
                        for (int i = 0; i < PadCheckedList.size(); i++) {
                            MediaContent item = PadCheckedList.get(i);
                            String sourcePath = item.Path;
                            String targetPath;

                            // An empty UploadTarget means the WiFi top level, so the target is the
                            // bare name. Otherwise the name is joined with "/": target "music" and
                            // name "a.mp3" give "music/a.mp3".
                            if ("".equals(Env.UploadTarget)) {
                                targetPath = item.Name;
                            } else {
                                targetPath = Env.UploadTarget + "/" + item.Name;
                            }

                            QueueListItem q = new QueueListItem();
                            // Type 1 marks an upload, which the worker sends through
                            // NetUtil.uploadFile.
                            q.Type = 1;
                            q.SourcePath = sourcePath;
                            q.TargetPath = targetPath;
                            q.Name = item.Name;
                            // Size is parsed from the listing text. A value that is not a number
                            // throws here, and the shared catch in button_Go ends the loop with
                            // earlier items already queued.
                            q.Size = Double.parseDouble(item.Size);
                            q.Progress = 0;
                            q.Status = 0;
                            Env.QueueList.add(q);
                        }
                    } else {
                        for (int i = 0; i < WiFiCheckedList.size(); i++) {
                            MediaContent item = WiFiCheckedList.get(i);
                            // The source is the entry's path with the first match of WiFi_RootPath
                            // removed and WiFi_PlayRoot put in front. replaceFirst treats
                            // WiFi_RootPath as a regular expression.
                            String sourcePath = Env.WiFi_PlayRoot + item.Path.replaceFirst(Env.WiFi_RootPath, "");
                            String targetPath = Env.DownloadTarget + "/" + item.Name;

                            QueueListItem q = new QueueListItem();
                            // Type 0 marks a download; the worker later compares the saved file's
                            // length with Size.
                            q.Type = 0;
                            q.SourcePath = sourcePath;
                            q.TargetPath = targetPath;
                            q.Name = item.Name;
                            q.Size = Double.parseDouble(item.Size);
                            q.Progress = 0;
                            q.Status = 0;
                            Env.QueueList.add(q);
                        }
                    }
                    // Both modes are cleared before the queue tab opens. btn_tran then records the
                    // current source in SaveMediaSource so Back from the queue can return to it.
                    Env.isEditMode = false;
                    Env.isSelectMode = false;
                    button_Go(findViewById(R.id.btn_tran));
                    // startTransmission does nothing if a worker is already running. That worker's
                    // loop reads Env.QueueList again after each item, so the items added now are
                    // picked up.
                    startTransmission();
                    WifiDasApp.d("startTransmission");

                    break;
                // Starts choosing an upload target. Without a connection it only triggers
                // auto-connect. Otherwise the device selection must be non-empty and contain no
                // folder (Dir equal to "1"); one folder anywhere in the checked list blocks the
                // whole upload with a message.
                case R.id.btn_Upload:

                    if (!WifiDasConnectionManager.instance().isConnect()) {
                        WifiDasConnectionManager.instance().autoConnectWiFi();
                    } else {

                        WifiDasApp.d("Selected local files to upload, count: " + Env.PadCheckedList.size());
                        // The select mode becomes SelectMode_NONE before validation, so it stays
                        // changed even when the checks below stop the flow.
                        Env.PadSelectMode = Env.SelectMode_NONE;
                        if (Env.PadCheckedList.size() <= 0) {
                            MsgUtil.alert(this, getString(R.string.download_no_select));
                            break;
                        }

                        boolean checkDir = false;
                        for (int i = 0; i < Env.getCheckedList().size(); i++) {
                            MediaContent t = Env.getCheckedList().get(i);
                            if ("1".equals(t.Dir)) {
                                checkDir = true;
                                break;
                            }
                        }
                        if (checkDir) {
                            MsgUtil.alert(context, getString(R.string.upload_dir_message));
                            break;
                        }

                        // From here the device list is hidden and the WiFi list becomes the target
                        // browser, with the prompt and target menu taking the place of the tabs
                        // and edit menu.
                        PadCheckedList = Env.PadCheckedList;
                        FragmentUtil.hideFragment(tabMenu, getSupportFragmentManager());
                        if (promptedMessage.isAdded()) {
                            FragmentUtil.showFragment(promptedMessage, getSupportFragmentManager());
                        } else {
                            FragmentUtil.addFragment(promptedMessage, getSupportFragmentManager());
                        }
                        promptedMessage.setMessage(R.string.upload_list_title);
                        FragmentUtil.hideFragment(padList, getSupportFragmentManager());
                        Env.isSelectMode = true;
                        Env.isEditMode = false;
                        if (wifiList.isAdded()) {
                            FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
                        } else {
                            FragmentUtil.addFragment(wifiList, getSupportFragmentManager());
                        }
                        // UploadTarget starts empty, the WiFi top level, so btn_Select uploads
                        // there unless the user navigates elsewhere first.
                        Env.UploadTarget = "";
                        wifiList.getXML(Env.UploadTarget);
                        FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
                        if (targetMenu.isAdded()) {
                            FragmentUtil.showFragment(targetMenu, getSupportFragmentManager());
                        } else {
                            FragmentUtil.addFragment(targetMenu, getSupportFragmentManager());
                        }
                    }
                    break;

                // Same flow as btn_Upload for remote files: it needs a non-empty WiFi selection
                // without folders, then shows the device list as the target browser. This branch
                // has no connection check.
                case R.id.btn_Download:

                    if (Env.WiFiCheckedList.size() <= 0) {
                        MsgUtil.alert(this, getString(R.string.download_no_select));
                        break;
                    }
                    WifiDasApp.d("Selected remote files to download, count: " + Env.WiFiCheckedList.size());
                    Env.WiFiSelectMode = Env.SelectMode_NONE;
                    boolean checkDir = false;
                    for (int i = 0; i < Env.getCheckedList().size(); i++) {
                        MediaContent t = Env.getCheckedList().get(i);
                        if ("1".equals(t.Dir)) {
                            checkDir = true;
                            break;
                        }
                    }
                    if (checkDir) {
                        MsgUtil.alert(context, getString(R.string.download_dir_message));
                        break;
                    }

                    WiFiCheckedList = Env.WiFiCheckedList;
                    FragmentUtil.hideFragment(tabMenu, getSupportFragmentManager());
                    FragmentUtil.showFragment(promptedMessage, getSupportFragmentManager());
                    promptedMessage.setMessage(R.string.download_list_title);
                    FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
                    Env.isSelectMode = true;
                    Env.isEditMode = false;
                    FragmentUtil.showFragment(padList, getSupportFragmentManager());
                    // Downloads start by targeting the device root; btn_Select joins
                    // DownloadTarget and the file name with "/".
                    Env.DownloadTarget = Env.Pad_RootPath;
                    padList.getFileDir(Env.DownloadTarget);
                    FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
                    if (targetMenu.isAdded()) {
                        FragmentUtil.showFragment(targetMenu, getSupportFragmentManager());
                    } else {
                        FragmentUtil.addFragment(targetMenu, getSupportFragmentManager());
                    }
                    break;

                case R.id.btn_Create:
                    NewFolderDialog createFolderDialog = new NewFolderDialog(this);
                    createFolderDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
                        @Override
                        public void onOkClick(DialogInterface dialog, String text) {
                            // A null, empty or blank name is refused with the permission-denied
                            // message before any call.
                            if (text == null || text.trim().equals("")) {
                                MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                                return;
                            }

                            try {
                                // The folder is created under the active source's current path
                                // through FileManagerFactory's manager. On success the list
                                // reloads, and the finally block returns to the main menu whether
                                // or not creation worked.
                                FileManagerFactory.getManager().create(Env.getCurrentPath(), text);
                                reloadFileList();
                            } catch (Exception e) {
                                WifiDasApp.printStackTrace("create folder fail.", e);
                                MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                            } finally {
                                showMainMenu();
                            }
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog, String text) {
                        }
                    });
                    createFolderDialog.show();
                    break;

                case R.id.btn_Delete:
                    if (Env.getCheckedList().size() == 0) {
                        MsgUtil.alert(context, getString(R.string.dialog_delete_no_select));
                        break;
                    }
                    // set when any checked file fails the permission check
                    Boolean cannotDelete = false;
                    // Every entry is checked, even after a failure; the flag only decides whether
                    // the confirm dialog is offered, so one entry that fails blocks the whole
                    // delete.
                    for (int i = 0; i < Env.getCheckedList().size(); i++) {
                        final MediaContent delFile = Env.getCheckedList().get(i);
                        try {
                            FileManagerFactory.getManager().check(Env.getCurrentPath(), delFile.Name);
                        } catch (Exception e) {
                            cannotDelete = true;
                        }
                    }

                    if (cannotDelete) {
                        MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                        break;
                    }

                    ConfirmDialog deleteConfirm = new ConfirmDialog(this, getString(R.string.dialog_delete_title), getString(R.string.dialog_delete_message));
                    deleteConfirm.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onOkClick(DialogInterface dialog) {
                            try {
                                // The checked list is read again when OK is tapped, so it reflects
                                // the selection at that moment. Deletes run in order, and an
                                // exception stops the loop with the earlier files already gone;
                                // the finally block still returns to the main menu.
                                for (int i = 0; i < Env.getCheckedList().size(); i++) {
                                    final MediaContent delFile = Env.getCheckedList().get(i);
                                    FileManagerFactory.getManager().delete(Env.getCurrentPath(), delFile.Name);
                                }
                                reloadFileList();
                            } catch (Exception e) {
                                WifiDasApp.printStackTrace("delete file fail.", e);
                                MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                            } finally {
                                showMainMenu();
                            }
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog) {
                        }
                    });
                    deleteConfirm.show();
                    break;

                // Exactly one checked entry is required; zero and more than one each get their own
                // message.
                case R.id.btn_Rename:
                    if (Env.getCheckedList().size() == 0) {
                        MsgUtil.alert(context, getString(R.string.dialog_rename_no_select));
                        break;
                    }
                    if (Env.getCheckedList().size() != 1) {
                        MsgUtil.alert(context, getString(R.string.dialog_rename_confirm_select_one_file));
                        break;
                    }
                    // Given the size check, the loop runs once and leaves oldFile as the single
                    // checked entry.
                    boolean cannotRename = false;
                    MediaContent oldFile = null;
                    for (int i = 0; i < Env.getCheckedList().size(); i++) {
                        oldFile = Env.getCheckedList().get(i);
                        try {
                            FileManagerFactory.getManager().check(Env.getCurrentPath(), oldFile.Name);
                        } catch (Exception e) {
                            MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                            cannotRename = true;
                        }
                    }

                    if (cannotRename) {
                        MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                        break;
                    }

                    // The old name is copied into a final local, so the dialog callback renames
                    // that entry even if the checked list changes while the dialog is open.
                    final String oldName = oldFile.Name;
                    RenameDialog renameDialog = new RenameDialog(this, oldFile.Name);
                    renameDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
                        @Override
                        public void onOkClick(DialogInterface dialog, String text) {
                            try {
                                // The text is passed to the manager as typed; any exception is
                                // reported with the permission-denied message, and the main menu
                                // is restored either way.
                                FileManagerFactory.getManager().rename(Env.getCurrentPath(), oldName, text);
                                reloadFileList();
                            } catch (Exception e) {
                                WifiDasApp.printStackTrace("rename file fail.", e);
                                MsgUtil.alert(context, getString(R.string.alert_permission_denied));
                            } finally {
                                showMainMenu();
                            }
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog, String text) {
                        }
                    });
                    renameDialog.show();
                    break;

                case R.id.List_Del:
                    WifiDasApp.d("PlayList Delete");
                    break;
            }
        } catch (Exception e) {
            WifiDasApp.e("button_Go: " + e);
        }
    }

    /**
     * Moves the active list one folder up and does nothing at the device root or home, or at the
     * WiFi root. The device parent comes from java.io.File. The WiFi parent is cut at the last "/"
     * and its first character is dropped, so the path is taken to start with a slash:
     * "/music/rock" gives index 6 and "music", while "/music" gives index 0 and the empty
     * top-level path.
     */
    private void goToParentDir() {
        if (Env.MediaSource == Env.MediaSource_Pad) {
            if (!padList.inRoot() && !padList.inHome()) {
                File file = new File(Env.PadCurrentPath);
                padList.getFileDir(file.getParent());
            }
        } else if (Env.MediaSource == Env.MediaSource_Wifi) {
            if (!wifiList.inRoot()) {
                String path = Env.WiFiCurrentPath;
                int index = path.lastIndexOf("/");
                if (index > 0) {
                    wifiList.getXML(path.substring(1, index));
                } else {
                    wifiList.getXML("");
                }
            }
        }
    }

    /**
     * On a phone, the list column with its header and the content pane take the screen in turn;
     * this brings back the list side and hides the content. Tablets are left unchanged.
     */
    public void hideContentForPhone() {
        if (CompatibilityUtil.isPhone()) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            findViewById(R.id.top).setVisibility(View.VISIBLE);
            findViewById(R.id.content).setVisibility(View.GONE);
        }
    }

    /**
     * True only on a phone whose left column is gone, whose content pane is visible and whose
     * content fragment is a MultiMediaPlayer or PhotoFling, that is, while media fills the screen.
     */
    private boolean inMultiMediaPlayerLayout() {
        if (CompatibilityUtil.isPhone()) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.left);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content);
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (linearLayout.getVisibility() != View.GONE) {
                return false;
            }
            if (frameLayout.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (!(currentFragment instanceof MultiMediaPlayer) && !(currentFragment instanceof PhotoFling)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isFullScreen() {
        return isFullscreen;
    }

    /**
     * On a phone, orientation is pinned to portrait on every configuration change unless media is
     * showing, so only the player and photo views follow rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WifiDasApp.v("Main Activity Configuration Changed.");
        if (CompatibilityUtil.isPhone()) {
            if (!inMultiMediaPlayerLayout()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the whole screen once: it records screen metrics and language in Env, wires the
     * quick-action menu, creates every fragment, resets the three transfer queues, starts the
     * first connection check, and then asks for storage permission if needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WifiDasApp.v("Main Activity Create.");
        super.onCreate(savedInstanceState);
        context = this;
        Env.context = context;
        // Build.VERSION.SDK is the API level as a string and is parsed here. The thread policy
        // logs disk and network access on the main thread; the VM policy kills the process when a
        // leaked SQLite or closable object is detected.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                    .penaltyLog().penaltyDeath().build());
        }

        // screen diagonal in inches
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double displayWidth = metrics.widthPixels;
        double displayHeight = metrics.heightPixels;
        double density_dpi_x = metrics.xdpi;
        double density_dpi_y = metrics.ydpi;
        // Pixels divided by dots per inch give inches on each axis, and the diagonal follows by
        // Pythagoras: 1080 by 1920 pixels at 480 dpi give 2.25 and 4 inches, so about 4.59 inches.
        double screenSize = Math.sqrt(Math.pow(displayWidth / density_dpi_x, 2) + Math.pow(displayHeight / density_dpi_y, 2));
        Env.ScreenSize = screenSize;
        Env.deviceScreenWidth = metrics.widthPixels;
        Env.deviceScreenHeight = metrics.heightPixels;

        WifiDasApp.v("Screen Size: " + displayWidth + " x " + displayHeight);
        WifiDasApp.v("Screen Size: " + Env.ScreenSize + " in");

        // Either layout must supply the ids looked up below, such as left, top, content and each
        // fragment container.
        if (CompatibilityUtil.isTablet()) {
            setContentView(R.layout.main);
        } else {
            setContentView(R.layout.main_phone);
        }

        Configuration conf = getResources().getConfiguration();

        WifiDasApp.d("conf.locale: " + conf.locale);
        // Locales are matched by language and country together, so zh_TW gives "tw" while fr_CA
        // matches no entry and falls back to "en". Spanish is matched by its string form "es_ES"
        // because Locale has no constant for it.
        if (conf.locale.equals(Locale.TRADITIONAL_CHINESE)) {
            Env.Locale_Language = "tw";
        } else if (conf.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            Env.Locale_Language = "cn";
        } else if (conf.locale.equals(Locale.FRANCE)) {
            Env.Locale_Language = "fr";
        } else if (conf.locale.equals(Locale.GERMANY)) {
            Env.Locale_Language = "de";
        } else if (conf.locale.toString().equals("es_ES")) {
            Env.Locale_Language = "es";
        } else if (conf.locale.equals(Locale.KOREA)) {
            Env.Locale_Language = "kr";
        } else if (conf.locale.equals(Locale.JAPAN)) {
            Env.Locale_Language = "jp";
        } else {
            Env.Locale_Language = "en";
        }
        WifiDasApp.d("Env.Locale_Language: " + Env.Locale_Language);

        menuQuickAction = new MenuQuickAction(this);

        menuQuickAction.setListener(new MenuQuickAction.MenuQuickActionListener() {

            @Override
            public void onTransClick() {

                button_Go(findViewById(R.id.btn_tran));

            }

            // Settings take over the list column: the settings list is shown, the content pane
            // goes back to preview, and the tabs, lists and menus are hidden. onKeyUp restores
            // them while settingsList is showing.
            @Override
            public void onSettingsClick() {
                FragmentUtil.showFragment(settingsList, getSupportFragmentManager());
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                FragmentUtil.hideFragment(tabMenu, getSupportFragmentManager());
                FragmentUtil.hideFragment(padList, getSupportFragmentManager());
                FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
                FragmentUtil.hideFragment(queueList, getSupportFragmentManager());
                FragmentUtil.hideFragment(queueMenu, getSupportFragmentManager());
                FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
            }

            @Override
            public void onAboutClick() {

                // A new AboutFragment replaces the content each time. On a phone the content pane
                // is then brought forward, and the back key's branch for a hidden left column puts
                // preview back.
                about = new AboutFragment(findViewById(R.id.content));

                FragmentUtil.replaceFragment(about, getSupportFragmentManager());

                if (CompatibilityUtil.isPhone()) {
                    findViewById(R.id.left).setVisibility(View.GONE);
                    findViewById(R.id.top).setVisibility(View.GONE);
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onExitClick() {
                // Cached files are removed before the activity finishes and the process is killed,
                // so the cleanup happens before anything is torn down.
                FileUtil.deleteCacheFiles();
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());

                System.exit(0);
            }

            @Override
            public void onPlaylistClick() {
                showPlayList();
            }

            @Override
            public void onAddPlaylistClick() {
                addPlayList();
            }

        });

        // Every fragment is created and added once here, and only shown or hidden later. The start
        // screen is the device list with the main menu, so MediaSource starts at Pad.
        tabMenu = new TabMenu(findViewById(R.id.tab_menu));
        FragmentUtil.addFragment(tabMenu, getSupportFragmentManager());
        FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());

        padList = new PadList(findViewById(R.id.pad_filelist));
        Env.MediaSource = Env.MediaSource_Pad;
        FragmentUtil.addFragment(padList, getSupportFragmentManager());
        FragmentUtil.showFragment(padList, getSupportFragmentManager());

        wifiList = new WiFiList(findViewById(R.id.wifi_filelist));
        FragmentUtil.addFragment(wifiList, getSupportFragmentManager());
        FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());

        queueList = new QueueList(findViewById(R.id.queuelist));
        FragmentUtil.addFragment(queueList, getSupportFragmentManager());
        FragmentUtil.hideFragment(queueList, getSupportFragmentManager());

        playList = new PlayList(findViewById(R.id.music_playlist));
        FragmentUtil.addFragment(playList, getSupportFragmentManager());
        FragmentUtil.hideFragment(playList, getSupportFragmentManager());

        settingsList = new SettingsListFragment(findViewById(R.id.settinglist));
        FragmentUtil.addFragment(settingsList, getSupportFragmentManager());
        FragmentUtil.hideFragment(settingsList, getSupportFragmentManager());

        queueMenu = new QueueMenu(findViewById(R.id.queue_menu));
        FragmentUtil.addFragment(queueMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(queueMenu, getSupportFragmentManager());

        mainMenu = new MainMenu(findViewById(R.id.main_menu));
        FragmentUtil.addFragment(mainMenu, getSupportFragmentManager());
        FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());

        editMenu = new EditMenu(findViewById(R.id.edit_menu));
        FragmentUtil.addFragment(editMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());

        targetMenu = new TargetMenu(findViewById(R.id.target_menu));
        FragmentUtil.addFragment(targetMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(targetMenu, getSupportFragmentManager());

        addplaylistMenu = new AddPlayListMenu(findViewById(R.id.addplaylist_menu));
        FragmentUtil.addFragment(addplaylistMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(addplaylistMenu, getSupportFragmentManager());

        promptedMessage = new PromptedMessage(findViewById(R.id.prompted_message));
        FragmentUtil.addFragment(promptedMessage, getSupportFragmentManager());
        FragmentUtil.hideFragment(promptedMessage, getSupportFragmentManager());

        // Preview fills the content pane; on a phone it starts hidden because the list column is
        // shown first.
        preview = new Preview(findViewById(R.id.content));
        FragmentUtil.addFragment(preview, getSupportFragmentManager());
        if (CompatibilityUtil.isPhone()) {
            FragmentUtil.hideFragment(preview, getSupportFragmentManager());
        }

        // The waiting, finished and failed queues are replaced with empty lists on every create,
        // which drops any items left from an earlier instance.
        Env.QueueList = new ArrayList<QueueListItem>();
        Env.QueueList_Finish = new ArrayList<QueueListItem>();
        Env.QueueList_Fail = new ArrayList<QueueListItem>();

        connectionStatusView = (ImageView) findViewById(R.id.connection_status);
        // Tapping the status icon opens the system WiFi settings, or the wireless settings where
        // CompatibilityUtil calls for them; NEW_TASK starts the settings screen in its own task.
        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (CompatibilityUtil.isKindleFire()) {
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The first connection check runs off the main thread; the message sent afterwards lets
        // mHandler decide on the main thread whether to auto-connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiDasConnectionManager.instance().doCheck();
                mHandler.obtainMessage(1, null).sendToTarget();
            }
        }).start();

        // Storage access is requested when either permission is missing; request code 100 is
        // matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        }
    }

    /**
     * Unless both permissions are granted, a message is shown and the activity closes; an empty
     * result from a cancelled request counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this,getString(R.string.alert_permission_denied),Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
        }
    }
    /**
     * Removes the connection listener as onPause does, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        WifiDasApp.d("main onDestroy");
        WifiDasConnectionManager.instance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    /**
     * Back is handled as a chain where the first match wins: leave fullscreen, close a settings
     * page on a phone, leave the settings list, bring back the list column after full-screen
     * content, cancel select mode, leave edit or add-playlist mode, close the play list, go up a
     * folder, leave the queue, and finally send the app to the home screen. Menu toggles the
     * quick-action popup. Every Back branch returns true, so only other keys reach the superclass
     * call.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.left);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WifiDasApp.d("---- Key Back Click ----");
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
            boolean smartPhone = CompatibilityUtil.isPhone();

            if (isFullScreen()) {
                switchFullscreenStatus();
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsSlideshowFragment) {
                // Each phone settings page returns to the list column with preview back in the
                // content pane.
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsWifiNetworksFragment) {
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsStatusFragment) {
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsSystemFragment) {
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsNetworkFragment) {
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (smartPhone && currentFragment instanceof SettingsSecurityFragment) {
                hideContentForPhone();
                FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                return true;
            } else if (settingsList.isShow()) {

                // Leaving settings returns to the WiFi list only while connected with WiFi as the
                // source; otherwise the device list is shown and MediaSource becomes Pad.
                if (WifiDasConnectionManager.instance().isConnect()) {

                    if (Env.MediaSource == Env.MediaSource_Wifi) {

                        FragmentUtil.replaceFragment(preview, getSupportFragmentManager());

                        FragmentUtil.hideFragment(settingsList, getSupportFragmentManager());

                        FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                        FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
                        FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());

                        Env.MediaSource = Env.MediaSource_Wifi;

                        tabMenu.buttonWifiClicked();

                    } else {
                        FragmentUtil.replaceFragment(preview, getSupportFragmentManager());

                        FragmentUtil.hideFragment(settingsList, getSupportFragmentManager());

                        FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                        FragmentUtil.showFragment(padList, getSupportFragmentManager());
                        FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
                        Env.MediaSource = Env.MediaSource_Pad;

                        tabMenu.buttonDeviceClicked();
                    }
                } else {
                    FragmentUtil.replaceFragment(preview, getSupportFragmentManager());

                    FragmentUtil.hideFragment(settingsList, getSupportFragmentManager());

                    FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                    FragmentUtil.showFragment(padList, getSupportFragmentManager());
                    FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
                    Env.MediaSource = Env.MediaSource_Pad;

                    tabMenu.buttonDeviceClicked();
                }

                return true;

            } else if (linearLayout.getVisibility() == View.GONE) {
                // A hidden left column means content fills a phone screen. Back restores the
                // column and header, puts preview back for the player, about and settings
                // fragments, clears fullscreen and locks the default orientation again; the
                // player's image view is cleared before it is replaced.
                linearLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.top).setVisibility(View.VISIBLE);
                findViewById(R.id.content).setVisibility(View.GONE);
                if (currentFragment instanceof MultiMediaPlayer) {
                    MultiMediaPlayer mmp = (MultiMediaPlayer) currentFragment;
                    mmp.clearMediaImageView();
                    FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                } else if (currentFragment instanceof AboutFragment) {
                    FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                } else if (currentFragment instanceof SettingsListFragment) {
                    FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
                }
                setToFullScreen(false);
                if (CompatibilityUtil.isPhone()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (CompatibilityUtil.isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                return true;
            } else if (Env.isSelectMode) {
                // Select mode is left through the Cancel button's flow, which returns to the
                // source list in edit mode.
                button_Go(findViewById(R.id.btn_Cancel));
                return true;
            } else if (Env.isEditMode || Env.isAddPlayListMode) {
                showMainMenu();
                return true;
            } else if (!playList.isHidden()) {
                // Closing the play list returns to whichever source was active. On the device side
                // it replays the device tab, whose switch only runs if MediaSource is not already
                // Pad.
                if (Env.MediaSource == Env.MediaSource_Wifi) {

                    FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
                    Env.MediaSource = Env.MediaSource_Wifi;
                } else {

                    button_Go(findViewById(R.id.btn_device));
                    FragmentUtil.showFragment(padList, getSupportFragmentManager());
                    Env.MediaSource = Env.MediaSource_Pad;

                    tabMenu.buttonDeviceClicked();
                }
                FragmentUtil.hideFragment(playList, getSupportFragmentManager());
                FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
                FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                return true;
            } else if (Env.MediaSource == Env.MediaSource_Pad && !padList.inRoot() && !padList.inHome()) {
                // On the device side, Back moves up until the root or home folder; on the WiFi
                // side it moves up until the root.
                goToParentDir();
                return true;
            } else if (Env.MediaSource == Env.MediaSource_Wifi && !wifiList.inRoot()) {
                WifiDasApp.d("Go Back to Parent Folder.");
                goToParentDir();
                return true;
            } else if (queueList.isShow()) {
                // From the queue, Back returns to the tab saved in SaveMediaSource, but goes back
                // to WiFi only while still connected and to the device tab otherwise. button_Go
                // runs the tab switch, and the lines after it set the same state again.
                if (WifiDasConnectionManager.instance().isConnect()) {

                    if (Env.SaveMediaSource == Env.MediaSource_Wifi) {

                        button_Go(findViewById(R.id.btn_wifi));

                        FragmentUtil.showFragment(wifiList, getSupportFragmentManager());

                        Env.MediaSource = Env.MediaSource_Wifi;
                        tabMenu.buttonWifiClicked();
                    } else {

                        button_Go(findViewById(R.id.btn_device));
                        FragmentUtil.showFragment(padList, getSupportFragmentManager());

                        Env.MediaSource = Env.MediaSource_Pad;
                        tabMenu.buttonDeviceClicked();
                    }
                } else {

                    button_Go(findViewById(R.id.btn_device));

                    FragmentUtil.showFragment(padList, getSupportFragmentManager());

                    Env.MediaSource = Env.MediaSource_Pad;
                    tabMenu.buttonDeviceClicked();
                }
                FragmentUtil.hideFragment(queueList, getSupportFragmentManager());
                FragmentUtil.hideFragment(queueMenu, getSupportFragmentManager());
                FragmentUtil.showFragment(tabMenu, getSupportFragmentManager());
                FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());

                return true;
            } else {
                // With nothing left to unwind, Back brings the home screen to the front instead of
                // finishing, so the activity is not destroyed.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            WifiDasApp.d("---- Menu Back Click ----");
            // Menu only toggles the quick-action popup while the main menu is showing and the left
            // column is visible, anchored on the main menu's button.
            if (mainMenu.isShow()) {
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    menuQuickAction.switchDisplay(mainMenu.getMenuButton());
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops polling and listening while in the background: the timer is cancelled and dropped so
     * onResume can make a new one, the listener is removed, the manager's notify state is reset,
     * and any open dialogs are dismissed.
     */
    @Override
    protected void onPause() {
        WifiDasApp.d("main onPause");
        super.onPause();
        if (this.checkConnectionTimer != null) {
            WifiDasApp.d("Main -> onPause -> checkConnectionTimer.cancel()");
            this.checkConnectionTimer.cancel();
            this.checkConnectionTimer = null;
        }
        WifiDasConnectionManager.instance().removeConnectionListener(connectionListener);
        WifiDasConnectionManager.instance().resetNotify();
        if (this.connectionAlertDialog != null) {
            this.connectionAlertDialog.dismiss();
            this.connectionAlertDialog = null;
        }
        if (this.firmwareCheckAlert != null) {
            this.firmwareCheckAlert.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        WifiDasApp.v("Main Activity Restart.");
        super.onRestart();
    }

    /**
     * Registers the listener before the timer starts, so callbacks from the first check reach it.
     * Orientation is locked per device type, and the timer runs doCheck at once and then every
     * 3000 ms on the timer's own thread.
     */
    @Override
    public void onResume() {
        WifiDasApp.v("Main Activity Resume.");
        super.onResume();
        WifiDasConnectionManager.instance().addConnectionListener(connectionListener);
        Env.isSetDatetime = false;

        if (CompatibilityUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        WifiDasApp.d("Main : onResume --> Start doCheck()");
        this.checkConnectionTimer = new Timer();
        this.checkConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                WifiDasConnectionManager.instance().doCheck();
            }
        }, new Date(System.currentTimeMillis()), 3000L);
    }

    @Override
    protected void onStart() {
        WifiDasApp.v("Main Activity Start.");
        super.onStart();
    }

    /**
     * After a create, delete or rename, shows the list for the current source, hides the other
     * one, and reloads at that source's stored path.
     */
    private void reloadFileList() {
        if (Env.MediaSource == Env.MediaSource_Pad) {
            FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
            FragmentUtil.showFragment(padList, getSupportFragmentManager());
            padList.getFileDir(Env.PadCurrentPath);
        } else {
            FragmentUtil.hideFragment(padList, getSupportFragmentManager());
            FragmentUtil.showFragment(wifiList, getSupportFragmentManager());
            wifiList.getXML(Env.WiFiCurrentPath);
        }
    }

    /**
     * Stores the flag and applies it to the window. Entering fullscreen lets the sensor choose
     * orientation, and on a tablet the header and left column are hidden and the body loses its
     * background and padding. Leaving fullscreen restores the window flags: a phone picks
     * landscape for video, sensor for other media and portrait otherwise, and a tablet returns to
     * landscape with its column, background and padding. In both cases a MultiMediaPlayer in the
     * content pane is told the new state.
     */
    public void setToFullScreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        if (isFullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (CompatibilityUtil.isTablet()) {
                findViewById(R.id.top).setVisibility(View.GONE);
                findViewById(R.id.left).setVisibility(View.GONE);

                LinearLayout body = (LinearLayout) findViewById(R.id.body);
                body.setBackgroundDrawable(null);
                body.setPadding(0, 0, 0, 0);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (CompatibilityUtil.isPhone()) {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (currentFragment instanceof MultiMediaPlayer) {
                    MultiMediaPlayer mmp = (MultiMediaPlayer) currentFragment;
                    if (mmp.getCurrentMediaType() == MediaUtil.mediaType_Video) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            } else {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                findViewById(R.id.top).setVisibility(View.VISIBLE);
                findViewById(R.id.left).setVisibility(View.VISIBLE);

                LinearLayout body = (LinearLayout) findViewById(R.id.body);
                body.setBackgroundResource(R.drawable.background);
                // Padding is in pixels: 25 at the top, 15 on the right and 0 elsewhere, put back
                // after fullscreen cleared it.
                body.setPadding(0, 25, 15, 0);
            }
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (currentFragment instanceof MultiMediaPlayer) {
            ((MultiMediaPlayer) currentFragment).setFullScreenLayout(isFullscreen);
        }
    }

    /**
     * Reverse of hideContentForPhone: on a phone, the content pane takes the screen.
     */
    public void showContentForPhone() {
        if (CompatibilityUtil.isPhone()) {
            findViewById(R.id.left).setVisibility(View.GONE);
            findViewById(R.id.top).setVisibility(View.GONE);
            findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared exit from edit and add-playlist modes: both menus are hidden, the main menu is shown,
     * both mode flags are cleared, and the active list is reloaded so it is rebuilt without them.
     * Select mode is left unchanged.
     */
    private void showMainMenu() {

        FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(addplaylistMenu, getSupportFragmentManager());

        if (mainMenu.isAdded()) {
            FragmentUtil.showFragment(mainMenu, getSupportFragmentManager());
        } else {
            FragmentUtil.addFragment(mainMenu, getSupportFragmentManager());
        }
        Env.isEditMode = false;
        Env.isAddPlayListMode = false;
        if (Env.MediaSource == Env.MediaSource_Pad) {
            padList.getFileDir(Env.PadCurrentPath);
        } else {
            wifiList.getXML(Env.WiFiCurrentPath);
        }
    }

    /**
     * Reloads the play list data before showing it, then puts preview in the content pane and
     * hides the tabs, both file lists and every menu; Back in onKeyUp reverses this.
     */
    public void showPlayList() {
        WifiDasApp.d("Show Play List");
        playList.initPlayList();
        FragmentUtil.showFragment(playList, getSupportFragmentManager());
        FragmentUtil.replaceFragment(preview, getSupportFragmentManager());
        FragmentUtil.hideFragment(tabMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(padList, getSupportFragmentManager());
        FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
        FragmentUtil.hideFragment(promptedMessage, getSupportFragmentManager());
        FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(targetMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(addplaylistMenu, getSupportFragmentManager());
    }

    /**
     * Shows the queue list and queue menu in place of the file lists and the main or edit menu,
     * then selects the view for type: 3 for in progress, 1 for finished, 2 for failed.
     */
    private void showQueueList(int type) {
        tabMenu.buttonTranClicked();
        FragmentUtil.hideFragment(padList, getSupportFragmentManager());
        FragmentUtil.hideFragment(wifiList, getSupportFragmentManager());
        if (queueList.isAdded()) {
            FragmentUtil.showFragment(queueList, getSupportFragmentManager());
        } else {
            FragmentUtil.addFragment(queueList, getSupportFragmentManager());
        }
        FragmentUtil.hideFragment(mainMenu, getSupportFragmentManager());
        FragmentUtil.hideFragment(editMenu, getSupportFragmentManager());
        if (queueMenu.isAdded()) {
            FragmentUtil.showFragment(queueMenu, getSupportFragmentManager());
        } else {
            FragmentUtil.addFragment(queueMenu, getSupportFragmentManager());
        }
        queueList.showDownloadQueue(type);
    }

    /**
     * At most one worker runs: a new thread is made only while Env.transmissionThread is null, and
     * the worker clears it once the queue is empty. Its priority is lowered just after start.
     */
    public void startTransmission() {
        if (Env.transmissionThread == null) {
            Env.transmissionThread = new Thread(new transmissionFile());
            Env.transmissionThread.start();
            Env.transmissionThread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    public void switchFullscreenStatus() {
        if (!isFullscreen) {
            setToFullScreen(true);
        } else {
            setToFullScreen(false);
        }
    }

    /**
     * Drains Env.QueueList from the front on the worker thread, one item at a time. Each item is
     * marked Status 3 while it moves, then removed and appended to QueueList_Finish with Status 1
     * or to QueueList_Fail with Status 2, and a toast naming the file, direction and result is
     * posted to the main thread. Failed items are not retried.
     */
    public class transmissionFile implements Runnable {
        @Override
        public void run() {
            while (Env.QueueList.size() > 0) {

                // a cancel that no copy loop saw is not carried over to this item
                NetUtil.stopTransmission = false;
                // The item is read but stays in the list while it transfers, so the queue view
                // still shows it at the front.
                QueueListItem t = Env.QueueList.get(0);
                currentTransmissionFileName = t.Name;
                currentTransmissionType = t.Type;
                t.Status = 3;
                if (t.Type == 0) {
                    // A download only counts as finished when NetUtil reports success and the
                    // saved file's length equals Size: a Size of 2048.0 and a 2048-byte file pass,
                    // while a shorter file goes to the failed list.
                    if (NetUtil.downloadFile(t) && t.Size == new File(t.TargetPath).length()) {
                        Env.QueueList.remove(t);
                        t.Status = 1;
                        Env.QueueList_Finish.add(t);
                    } else {
                        Env.QueueList.remove(t);
                        t.Status = 2;
                        Env.QueueList_Fail.add(t);
                    }
                } else {
                    if (NetUtil.uploadFile(t)) {
                        Env.QueueList.remove(t);
                        t.Status = 1;
                        Env.QueueList_Finish.add(t);
                    } else {
                        Env.QueueList.remove(t);
                        t.Status = 2;
                        Env.QueueList_Fail.add(t);
                    }
                }

                if (t.Status == 1) {
                    currentTransmissionStatus = " Finish!";
                } else {
                    currentTransmissionStatus = " Fail!";
                }
                // The toast reads name, direction and result, for example "a.mp3 Upload Finish!",
                // because the status string carries its own leading space.
                String msgTemp;
                if (currentTransmissionType == 0) {
                    msgTemp = currentTransmissionFileName + " Download";
                } else {
                    msgTemp = currentTransmissionFileName + " Upload";
                }
                msgTemp += currentTransmissionStatus;
                final String msgTemp2 = msgTemp;

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getBaseContext(), msgTemp2, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            // Cleared after the loop finds the queue empty, which lets the next startTransmission
            // create a new worker.
            Env.transmissionThread = null;
        }
    }
}
