/*
 * Plays the tracks of a playlist, which a ListAdapter reads from a playlist file in the data
 * directory, one at a time through a shared static MediaPlayer. A row tap or the play, next and
 * previous buttons set the static PlayListIndex and go through playMusic, which clears any player,
 * including MultiMediaPlayer's, and runs PlayMediaAsyncTask. That task prepares and starts the
 * track off the UI thread, then wires the listeners and starts a thread that moves the seek bar.
 * When a track completes, playNext chooses the next index from ReplayMode and Play_Sequence, so
 * playback runs on by itself.
 */
package com.wellarel.wifidas.pad;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MsgUtil;

import java.io.File;
import java.text.DecimalFormat;

public class PlayList extends WifiDasFragment {
	
	/**
	 * Set only for tracks outside "/etc_ro/", which are opened as local files.
	 */
	public File pad_CurrentFile;
	/**
	 * Static, so every instance shares one player. Null means nothing is loaded, and the play
	 * button uses that to choose between starting a track and toggling pause.
	 */
	public static MediaPlayer player;

	ListView PlaylistView;
	/**
	 * Row of the adapter that the next task plays. playNext keeps it within 0..count-1.
	 */
	public static int PlayListIndex = 0;

	private ImageView MediaPlayer_Play, MediaPlayer_Next, MediaPlayer_Prev,MediaPlayer_ReplayMode;
	private SeekBar seekbar;
	private TextView totalTime, currentTime;
	/**
	 * Both hold milliseconds, taken from getDuration and getCurrentPosition.
	 */
	private int totalSec, currentSec;
	/**
	 * When true, the next seek bar progress change clears it and restarts playback through
	 * playMusic.
	 */
	public static boolean stop_me_and_go_next=false;

	/**
	 * Cycles through the three mode values below.
	 */
	public int ReplayMode = 0;
	public int ReplayMode_playlist_ALL = 0;
	public int ReplayMode_playlist_SINGLE = 1;
	public int ReplayMode_playlist_RANDOM = 2;

	/**
	 * Direction used by playNext only in the all mode.
	 */
	public int Play_Sequence = 0;
	public int Play_Sequence_Prev = 1;
	public int Play_Sequence_Next = 0;

	private PlayMediaAsyncTask playMediaAsyncTask;
	private Thread seekbarThread;
	/**
	 * Consecutive tracks whose setup in onPostExecute threw. It is reset after any success.
	 */
	private int failedInRow = 0;

	ListAdapter listAdapter;
	View view;

	public PlayList() {
		super();
	}

	public PlayList(View inView) {
		super(inView);
	}

	/**
	 * Polls the position once a second until it reaches totalSec. An interrupt from onPreExecute
	 * or the completion listener lands in the sleep and ends the loop through the catch.
	 */
	private class SeekBarRunnable implements Runnable {
		@Override
		public void run() {
			try {
				while ((player != null && player.getCurrentPosition() < totalSec)) {
					currentSec = player.getCurrentPosition();
					seekbar.setProgress(currentSec);
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				WifiDasApp.e("PlayList-SeekBarRunnable");
				WifiDasApp.printStackTrace(e);
			}
		}
	}
	
	private class PlayMediaAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created together with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private LoadingDialog loadingdialog = LoadingDialog.createDialog(context,false); 
		
		@Override
		protected Boolean doInBackground(Void... params) {
				try {
					final int index = PlayListIndex;
					MediaContent item = listAdapter.getItem(index);
					String path = item.Path;
					// Paths containing "/etc_ro/" are streamed: the root prefix is swapped for the
					// play root, and spaces and ampersands are percent-encoded, so root +
					// "/etc_ro/a b.mp3" becomes playRoot + "/etc_ro/a%20b.mp3".
					if (item.Path.indexOf("/etc_ro/") != -1) {
						path = Env.WiFi_PlayRoot
								+ item.Path.replaceFirst(Env.WiFi_RootPath,
										"");
						path = path.replace(" ", "%20");
						path = path.replace("&", "%26");
					} else {
						// Returning early leaves player null. The first listener call in
						// onPostExecute then throws, and the failure count handles the track.
						pad_CurrentFile = new File(path);
						if (!pad_CurrentFile.exists())
							return false;
						if (!pad_CurrentFile.canRead()) {
							MsgUtil.alert(view.getContext(), getString(R.string.alert_permission_denied));
							return false;
						}
					}
					// prepare blocks until the source is ready, which is why this runs in the
					// background.
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(path);
					player.prepare();
					player.start();
				}catch(Exception e) {
					WifiDasApp.e("PlayList-PlayMediaAsyncTask-doInBackground");
					WifiDasApp.printStackTrace(e);
					return false;
				}	
			return false;	
		}
		
