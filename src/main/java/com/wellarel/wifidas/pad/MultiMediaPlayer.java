/*
 * Plays audio, video or photos as a wrap-around playlist of same-type entries, taken from the
 * shared list and loaded from a local path or an HTTP URL. createPlayList builds the list when the
 * view is created, and onResume sets up the layout for the media type. Audio and video go through
 * PlayMediaAsyncTask, which builds and prepares the static MediaPlayer, and onPrepared starts it.
 * Photos go through a slideshow effect that calls back into slideshowEffectListener to load each
 * bitmap, while a one-shot Timer advances the slideshow. The player, type, path, list and index
 * are static, so they are shared by every instance and outlive the view. A DelayHidePlayerBar
 * thread hides the control bars after ten seconds, and a connection listener pauses device-hosted
 * media on disconnect.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.LoadingDialog;
import com.wellarel.manager.SettingsManager;
import com.wellarel.manager.SlideshowEffectManager;
import com.wellarel.manager.WifiDasConnectionManager;
import com.wellarel.manager.WifiDasConnectionManager.ConnectionListener;
import com.wellarel.slideshow.SlideshowEffect;
import com.wellarel.util.CompatibilityUtil;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.MsgUtil;
import com.wellarel.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * 
 * Play Audio, Video and Photo.
 *
 */
