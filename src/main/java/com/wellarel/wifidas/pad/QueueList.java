/*
 * Shows one of three shared transfer lists from Env in a ListView: finished (type 1), failed (type
 * 2) or the transmission queue (any other value, 3 in practice). showDownloadQueue picks the list
 * and title, binds a new adapter and schedules a timer task; for type 3 the task's handler message
 * calls showDownloadQueue again, so the queue view keeps repainting while visible. A long press
 * stores the pressed item in QueueListItemTemp and opens a dialog whose choices remove that item
 * or clear the whole list, then redraw. onPause cancels the timer and onResume creates a new one,
 * since a cancelled java.util.Timer accepts no more tasks.
 */
package com.wellarel.wifidas.pad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.NetUtil;
import com.wellarel.util.QueueListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QueueList extends WifiDasFragment {

	/**
	 * Static, so it is shared by every instance; showDownloadQueue schedules on it, so a live
	 * timer from onCreateView or onResume must exist before any call.
	 */
	static Timer updateProgressTimer;
	static final int UpdateProgressTimer = 50002;
	ArrayList<QueueListItem> QueueList_ArrayList;
	/**
	 * Item picked by the last long press; cancelFile removes exactly this object from the current
	 * list.
	 */
	QueueListItem QueueListItemTemp;
	ListView queueListContent;
	/**
	 * Static and kept across instances: 1 selects the finished list, 2 the failed list, anything
	 * else the transmission queue. Written by showDownloadQueue and read by the cancel methods,
	 * the dialog and the timer task.
	 */
	static int queueListType;
	String[] listItems;
	View view;
	private TextView queueListTitle;

	public QueueList() {
		super();
	}

	public QueueList(View view) {
		super(view);
	}

	/**
	 * Empties whichever list queueListType selects; for the transmission queue it also raises
	 * NetUtil.stopTransmission before clearing, then redraws the same list type.
	 */
	void cancelAllFile() {
		if (queueListType == 1) {
			Env.QueueList_Finish.clear();

		} else if (queueListType == 2) {
			Env.QueueList_Fail.clear();

		} else {
			NetUtil.stopTransmission = true;
			Env.QueueList.clear();
		}
		showDownloadQueue(queueListType);

	}

	void cancelFile() {
		if (queueListType == 1) {
			Env.QueueList_Finish.remove(QueueListItemTemp);
		} else if (queueListType == 2) {
			Env.QueueList_Fail.remove(QueueListItemTemp);
		} else {
			// Only an item whose Status is 3 raises the stop flag; other queued items are just
			// taken off the list.
			if (QueueListItemTemp.Status == 3) {
				NetUtil.stopTransmission = true;
			}
			Env.QueueList.remove(QueueListItemTemp);
		}
		showDownloadQueue(queueListType);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WifiDasApp.d("PadList Create View");
		view = inflater.inflate(R.layout.queuelist, container, false);
		updateProgressTimer = new Timer();

		return view;
	}

	@Override
	public void onPause() {
		updateProgressTimer.purge();
		// the refresh stops with the screen; onResume starts it on a new timer
		updateProgressTimer.cancel();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateProgressTimer = new Timer();
		// Every resume opens the transmission queue, type 3, which also restarts the periodic
		// refresh on the new timer.
		showDownloadQueue(3);

	}

	/**
	 * Builds the long-press menu: cancel one and cancel all for the queue, or delete and delete
	 * plus " all" for the finished and failed lists.
	 */
	private void ShowAlertDialogAndList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.queue_longclick_title);
		List<String> tmplist = new ArrayList<String>();
		if (queueListType == 3) {
			tmplist.add(getString(R.string.queue_longclick_cancel));
			tmplist.add(getString(R.string.queue_longclick_cancelall));
		} else {
			tmplist.add(getString(R.string.menu_delete));
			tmplist.add(getString(R.string.menu_delete) + " all");
		}

		listItems = new String[tmplist.size()];
		for (int i = 0; i < listItems.length; i++) {
			listItems[i] = tmplist.get(i);
		}
		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The action is chosen by comparing the tapped label with the same resource
				// strings used to build listItems, so the labels and these checks must stay in
				// step.
				String tmp = listItems[which];
				if (tmp.equals(getString(R.string.queue_longclick_cancel))
						|| tmp.equals(getString(R.string.menu_delete))) {
					cancelFile();
				}
				if (tmp
						.equals(getString(R.string.queue_longclick_cancelall))
						|| tmp.equals(getString(R.string.menu_delete) + " all")) {
					cancelAllFile();
				}
			}
		};

		// Back only closes the dialog; nothing is removed.
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		builder.setItems(listItems, itemListener);
		builder.setNeutralButton(R.string.menu_back, neutralListener);
		builder.show();

	}

	public void showDownloadQueue(int QueueListType) {
		// Each call queues one refresh 500 ms later. The task calls back in here through the
		// handler, so the active list redraws about every 500 ms while MediaSource is Queue.
		updateProgressTimer.schedule(new updateProgress(), 500);
		// Stored before the list is chosen, so the timer task and the cancel methods see the new
		// type.
		queueListType = QueueListType;
		try {
			int ListTypetitle = 0;
			if (queueListType == 1) {
				ListTypetitle = R.string.queue_finishList;
				QueueList_ArrayList = Env.QueueList_Finish;
			} else if (queueListType == 2) {
				ListTypetitle = R.string.queue_failList;
				QueueList_ArrayList = Env.QueueList_Fail;
			} else {
				ListTypetitle = R.string.queue_transmissionList;
				QueueList_ArrayList = Env.QueueList;
			}
			queueListTitle = (TextView) view.findViewById(R.id.QueueListType);
			queueListTitle.setText(ListTypetitle);
			// A new adapter is bound on every call, including each refresh, so the view shows the
			// list's current contents.
			QueueAdapter queueAdapter = new QueueAdapter(view.getContext(),
					QueueList_ArrayList);
			queueListContent = (ListView) view.findViewById(R.id.QueueListContent);
			queueListContent.setAdapter(queueAdapter);
			queueListContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					QueueListItemTemp = (QueueListItem) parent
							.getAdapter().getItem(position);
					ShowAlertDialogAndList();
					return true;
				}
			});
		} catch (Exception e) {
			// Any exception while binding is logged and swallowed; the refresh scheduled at the
			// top of the method still runs.
			Log.d("WiFi DAS", "showDownloadQueue:" + e);
		}
	}

	public class updateProgress extends TimerTask {

		@Override
		public void run() {
			// purge drops cancelled tasks from the timer's queue. No message is sent unless the
			// queue source is active and type 3 is shown, and then no new refresh is scheduled, so
			// the chain stops.
			updateProgressTimer.purge();
			if (Env.MediaSource == Env.MediaSource_Queue && queueListType == 3) {
				Message msg = new Message();
				msg.what = UpdateProgressTimer;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * A no-argument Handler delivers messages on the thread that built the fragment, so
	 * showDownloadQueue touches views there rather than on the Timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// a refresh that arrives after the screen paused is dropped
			if (msg.what == UpdateProgressTimer && isResumed()) {
				showDownloadQueue(3);
			}
			super.handleMessage(msg);
		}
	};

}