		@Override
		protected void onPreExecute() {
			// Tears down earlier playback first, so only one player and one seek bar thread exist.
			loadingdialog.show();
			if (seekbarThread != null && seekbarThread.isAlive())
				seekbarThread.interrupt();
			if (MultiMediaPlayer.player != null) {
				MultiMediaPlayer.player.release();
				MultiMediaPlayer.player = null;
			}
			if (player != null) {
				player.release();
				player = null;
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				listAdapter.notifyDataSetChanged();
				loadingdialog.dismiss();
				MediaPlayer_Play.setImageResource(R.drawable.pause);
				
				// Maps the buffered percentage onto the millisecond scale: with totalSec 200000
				// and 50 percent, the secondary progress is 100000.
				player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						seekbar.setSecondaryProgress(totalSec * percent / 100);
					}
				});
		
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (seekbarThread != null && seekbarThread.isAlive())
							seekbarThread.interrupt();
						// a track that ends by itself is followed by the next one, after a Prev too
						Play_Sequence = Play_Sequence_Next;
						playNext();
					}
				});
		
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						WifiDasApp.e("PlayList-player.onError");
						return false;
					}
				});
		
				// The seek bar max is the duration, so progress values and seekTo both work in
				// milliseconds.
				totalSec = player.getDuration();
				setTime(totalSec, totalTime);
				seekbar.setMax(totalSec);
				seekbar.setSecondaryProgress(0);
				seekbarThread = new Thread(new SeekBarRunnable());
				seekbarThread.start();
				failedInRow = 0;
			}catch(Exception e) {
				WifiDasApp.e("PlayMediaAsyncTask:\n" + e.toString());
				// Moves on to the next track, but stops once every track (the one track, when
				// repeating it) has failed in a row.
				if (++failedInRow < (ReplayMode == ReplayMode_playlist_SINGLE ? 1 : listAdapter.getCount())) {
					playNext();
				} else {
					// With five tracks in the all or random mode, the fifth consecutive failure
					// lands here. In the single mode the first failure does.
					failedInRow = 0;
					clearPlayer();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Stops any pending task, releases both players and resets the controls to a stopped state.
	 * The max of 100 is a placeholder until the next duration arrives, and the seek bar stays
	 * disabled until playMusic enables it.
	 */
	private void clearPlayer() {
		if (playMediaAsyncTask != null)
			playMediaAsyncTask.cancel(true);

		if (MultiMediaPlayer.player != null) {
			MultiMediaPlayer.player.release();
			MultiMediaPlayer.player = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		MediaPlayer_Play.setImageResource(R.drawable.play);
		setTime(0, totalTime);
		setTime(0, currentTime);
		seekbar.setMax(100);
		seekbar.setProgress(0);
		seekbar.setSecondaryProgress(0);
		seekbar.setEnabled(false);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the adapter from the playlist file on every resume. The controls are cleared only
	 * when no player exists, so a track that is playing keeps going.
	 */
	public void initPlayList() {
		PlaylistView = (ListView) view.findViewById(R.id.playlist_content);
		listAdapter = new ListAdapter(view.getContext(),
				new File(Env.DataDirectory.getAbsolutePath() + Env.PLAYLIST_NAME),
				ListAdapter.PlaylistMode);
		listAdapter.createAdapter();
		PlaylistView.setAdapter(listAdapter);

		if (player == null)
			clearPlayer();

		PlaylistView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						PlayListIndex = position;
						playMusic();
					}

				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WifiDasApp.d("PlayList Create View");
		// Each control below is bound here, so the listeners and clearPlayer need onCreateView to
		// have run.
		view = inflater.inflate(R.layout.playlist, container, false);

		seekbar = (SeekBar) view.findViewById(R.id.playlist_seekBar);
		MediaPlayer_Play = (ImageView) view.findViewById(R.id.playlist_play);
		MediaPlayer_Next = (ImageView) view.findViewById(R.id.playlist_next);
		MediaPlayer_Prev = (ImageView) view
				.findViewById(R.id.playlist_previous);
		MediaPlayer_ReplayMode = (ImageView) view.findViewById(R.id.playlist_replay);
		totalTime = (TextView) view.findViewById(R.id.playlist_totalTime);
		currentTime = (TextView) view.findViewById(R.id.playlist_currentTime);

		seekbar.setEnabled(false);

		MediaPlayer_Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty list only raises an alert.
				if (PlaylistView.getCount() < 1) {
					MsgUtil.alert(context, getString(R.string.alert_no_files));
					return;
				}
				// With no player loaded, the track at PlayListIndex starts. Otherwise the button
				// toggles pause and resume on the current player.
				if(player==null) {
					playMusic();
				} else {
					if (player.isPlaying()) {
						MediaPlayer_Play.setImageResource(R.drawable.play);
						player.pause();
					} else {
						MediaPlayer_Play.setImageResource(R.drawable.pause);
						player.start();
					}
				}
			}
		});

		MediaPlayer_Next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (PlaylistView.getCount() < 1) {
					MsgUtil.alert(context, getString(R.string.alert_no_files));
					return;
				}
				// In the single and random modes playNext ignores this direction.
				Play_Sequence = Play_Sequence_Next;
				playNext();
			}
		});

		MediaPlayer_Prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (PlaylistView.getCount() < 1) {
					MsgUtil.alert(context, getString(R.string.alert_no_files));
					return;
				}
				Play_Sequence = Play_Sequence_Prev;
				playNext();
			}
		});

		MediaPlayer_ReplayMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps 0 to 1 to 2 and back to 0, then shows the icon for the new mode.
				ReplayMode++;
				if (ReplayMode > ReplayMode_playlist_RANDOM)
					ReplayMode = ReplayMode_playlist_ALL;
				if (ReplayMode == ReplayMode_playlist_SINGLE)
					MediaPlayer_ReplayMode.setImageResource(R.drawable.playlist_single);
				else if(ReplayMode == ReplayMode_playlist_RANDOM)
					MediaPlayer_ReplayMode.setImageResource(R.drawable.playlist_random);
				else
					MediaPlayer_ReplayMode.setImageResource(R.drawable.playlist_all);
			}
		});
		
		seekbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touch handling to the seek bar itself.
				return false;
			}
		});

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				try {
					// Only user drags seek. Progress set by the polling thread also arrives here
					// with fromUser false and just updates the time label.
					if (fromUser) {
						player.seekTo(progress);
						PlayList.this.seekbar.setProgress(progress);
					}
					if (stop_me_and_go_next) { 
						stop_me_and_go_next = false;
						playMusic();
					}
					setTime(progress, currentTime);
				} catch (Exception e) {
					WifiDasApp.e("PlatList - seekbar.onProgressChanged");
					WifiDasApp.printStackTrace(e);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		initPlayList();
		super.onResume();
	}
	
	private void playMusic() {
		// The seek bar is enabled as soon as the task is queued, before the track is ready.
		clearPlayer();
		if (listAdapter.getCount() < 1)
			return;
		
		playMediaAsyncTask = new PlayMediaAsyncTask();
		playMediaAsyncTask.execute();
		seekbar.setEnabled(true);
	}

	public void playNext() {
		if (listAdapter.getCount() < 1)
			return;

		// In the all mode, with 4 tracks, Next from index 3 wraps to 0 and Prev from 0 wraps to 3.
		// Random picks any index from 0 to count-1, including the current one.
		if (ReplayMode == ReplayMode_playlist_SINGLE) {
			// PlayListIndex不變, do nothing
		} else if (ReplayMode == ReplayMode_playlist_RANDOM) {
			PlayListIndex = (int) (Math.random() * PlaylistView.getCount());
			WifiDasApp.d("playNext()-RANDOM-index=" + PlayListIndex);
		} else {
			if (Play_Sequence == Play_Sequence_Next) {
				PlayListIndex++;
				if (PlayListIndex > listAdapter.getCount() - 1)
					PlayListIndex = 0;
			} else { // Play_Sequence_Prev
				PlayListIndex--;
				if (PlayListIndex < 0)
					PlayListIndex = listAdapter.getCount() - 1;
			}
		}
		clearPlayer();
		playMusic();
	}

	/**
	 * Formats milliseconds as [hh:]mm:ss, with hours shown only when nonzero. For example, 3725000
	 * gives 3725 seconds, which is 1 hour, 2 minutes and 5 seconds, so "01:02:05", while 65000
	 * gives "01:05".
	 */
	private void setTime(int milliseconds, TextView time) {
		int sec = milliseconds / 1000;
		int hour = sec / 3600;
		int min = (sec % 3600) / 60;
		int second = (sec % 3600) % 60;
		String sticker = ":";
		String hh;
		DecimalFormat df = new DecimalFormat("00");
		if (hour > 0)
			hh = df.format(hour) + sticker;
		else
			hh = "";
		String hhmmss = hh + df.format(min) + sticker + df.format(second);
		time.setText(hhmmss);
	}

}