public class MultiMediaPlayer extends WifiDasFragment implements OnVideoSizeChangedListener,
		OnPreparedListener, SurfaceHolder.Callback {
	// Animations
	private Animation fadeInMoveDownAnimation;
	/**
	 * The four bar animations are loaded once in onCreateView. showPlayerBar uses the fade-in pair
	 * and hidePlayerBar the fade-out pair, with the header and the footer moving in opposite
	 * directions.
	 */
	private Animation fadeInMoveUpAnimation;
	private Animation fadeOutMoveDownAnimation;
	private Animation fadeOutMoveUpAnimation;
	// UI Control
	private ImageView MediaPlayer_Play, MediaPlayer_Volume, MediaPlayer_Next, MediaPlayer_Prev, MediaPlayer_FullScreen, MediaPlayer_Rotate_Left;
	/**
	 * Padded by 20 on tablets, and set to 0 while setFullScreenLayout is in full screen.
	 */
	private RelativeLayout mediaContainer;
	private RelativeLayout mediaHeader;
	private RelativeLayout mediaFooter;
	private TextView media_ss;
	private SeekBar seekbar;
	private TextView currentTime, totalTime, fileName;
	private TouchImageView mediaImage;
	private SurfaceView surface;
	private SurfaceHolder surfaceHolder;
	/**
	 * Root view inflated in onCreateView; tapping it toggles the bars, and onDestroyView passes it
	 * to unbindDrawables.
	 */
	private View v;
	// function variable
	private int currentVolume = 0, originalVolume = 0;
	/**
	 * Polls playback position into the seek bar; onPause interrupts it so its sleep throws and the
	 * loop ends.
	 */
	private Thread seekbarThread;
	private AudioManager audioManager;
	/**
	 * totalSec is the duration in milliseconds from getDuration; it serves as the seek bar
	 * maximum, the SeekBarRunnable loop limit and the base for buffering progress.
	 */
	private int totalSec, currentSec;
	/**
	 * videoWidth and videoHeight hold the last size passed to scaleVideoSize, so a configuration
	 * change can rescale with it.
	 */
	private int surfaceWidth = 0, surfaceHeight = 0, videoWidth, videoHeight;
	/**
	 * First measured surface size on a tablet outside full screen; once non-zero it is reused, so
	 * each later scaling in that mode uses the same box.
	 */
	private int _cacheSurfaceWidth = 0, _cacheSurfaceHeight = 0;
	/**
	 * First non-zero image view size on a tablet outside full screen, cached by resetImageView and
	 * reused on later calls.
	 */
	private int cacheMediaImageOriWidth = 0, cacheMediaImageOriHeight = 0;
	/**
	 * Acquired in onCreate for audio or video and released in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Slideshow timer; it is created in startsliderShow and nulled in onPause. Each transition
	 * schedules one task on it.
	 */
	private Timer sliderShowTimer;

	public MultiMediaPlayer() {
		WifiDasApp.v("MultiMediaPlayer called");
	}
	
	public MultiMediaPlayer(View view) {
		super(view);
		WifiDasApp.v("MultiMediaPlayer View called");
	}

	/**
	 * cancel the retrieve data task
	 */
	private void cancelRetrieveData() {
		// cancel(true) lets the running load be interrupted. Nulling the field is the signal
		// onPrepared checks so that it releases a player that finishes preparing after
		// cancellation.
		if (playMediaAsyncTask != null) {
			playMediaAsyncTask.cancel(true);
			playMediaAsyncTask = null;
		}
	}
	
	/**
	 * Only drops the references; onPause recycles srcPhoto before calling this.
	 */
	public void clearMediaImageView() {
		lastPhoto = null;
		srcPhoto = null;
	}
	
	/**
	 * Builds playList from Env.MediaList, keeping only non-directory entries of the same media
	 * type as the selected one. Example: entries [folder, a.mp3, b.jpg, c.mp3] with position 3
	 * selected give playList [a.mp3, c.mp3] and playListIndex 1.
	 */
	private void createPlayList() {
		ListAdapter list = Env.MediaList;
		
		// On an empty or missing list it returns before anything is set, leaving playList,
		// mediaPath and the file name as they were.
		if (list == null || list.getCount()==0) return;
		
		playList = new ArrayList<String>();
		// The type of the selected entry decides which entries are kept, so a photo selection
		// yields a photo-only playlist.
		mediaType = MediaUtil.getMediaType(list.getItem(Env.MediaCurrentPosition).Name);

		for (int i=0; i<list.getCount(); i++) {
			MediaContent mediaContent = list.getItem(i);
			
			// Entries whose Dir is "1" are skipped and never reach the playlist.
			if ("1".equals(mediaContent.Dir)) {
				continue;
			}
			
			if (mediaType == MediaUtil.getMediaType(mediaContent.Name)) {
				if (Env.MediaSource == Env.MediaSource_Wifi) {
					// For the Wifi source the local web-root prefix is removed and the remainder is
					// appended to the device's HTTP base. For example,
					// "/etc_ro/web/.home/music/a.mp3" becomes the base followed by
					// ".home/music/a.mp3".
					String url = Env.WiFi_PlayRoot + mediaContent.Path.replaceFirst(Env.WiFi_RootPath, "");
					playList.add(url);
				} else {
					playList.add(mediaContent.Path);
				}
				// Maps the selected position in the full list to its position in the filtered
				// list. A selected directory entry never matches, and the index then keeps its
				// previous value.
				if (i == Env.MediaCurrentPosition) playListIndex = playList.size() - 1;
			}
		}
		// Needs fileName to be bound already, which is why onCreateView calls this after its
		// findViewById calls.
		mediaPath = playList.get(playListIndex);
		fileName.setText(getFileName(mediaPath));
	}

	/**
	 * start auto hid bar thread.
	 */
	private void delayHidePlayerBar() {
		// Audio keeps its bars visible. Every other call replaces any pending hide thread, so the
		// ten-second countdown restarts from now.
		if (mediaType == MediaUtil.mediaType_Audio) return;
		if (threadHidePlayerBar != null) {
			// interrupt breaks the old thread's sleep; the stop flag also covers a thread whose
			// sleep has already ended but which has not yet posted the hide.
			threadHidePlayerBar.requestStop();
			threadHidePlayerBar.interrupt();
			threadHidePlayerBar = null;
		}
		threadHidePlayerBar  = new DelayHidePlayerBar();
		threadHidePlayerBar.start();
	}

	public int getCurrentMediaType() {
		return mediaType;
	}

	/**
	 * Trim file path.
	 * 
	 * @param path
	 * @return	File name, excluding the file path.
	 */
	private String getFileName(String path) {
		int index = path.lastIndexOf("/");
		if (index != -1) {
			path = path.substring(index+1, path.length());
		}
		return path;
	}
	
	/**
	 * Hide the play bar.
	 */
	private void hidePlayerBar()
	{
		// Returning when already hidden keeps the fade-out from replaying on hidden bars.
		if (mediaHeader.getVisibility() == View.GONE)
			return;
		mediaHeader.startAnimation(fadeOutMoveUpAnimation);
		mediaFooter.startAnimation(fadeOutMoveDownAnimation);
		mediaHeader.setVisibility(View.GONE);
		mediaFooter.setVisibility(View.GONE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		WifiDasApp.d("MultiMediaPlayer - onConfigurationChanged");
		
		// Video is rescaled with the last size scaleVideoSize stored, and photo sizing is
		// recomputed for the new screen.
		if (mediaType == MediaUtil.mediaType_Video) {
			scaleVideoSize(videoWidth, videoHeight);
		} else if (mediaType == MediaUtil.mediaType_Photo) {
			resetImageView();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the screen on while playing audio or video.
		if (mediaType == MediaUtil.mediaType_Video || mediaType == MediaUtil.mediaType_Audio) {
			// The wake lock and the keep-screen-on window flag both keep the display lit during
			// audio or video. The lock is released in onDestroy.
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wellarel");
			mWakeLock.acquire();
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WifiDasApp.d("Create MultiMediaPlayer View");
	
    	// Each new view starts with no photo rotation; the rotate button steps it in -90 degree
    	// increments.
    	Env.ImageRotate = 0;
		v = inflater.inflate(R.layout.multimediaplayer, container, false);

		// Get animation from sources.
		fadeInMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_move_down);
		fadeInMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_move_up);
		fadeOutMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_and_move_down);
		fadeOutMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_and_move_up);

		// Get source control reference.
		mediaContainer = (RelativeLayout) v.findViewById(R.id.media_container);
		// Tablets get a 20-pixel border that setFullScreenLayout removes in full screen and
		// restores afterwards.
		if (CompatibilityUtil.isTablet()) {
			mediaContainer.setPadding(20, 20, 20, 20);
		}
		surface = (SurfaceView) v.findViewById(R.id.media_surface);
		surfaceHolder = surface.getHolder();
		mediaImage = (TouchImageView) v.findViewById(R.id.media_image);
		// Tapping the image toggles the bars, with the same logic as the root view's click
		// handler.
		mediaImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaHeader.getVisibility() != View.VISIBLE) {
					showPlayerBar();
				} else {
					hidePlayerBar();
				}
			}
		});
		seekbar = (SeekBar) v.findViewById(R.id.media_seekBar);
		MediaPlayer_Play = (ImageView) v.findViewById(R.id.media_play);
		MediaPlayer_Volume = (ImageView) v.findViewById(R.id.media_volume);
		MediaPlayer_Next = (ImageView) v.findViewById(R.id.media_next);
		MediaPlayer_Prev = (ImageView) v.findViewById(R.id.media_previous);
		MediaPlayer_FullScreen = (ImageView) v.findViewById(R.id.media_fullscreen);
		MediaPlayer_Rotate_Left = (ImageView) v.findViewById(R.id.media_rotate_left);
		totalTime = (TextView) v.findViewById(R.id.media_totalTime);
		currentTime = (TextView) v.findViewById(R.id.media_currentTime);
		media_ss = (TextView) v.findViewById(R.id.media_ss);
		fileName = (TextView) v.findViewById(R.id.media_fileName);
		mediaHeader = (RelativeLayout) v.findViewById(R.id.media_header);
		if (CompatibilityUtil.isPhone()) {
			mediaHeader.setBackgroundResource(R.drawable.player_header_bg_phone);
		}
		// Taps on the header or footer only restart the hide countdown, so the bars stay up while
		// being used.
		mediaHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delayHidePlayerBar();
			}
		});
		mediaFooter = (RelativeLayout) v.findViewById(R.id.media_footer);
		mediaFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delayHidePlayerBar();
			}
		});
		
		// Sets mediaType, mediaPath and playListIndex before onResume reads them.
		createPlayList();

		// Used only for the mute toggle and for restoring the volume in onPause.
		audioManager = (AudioManager) v.getContext().getSystemService(Context.AUDIO_SERVICE);

		// Event trigger.
		MediaPlayer_Play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mediaIsPlay is true when the click would start playback. For photos that means
				// the tag is "play" (slideshow idle); for audio and video it means there is no
				// player or it is paused. When the media is on the device, the connection is down
				// and the click would start playback, the click only triggers auto-connect.
				// Pausing still works offline.
				try {
					// Check device has already connected to wifiDisk.
					boolean mediaIsPlay; 

					if (mediaType == MediaUtil.mediaType_Photo) {			// Photo
						mediaIsPlay = MediaPlayer_Play.getTag().equals("play");
					} else {												// Audio, Video
						mediaIsPlay = (player == null || !player.isPlaying());
					}
					if (NetUtil.isWifiDasUrl(mediaPath) && !WifiDasConnectionManager.instance().isConnect()) {
						if (mediaIsPlay) {								// Play
							WifiDasConnectionManager.instance().autoConnectWiFi();
							return;
						}
					}

					if (mediaType == MediaUtil.mediaType_Photo) {			// Photo
						sliderShow();
					} else {												// Audio, Video
						// With no player the click starts a fresh load; otherwise it toggles pause
						// and resume on the existing player, swapping the icon to match.
						if (player == null ) {
							// Start to Play media files.
							playMedia();
						} else if (player.isPlaying()) {
							// Pause the player.
							MediaPlayer_Play.setImageResource(R.drawable.play);
							player.pause();
						} else {
							MediaPlayer_Play.setImageResource(R.drawable.pause);
							player.start();
						}
					}
				} catch (Exception e) {
					WifiDasApp.e("MultiMediaPlayer-onClick");
					WifiDasApp.printStackTrace(e);
				}
			}
		});

		MediaPlayer_Volume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mute toggle. Example: at volume 7 a click saves 7 and sets 0, and the next click
				// restores 7. If the stream is already 0 before any mute, the click restores
				// originalVolume, which is still 0.
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (currentVolume > 0) {
					originalVolume = currentVolume;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					MediaPlayer_Volume.setImageResource(R.drawable.volume_off);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
					MediaPlayer_Volume.setImageResource(R.drawable.volume);
				}
			}
		});

		MediaPlayer_Next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// buttonLocker ignores further next or previous taps until onPostExecute (audio,
				// video) or getNextImage (photo) clears it, so only one load runs per tap.
				if (!buttonLocker) {
					buttonLocker = true;
					playNext();
				}
			}
		});

		MediaPlayer_Prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!buttonLocker) {
					buttonLocker = true;
					playPrev();
				}
			}
		});

		MediaPlayer_Rotate_Left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!buttonLocker) {
					buttonLocker = true;
					// Rotation cycles 0, -90, -180, -270 and then wraps back to 0 at -360.
					// showPhoto(true) reloads the current photo through the effect.
					Env.ImageRotate = Env.ImageRotate - 90;
					if (Env.ImageRotate == -360) {
						Env.ImageRotate = 0;
					}
					showPhoto(true);
				}
			}
		});
		
		// Returning false leaves the touch to the seek bar itself; the handler only restarts the
		// hide countdown.
		seekbar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				delayHidePlayerBar();
				return false;
			}
		});

		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaHeader.getVisibility() != View.VISIBLE) {
					showPlayerBar();
				} else {
					hidePlayerBar();
				}
			}
		});
		
		// Registered here and removed in onDestroyView, so the listener lives exactly as long as
		// the view.
		WifiDasConnectionManager.instance().addConnectionListener(connectionListener);
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Release the resource of screen.
		if (mWakeLock instanceof PowerManager.WakeLock) {
			// The instanceof test also excludes null, so onDestroy is a no-op when no wake lock
			// was acquired.
			mWakeLock.release();
			mWakeLock = null;
		}
	
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		try {
			WifiDasApp.v("MultiMediaPlayer onDestroyView");
			
			WifiDasConnectionManager.instance().removeConnectionListener(connectionListener);
			
			// Release the resource of video.
			surface.destroyDrawingCache();
			unbindDrawables(v);
			// player is static, so releasing and nulling it here also stops playback started by
			// any earlier instance.
			if (player != null) {
				player.release();
				player = null;
			}
			
			// Clears playMediaAsyncTask, so a prepare that completes later is released in
			// onPrepared instead of starting.
			cancelRetrieveData();

			threadHidePlayerBar = null;

			System.gc();
			
			super.onDestroyView();
		} catch (Exception e) {
			WifiDasApp.e("MultiMediaPlay-onDestroyView()");
			WifiDasApp.printStackTrace(e);
		}
	}
	
	@Override
	public void onPause() {
		try {
			WifiDasApp.v("MultiMediaPlayer onPause");
			
			// Release the resource of current playing audio or video and recycle photo.
			mediaImage.clearAnimation();
			// Photos clear the view before recycling, so the view never draws a recycled bitmap.
			if (mediaType == MediaUtil.mediaType_Photo) {
				mediaImage.setImageBitmap(null);
				// Release bitmap
				if (srcPhoto != null && !srcPhoto.isRecycled()) {
					srcPhoto.recycle();
				}
				clearMediaImageView();
			}
			
			// Cancelling the timer drops any pending slideshow advance while the screen is away.
			if (sliderShowTimer != null) {
				sliderShowTimer.cancel();
				sliderShowTimer = null;
			}
	
			// Video is paused and its surface hidden; onResume makes the surface visible again and
			// re-adds the holder callback.
			if (mediaType == MediaUtil.mediaType_Video && player != null) {
				player.pause();
				surface.setVisibility(View.GONE);
				MediaPlayer_Play.setTag("play");
				MediaPlayer_Play.setImageResource(R.drawable.play);
			}
			
			// originalVolume is non-zero only after the mute button saved a level, so a muted
			// stream gets its volume back when leaving.
			if (originalVolume != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
			
			// Remove cache bitmap.
			File cacheFile = new File(Env.CacheDirectory, "cache_bitmap");
			// Deletes the file named cache_bitmap in the cache directory if present.
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			
			// Save resume data
			if (mediaType == MediaUtil.mediaType_Video) {
				// Saves the video path and the seek bar position in milliseconds. onPostExecute
				// seeks back there when the same path is loaded again.
				Env.ResumeMediaPath = mediaPath;
				Env.ResumeMediaSeek = seekbar.getProgress();
			}
			
			// The interrupt makes Thread.sleep throw inside SeekBarRunnable, which ends its loop.
			if (seekbarThread != null && seekbarThread.isAlive()) {
				seekbarThread.interrupt();
			}
			
			System.gc(); 
			
			super.onPause();
		} catch (Exception e) {
			WifiDasApp.e("MultiMediaPlayer-onPause");
			WifiDasApp.printStackTrace(e);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		WifiDasApp.v("onPrepared called");
		// Loading was cancelled, as when the screen was left: the player is let go, not started.
		if (playMediaAsyncTask == null) {
			// mp is released rather than player, because the static field may already refer to a
			// different instance.
			mp.release();
			if (player == mp)
				player = null;
			return;
		}
		
		// On phones the surface is sized as soon as the video dimensions are known; zero sizes, as
		// for a stream without video, are skipped.
		if (CompatibilityUtil.isPhone()) {
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();

			if (videoWidth > 0 && videoHeight > 0) {
				scaleVideoSize(videoWidth, videoHeight);
			}
		}
		
		player.start();
		MediaPlayer_Play.setImageResource(R.drawable.pause);
	}
	
	@Override
	public void onResume() {
		WifiDasApp.v("MultiMediaPlayer onResume");
		
		// Orientation rules: full screen follows the sensor; a phone locks to landscape for video
		// and follows the sensor otherwise; a tablet locks to landscape.
		if (((Main) getActivity()).isFullScreen()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (CompatibilityUtil.isPhone()) {
			if (mediaType == MediaUtil.mediaType_Video) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} else if (CompatibilityUtil.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	
		if (mediaType == MediaUtil.mediaType_Video) {
			// Adjust UI control.
			WifiDasApp.d("Build Video Layout.");
			surface.setVisibility(View.VISIBLE);
			surface.bringToFront();
			mediaImage.setVisibility(View.GONE);
			if (CompatibilityUtil.isTablet()) {
				MediaPlayer_FullScreen.setVisibility(View.VISIBLE);
			} else {
				MediaPlayer_FullScreen.setVisibility(View.INVISIBLE);
			}
			MediaPlayer_Rotate_Left.setVisibility(View.GONE);
			// Video playback is not started here. surfaceCreated calls playMedia once the surface
			// exists, because the player needs the holder for setDisplay.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// If no player exists yet, this thread's loop exits at once; onPostExecute starts
			// another one after preparation.
			seekbarThread = new Thread(new SeekBarRunnable());
			seekbarThread.start();
		} else if (mediaType == MediaUtil.mediaType_Audio) {
			// Adjust UI control.
			WifiDasApp.d("Build Audio Layout.");
			surface.setVisibility(View.GONE);
			MediaPlayer_FullScreen.setVisibility(View.INVISIBLE);
			MediaPlayer_Rotate_Left.setVisibility(View.GONE);
			// Show the album cover.
			if (player == null) {
				// Audio loads only when no player exists, so returning to this screen keeps a
				// track that is already playing. The default cover is shown until the artwork is
				// resolved.
				mediaImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover));
				mediaImage.setScaleType(ScaleType.CENTER_INSIDE);
				mediaImage.setVisibility(View.VISIBLE);
				playMedia();
			}
			seekbarThread = new Thread(new SeekBarRunnable());
			seekbarThread.start();
		} else if (mediaType == MediaUtil.mediaType_Photo) {
			// Adjust UI control.
			WifiDasApp.d("Build Photo Layout.");
			surface.setVisibility(View.GONE);
			mediaImage.setImageBitmap(null);
			mediaImage.setVisibility(View.VISIBLE);
			if (CompatibilityUtil.isTablet()) {
				MediaPlayer_FullScreen.setVisibility(View.VISIBLE);
			} else {
				MediaPlayer_FullScreen.setVisibility(View.INVISIBLE);
			}
			seekbar.setVisibility(View.GONE);
			totalTime.setVisibility(View.GONE);
			currentTime.setVisibility(View.GONE);
			media_ss.setVisibility(View.GONE);
			MediaPlayer_Volume.setVisibility(View.GONE);
			// For photos the tag "play" means the slideshow is idle and "pause" means it is
			// running; sliderShow and the disconnect handler both read it.
			MediaPlayer_Play.setTag("play");
			MediaPlayer_Play.setImageResource(R.drawable.play);
			MediaPlayer_Rotate_Left.setVisibility(View.GONE);

			// Shows the current photo: the effect calls getNextImage, which loads mediaPath.
			showPhoto(true);
		}
	
		// Every media type shows the bars on resume. For video and photo they hide again after ten
		// seconds.
		showPlayerBar();

		super.onResume();
	}
	
	// Callback stuff for video.
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		WifiDasApp.d("onVideoSizeChanged");
		// Zero sizes are skipped so scaleVideoSize never gets a 0 dimension.
		if (width != 0 && height != 0) {
			scaleVideoSize(width, height);
		}
	}	
	
	/**
	 * startRetrieveData also cancels first, so any earlier load is dropped before the new task is
	 * created.
	 */
	private void playMedia() {
		WifiDasApp.d("playMedia");
		cancelRetrieveData();
		startRetrieveData();
	}
	
	/**
	 *  Start to Play next media file.
	 */
	private void playNext() {
		// Rotation is reset for the new item. The index wraps from the last item to the first:
		// with 3 items, index 2 becomes 0. Audio or video completion and each slideshow tick also
		// call this.
		Env.ImageRotate = 0;
		delayHidePlayerBar();
		playListIndex++;
		if (playListIndex > playList.size()-1) {
			playListIndex = 0;
		}
		mediaPath = playList.get(playListIndex);
		fileName.setText(getFileName(mediaPath));
		if (mediaType == MediaUtil.mediaType_Video) {
			playMedia();
		} else if (mediaType == MediaUtil.mediaType_Audio) {
			playMedia();
		} else if (mediaType == MediaUtil.mediaType_Photo) {
			showPhoto(true);
		}
	}
	
	/**
	 * Start to play previous media file.
	 */
	private void playPrev() {
		// The index wraps from the first item to the last: index 0 becomes size - 1. Photos use
		// the effect's backward animation.
		Env.ImageRotate = 0;
		delayHidePlayerBar();
		playListIndex--;
		if (playListIndex < 0) {
			playListIndex = playList.size()-1;
		}
		mediaPath = playList.get(playListIndex);
		fileName.setText(getFileName(mediaPath));
		if (mediaType == MediaUtil.mediaType_Video) {
			playMedia();
		} else if (mediaType == MediaUtil.mediaType_Audio) {
			playMedia();
		} else if (mediaType == MediaUtil.mediaType_Photo) {
			showPhoto(false);
		}
	}
	
	// Reset the image view size.
	private void resetImageView() {
		// Computes the space available to the photo and passes it to notifySizeChanged. A tablet
		// outside full screen uses the view's own first measured size. Other cases use the display
		// size, and a phone outside full screen subtracts a status bar height by density: 240 dpi
		// subtracts 48, 160 subtracts 32, and any other density 24. Example: an 800-pixel-high
		// display at 240 dpi yields 752.
		if (mediaType == MediaUtil.mediaType_Photo && srcPhoto != null) {
			if (CompatibilityUtil.isTablet() && !((Main) getActivity()).isFullScreen()) {
				// Resetting to MATCH_PARENT undoes any fixed size, so the measured width and
				// height are those of the laid-out view.
				LayoutParams lp = mediaImage.getLayoutParams();
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.MATCH_PARENT;
				mediaImage.setLayoutParams(lp);
				
				// Get the original size of mediaImage.
				if (cacheMediaImageOriWidth > 0 && cacheMediaImageOriHeight > 0) {
					mediaImageWidth = cacheMediaImageOriWidth;
					mediaImageHeight = cacheMediaImageOriHeight;
				} else {
					mediaImageWidth = mediaImage.getWidth();
					mediaImageHeight = mediaImage.getHeight();
				}
				cacheMediaImageOriWidth = mediaImageWidth;
				cacheMediaImageOriHeight = mediaImageHeight;
			} else {
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        DisplayMetrics dm = new DisplayMetrics(); 
		        display.getMetrics(dm);
		        mediaImageWidth = display.getWidth(); 
		    	mediaImageHeight = display.getHeight(); 
		    	
		        if (!((Main) getActivity()).isFullScreen() && CompatibilityUtil.isPhone()) {
			        int _statusBarHeight = 0;
			        switch (dm.densityDpi) {
			        	case 240: _statusBarHeight = 48; break;
			        	case 160: _statusBarHeight = 32; break;
			        	case 120: _statusBarHeight = 24; break;
			        	default : _statusBarHeight = 24;
			        }
			        mediaImageHeight = mediaImageHeight - _statusBarHeight;
		        }
		        WifiDasApp.d("display.getOrientation():" + display.getOrientation() + ", mediaImageWidth:" + mediaImageWidth + ", mediaImageHeight:" + mediaImageHeight);
			}
			
	    	mediaImage.notifySizeChanged(mediaImageWidth, mediaImageHeight);
		}
	}
	
	/**
	 * Scale the video to fit the surface area while keeping its aspect ratio.
	 * 
	 * @param vWidth
	 * @param vHeight
	 */
	public void scaleVideoSize(final int vWidth, final int vHeight) {
		// The layout work is posted to the UI handler, so views are read and resized on its thread
		// whatever thread the player callback used. The video is scaled by the larger of its two
		// ratios to the surface. Example: a 640x480 video on a 1280x800 surface gives wRatio 0.5
		// and hRatio 0.6, so both sides are divided by 0.6, giving 1066x800.
		if (mediaType != MediaUtil.mediaType_Video) return;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				
				if (CompatibilityUtil.isTablet() && !((Main) getActivity()).isFullScreen()) {
					// The surface is measured only while no cached size exists, so each later call
					// reuses the first non-zero measurement.
					if (_cacheSurfaceWidth == 0 || _cacheSurfaceHeight == 0) {
						_cacheSurfaceWidth = surface.getWidth();
						_cacheSurfaceHeight = surface.getHeight();
					}
					surfaceWidth = _cacheSurfaceWidth;
					surfaceHeight = _cacheSurfaceHeight;
				} else {
					surfaceWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		        	surfaceHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
				}

				LayoutParams lp = surface.getLayoutParams();
				// Ratio of the video size to the surface size.
				float wRatio = (float) vWidth / (float) surfaceWidth;
				float hRatio = (float) vHeight / (float) surfaceHeight;
				// Set the media size.
				float mediaHeight, mediaWidth;

				if (wRatio > hRatio) {
					mediaHeight = vHeight / wRatio;
					mediaWidth = vWidth / wRatio;
				} else {
					mediaHeight = vHeight / hRatio;
					mediaWidth = vWidth / hRatio;
				}
				lp.height = (int)mediaHeight;
				lp.width = (int)mediaWidth;
				
				WifiDasApp.d("surfaceHolder:" + lp.width + ", " + lp.height);
				// The computed size is applied to the holder's buffer through setFixedSize.
				surfaceHolder.setFixedSize(lp.width, lp.height);
				// Stored so onConfigurationChanged and setFullScreenLayout can rescale with the
				// same video size.
				videoWidth = vWidth;
				videoHeight = vHeight;
			}
		});
	}

	/**
	 * Set the layout to full screen/unfull screen.
	 * 
	 * @param true: full screen, false: unfull screen.
	 */
	public void setFullScreenLayout(boolean isFullScreen) {
		// Only tablets change header background and padding here. Leaving full screen also stops a
		// running photo slideshow. Video is rescaled and the photo size recomputed to match.
		delayHidePlayerBar();
		
		if (CompatibilityUtil.isTablet()) {
			if (isFullScreen) {
				if (CompatibilityUtil.isTablet()) {
					mediaHeader.setBackgroundResource(R.drawable.player_header_bg_phone);
				}
				mediaContainer.setPadding(0, 0, 0, 0);
			} else {
				if (CompatibilityUtil.isTablet()) {
					mediaHeader.setBackgroundResource(R.drawable.player_header_bg);
				} else {
					mediaHeader.setBackgroundResource(R.drawable.player_header_bg_phone);
				}
				if (mediaType == MediaUtil.mediaType_Photo) {
					stopPhotoSlideShow();
				}
				mediaContainer.setPadding(20, 20, 20, 20);
			}
			scaleVideoSize(videoWidth, videoHeight);
		}
		resetImageView();
	}
	
	/**
	 * Set the time start from 00:00:00.
	 * 
	 * @param time: Milliseconds
	 * @param textView: Component of time text.
	 */
	private void setTime(int time, TextView textView) {
		// Formats milliseconds as mm:ss, adding an hours field only when non-zero. Example:
		// 3725000 gives 1 h, 2 min, 5 s, which formats as "01:02:05"; 65000 gives "01:05".
		String elapsedTime = "";
		int hours = time / 1000 / 3600;
		int minutes = ((time / 1000) % 3600)/60;
		int seconds = (time / 1000) % 60;
		DecimalFormat df = new DecimalFormat("00");
		if (hours >0) {
			elapsedTime = df.format(hours) + ":";
		}
		elapsedTime = elapsedTime + df.format(minutes) + ":" ;
		elapsedTime = elapsedTime + df.format(seconds);
		textView.setText(elapsedTime);
	}

	/**
	 * Show photo by silde show effect.
	 * 
	 * @param true: next photo, false: previous photo.
	 */
	private void showPhoto(boolean isNext) {
		// The effect is looked up from the current settings on every call. It pulls the bitmap
		// through getNextImage and reports the end of the transition to onEnd.
		SlideshowEffect effect = SlideshowEffectManager.getSlideshowEffect(SettingsManager.getSlideShowEffect(), getActivity());
		if (isNext) {
			effect.startAnimation(mediaImage, slideshowEffectListener);
		} else {
			effect.startBackAnimation(mediaImage, slideshowEffectListener);
		}
	}
	
	/**
	 * Show the player bar.
	 */
	private void showPlayerBar()
	{
		// The animation plays only when the bars were hidden, but the hide countdown restarts on
		// every call.
		if (mediaHeader.getVisibility() == View.GONE) {
			mediaHeader.setVisibility(View.VISIBLE);
			mediaFooter.setVisibility(View.VISIBLE);
			mediaHeader.startAnimation(fadeInMoveDownAnimation);
			mediaFooter.startAnimation(fadeInMoveUpAnimation);
		}

		delayHidePlayerBar();
	}
	
	/**
	 * Automatically to silde show. 
	 */
	private void sliderShow() {
		// When idle, it marks the slideshow running, schedules the first advance and on tablets
		// switches to full screen; otherwise it stops the slideshow.
		if (MediaPlayer_Play.getTag().equals("play")) {
			MediaPlayer_Play.setTag("pause");
			MediaPlayer_Play.setImageResource(R.drawable.pause);
			startsliderShow();
			if (CompatibilityUtil.isTablet()) {
				((Main) getActivity()).setToFullScreen(true);
			}
		} else {
			stopPhotoSlideShow();
		}
	}
	
	/**
	 * Start the task that prepares the player for the current media file.
	 */
	private void startRetrieveData() {
		// The field is set before execute, so onPrepared sees a live task for this load.
		cancelRetrieveData();
		playMediaAsyncTask = new PlayMediaAsyncTask();
		playMediaAsyncTask.execute();
	}
	
	private void startsliderShow(){
		delayHidePlayerBar();
		// A new Timer is built on each start because a cancelled Timer accepts no more tasks. Only
		// one advance is scheduled here, and onEnd schedules each next one after its transition.
		sliderShowTimer = new Timer();
		Long delayTime = (long) SettingsManager.getSlideShowDelayTime();
		WifiDasApp.d("delayTime:" + delayTime);
		sliderShowTimer.schedule(new timerTask(), delayTime);
	}
	
	/**
	 * Stop photo silder show.
	 */
	public void stopPhotoSlideShow() {
		// Resets the button to its idle state before cancelling, so onEnd sees "play" and shows
		// the bars instead of rescheduling.
		MediaPlayer_Play.setTag("play");
		MediaPlayer_Play.setImageResource(R.drawable.play);
		stopSliderShow();
	}
	
	private void stopSliderShow(){
		// The timer is cancelled but the field keeps the reference; onEnd only schedules when the
		// tag is "pause", which a stopped slideshow never has.
		if (sliderShowTimer != null) {
			sliderShowTimer.cancel();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {}

	/**
	 * Video playback starts here, once the holder has a surface, and only if no player exists yet.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		WifiDasApp.d("surfaceCreated");
		if (mediaType == MediaUtil.mediaType_Video && player == null) {
			playMedia();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	///////////////////////////////////////
	//////////////// Varaible
	///////////////////////////////////////
	/**
	 * Check player has already played media.
	 */
	public static MediaPlayer player;
	/**
	 * Static playback state shared by every instance: type and path of the current item. mediaType
	 * is compared against the MediaUtil type constants.
	 */
	public static int mediaType = 0;
	public static String mediaPath = "";
	/**
	 * URLs for device-hosted entries or local paths otherwise, in list order; playListIndex points
	 * at the current one.
	 */
	public static ArrayList<String> playList;
	public static int playListIndex = 0;
		
	///////////////////////////////////////
	//////////////// Photo
	///////////////////////////////////////
	private Bitmap srcPhoto;
	protected Bitmap lastPhoto;
	protected int imageOffsetLeft;
	protected int imageOffsetTop;
	/**
	 * Size passed to the image view's notifySizeChanged, computed in resetImageView.
	 */
	private int mediaImageWidth, mediaImageHeight;
	
	///////////////////////////////////////
	//////////////// Thread
	///////////////////////////////////////
	private DelayHidePlayerBar threadHidePlayerBar;
	private PlayMediaAsyncTask playMediaAsyncTask;
	
	/**
	 * Sleeps for the delay, then posts hidePlayerBar to the UI thread unless requestStop was
	 * called. An interrupt during the sleep ends the thread through the catch.
	 */
	private class DelayHidePlayerBar extends Thread {
		private boolean stop = false;

		public void requestStop() {
			stop = true;
		}

		@Override
		public void run() {
			try {
				// Delay time
				int time = 1000 * 10;
				// 1000 * 10 milliseconds, a ten-second wait.
				Thread.sleep(time);

				// Hide play bar
				if (!stop) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							hidePlayerBar();
						}
					});
				}
			} catch (Exception e) {
				WifiDasApp.e("MultiMediaPlayer-DelayHidePlayerBar");
				WifiDasApp.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Loads the current item. onPreExecute shows the loading dialog and releases old players;
	 * doInBackground reads audio artwork and builds and prepares the player; onPostExecute binds
	 * the seek bar, the listeners and the album cover.
	 */
	private class PlayMediaAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The dialog is created with the task, from the context field, so each load has its own
		 * dialog.
		 */
		private LoadingDialog loadingDialog = LoadingDialog.createDialog(context, false);
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url = mediaPath;
				if (mediaPath.indexOf("http://") != -1) {
					url = Uri.encode(mediaPath, ":/?");
				}

				if (mediaType == MediaUtil.mediaType_Audio) {
					try {
						String mp3File = url;
						if (mediaPath.indexOf("http://") != -1) {
							// A remote file is fetched into id3tag.mp3 in the cache directory, so
							// the tag reader can open a local file.
							File mp3FileTemp = new File(Env.CacheDirectory, "id3tag.mp3");
							NetUtil.doDownloadURL(url, mp3FileTemp.getAbsolutePath(), true, 256);
							mp3File = mp3FileTemp.getAbsolutePath();
						}
						
						AudioFile f = AudioFileIO.read(new File(mp3File));
						
						Tag tag = f.getTag();
						if (tag != null) {
							List<Artwork> byteArrayList = tag.getArtworkList();
							// Each artwork entry overwrites the same cover.jpg, so the last one is
							// kept.
							for (Artwork artwork : byteArrayList) {
								byte[] b = artwork.getBinaryData();
								File coverFile = new File(Env.CacheDirectory, "cover.jpg");
								FileOutputStream fos = new FileOutputStream(coverFile.getAbsolutePath());
								fos.write(b);
								fos.flush();
								fos.close();
							}
						}
					} catch (Exception e) {
						// Tag or download errors are only logged; playback still goes ahead
						// without embedded artwork.
						WifiDasApp.e("MultiMediaPlay-PlayAudio");
						WifiDasApp.printStackTrace(e);
					}
				}

				// Create a new media player.
				player = new MediaPlayer();
				player.setOnPreparedListener(MultiMediaPlayer.this);
				player.setOnVideoSizeChangedListener(MultiMediaPlayer.this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (mediaType == MediaUtil.mediaType_Video) {
					// Only video is attached to the surface holder; audio plays with no display.
					player.setDisplay(surfaceHolder);
				}
				player.setScreenOnWhilePlaying(true);
				player.setDataSource(url);
				// prepare blocks on this background thread; any failure makes the task return
				// false.
				player.prepare();
				
				return true;
			} catch (Exception e) {
				WifiDasApp.e("MultiMediaPlay-Play");
				WifiDasApp.printStackTrace(e);
				
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The buttons are unlocked and the dialog closed on both paths, so a failed load does
			// not leave next and previous locked.
			buttonLocker = false;
			loadingDialog.dismiss();
			
			// On failure the user is alerted, the button returns to its play state and any partly
			// built player is released.
			if (!result.booleanValue()) {
				MsgUtil.alert(context, context.getString(R.string.play_fail));
				MediaPlayer_Play.setTag("play");
				MediaPlayer_Play.setImageResource(R.drawable.play);
				if (player != null) {
					player.release();
					player = null;
				}
				return;
			}

			// Update UI control
			totalSec = player.getDuration();
			setTime(totalSec, totalTime);
			seekbar.setMax(totalSec);
			seekbarThread = new Thread(new SeekBarRunnable());
			seekbarThread.start();
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek the player. Progress set by SeekBarRunnable only
					// refreshes the elapsed time label. A drag on device-hosted media while
					// disconnected is ignored, label included.
					if (fromUser) {
						if (NetUtil.isWifiDasUrl(mediaPath) && !WifiDasConnectionManager.instance().isConnect()) {
							return;
						}
						
						player.seekTo(progress);
						seekbar.setProgress(progress);
						delayHidePlayerBar();
					}
					setTime(progress, currentTime);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					delayHidePlayerBar();
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					delayHidePlayerBar();
				}
			});
			player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Converts buffered percent to milliseconds: 40 percent of a 200000 ms track
					// gives 80000.
					seekbar.setSecondaryProgress((percent * totalSec) / 100);
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Finishing a track moves to the next item, and the wrap in playNext starts
					// again from the first.
					playNext();
				}
			});

			// Show the album cover.
			if (mediaType == MediaUtil.mediaType_Audio) {
				// Cover lookup order: artwork embedded in the file, then an album cover path from
				// the current file list (fetched by URL when it is on the device), then the bundled default.
				Bitmap coverBmp = null;
				File coverFile = new File(Env.CacheDirectory, "cover.jpg");
				if (coverFile.exists()) {
					coverBmp = MediaUtil.getBitmap(coverFile.getAbsolutePath());
				}
				if (coverBmp == null) {
					String coverPath = MediaUtil.getAlbumCoverPath(Env.curFileList);
					WifiDasApp.d("coverPath:" + coverPath);
					if (!coverPath.equals("")) {
						if (NetUtil.isWifiDasUrl(coverPath)) {
							coverBmp = MediaUtil.getBitmapByURL(coverPath);
						} else {
							coverBmp = MediaUtil.getBitmap(coverPath);
						}
					}
				}
				if (coverBmp != null) {
					mediaImage.setImageBitmap(coverBmp);
					mediaImage.setScaleType(ScaleType.CENTER_INSIDE);
					mediaImage.setVisibility(View.VISIBLE);
				} else {
					mediaImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover));
					mediaImage.setScaleType(ScaleType.CENTER_INSIDE);
					mediaImage.setVisibility(View.VISIBLE);
				}
			}
			
			// Resume seek.
			if (Env.ResumeMediaPath.equals(mediaPath)) {
				// Seeks to the position onPause saved, but only when the same path is loaded
				// again.
				player.seekTo(Env.ResumeMediaSeek);
				seekbar.setProgress(Env.ResumeMediaSeek);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled load gets no onPostExecute; its loading dialog closes here.
			loadingDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
			
			// Release the current player.
			if (player != null) {
				player.release();
				player = null;
			}
			
			// Stop the play list player.
			if (PlayList.player != null) {
				PlayList.player.release();
				PlayList.player = null;
			}
			
			// Remove cache album cover if exist.
			if (mediaType == MediaUtil.mediaType_Audio) {
				// The old cover file is deleted so the previous track's artwork cannot be picked
				// up for this one.
				File coverFile = new File(Env.CacheDirectory, "cover.jpg");
				if (coverFile.exists()) {
					coverFile.delete();
				}
				
				// Show the default cover.
				mediaImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover));
				mediaImage.setScaleType(ScaleType.CENTER_INSIDE);
				mediaImage.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Polls once a second while a player exists and its position is below the duration. An
	 * interrupt or an exception from the player also ends the loop.
	 */
	private class SeekBarRunnable implements Runnable {
		@Override
		public void run() {
			try {
				while (player != null && player.getCurrentPosition() < totalSec) {
					currentSec = player.getCurrentPosition();
					seekbar.setProgress(currentSec);
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				WifiDasApp.e("MultiMediaPlay-SeekBarRunnable");
				WifiDasApp.printStackTrace(e);
			}
		}
	}
	
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the code here posts view
	 * updates to it.
	 */
	protected Handler uiHandler = new Handler();
	/**
	 * Set by the next, previous and rotate taps, and cleared when a load or photo fetch finishes.
	 */
	protected boolean buttonLocker = false;
	
	private ConnectionListener connectionListener = new ConnectionListener() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected() {
				// On disconnect, if device-hosted media is playing, it clicks the play button. The
				// click handler then pauses audio or video, or stops a running photo slideshow,
				// since pausing is allowed offline.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Check media is play/pause
						boolean mediaIsPlay; 
	
						if (mediaType == MediaUtil.mediaType_Photo) {			// Photo
							mediaIsPlay = MediaPlayer_Play.getTag().equals("pause");
						} else {												// Audio, Video
							mediaIsPlay = ((player==null) ? false:player.isPlaying());
						}
						
						// Pause when the media is from wifidas and being played
						if (NetUtil.isWifiDasUrl(mediaPath )&& mediaIsPlay)
							MediaPlayer_Play.performClick();
					}
				});
			}

			@Override
			public void onLowBattery() {
			}
		};
		
	private SlideshowEffect.SlideshowEffectListener slideshowEffectListener = new SlideshowEffect.SlideshowEffectListener() {
		
		@Override
		public void onStart() {
		}
		
		@Override
		public void onEnd() {
			// While the slideshow runs, each finished transition schedules the next advance;
			// otherwise the bars are shown.
			if (MediaPlayer_Play.getTag().equals("pause") && sliderShowTimer != null) {
				Long delayTime = (long) SettingsManager.getSlideShowDelayTime();
				sliderShowTimer.schedule(new timerTask(), delayTime);
			} else {
				showPlayerBar();
			}
		}
		
		@Override
		public Bitmap getNextImage() {
			// The previous bitmap is recycled before the next one is decoded, from the URL for
			// device-hosted photos or from the path otherwise. resetImageView then sizes the view,
			// and the buttons are unlocked.
			if (srcPhoto != null && !srcPhoto.isRecycled()) {
				srcPhoto.recycle();
			}
			System.gc(); 
			
			if (NetUtil.isWifiDasUrl(mediaPath)) {
				WifiDasApp.d("show photo from wifidas:" + mediaPath);
				srcPhoto = MediaUtil.getBitmapByURL(mediaPath);
			} else {
				WifiDasApp.d("show photo from device:" + mediaPath);
				srcPhoto = MediaUtil.getBitmap(mediaPath);
			}
			resetImageView();
			
			buttonLocker = false;
			
			return srcPhoto;
		}
	};
	
	/**
	 * Runs on the Timer's thread. purge drops cancelled tasks, and playNext is posted to the UI
	 * thread. For photos that starts a transition whose onEnd schedules the next task, which keeps
	 * the slideshow going.
	 */
	private class timerTask extends TimerTask
	{
	    @Override
	    public void run()
	    {
	    	sliderShowTimer.purge();
	    	uiHandler.post(new Runnable(){
	            @Override
	            public void run(){
	            	playNext();
	            }
	        });
	    }
	}
}
