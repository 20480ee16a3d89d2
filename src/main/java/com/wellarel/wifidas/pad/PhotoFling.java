/*
 * Shows photos in a swipeable FlingView, with a header and a footer bar that fade out five seconds
 * after the last interaction that restarts their countdown. Touches go through a GestureDetector
 * with this fragment as its listener: a scroll drags the view, a fling or lifting the finger asks
 * it to settle, and a touch down shows the bars again. Play toggles a Timer-driven slideshow in
 * which each task schedules the next one. Next and Prev step one photo, within the list bounds.
 * onResume sets the screen orientation, and onDestroyView stops the slideshow.
 */
package com.wellarel.wifidas.pad;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.manager.SettingsManager;
import com.wellarel.util.CompatibilityUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoFling extends WifiDasFragment implements GestureDetector.OnGestureListener{

	private View v;
	private ImageView MediaPlayer_FullScreen,MediaPlayer_Play,
	MediaPlayer_Next,MediaPlayer_Prev;
	/**
	 * The field is static, so it holds the name label of the most recently created view, shared
	 * across all instances.
	 */
	public static TextView FileName;
	private RelativeLayout mediaFooter,mediaHeader;	
	private GestureDetector myGesture;
	private Animation fadeInMoveDownAnimation,fadeInMoveUpAnimation,
	fadeOutMoveDownAnimation,fadeOutMoveUpAnimation;	
	/**
	 * Only the latest hide thread is referenced. Older threads are told to stop but keep sleeping
	 * until their five seconds are up.
	 */
	private DelayHidePlayerBar threadHidePlayerBar;
	private FlingView flingView; 
	private Timer slidershowTimer;	
	/**
	 * The Handler binds to the Looper of the thread that constructs the fragment, so runnables
	 * posted from the hide threads and the timer thread run there.
	 */
	protected Handler uiHandler = new Handler();
	
	public PhotoFling(){
		super();
	}
	public PhotoFling(View inflater){
		super(inflater);
	}
	
	/**
	 * Sleeps 5000 ms, then posts hidePlayerBar unless requestStop was called in the meantime.
	 * Stopping sets a flag and does not interrupt the sleep.
	 */
	private class DelayHidePlayerBar extends Thread {
		private boolean stop = false;

		public void requestStop() {
			stop = true;
		}

		public void run() {
			try {
				sleep(5000L);
				if (!stop) {
					uiHandler.post(new Runnable() {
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
	 * Restarts the five-second countdown. Taps at 0 s and at 3 s hide the bars at 8 s, because the
	 * first thread is told to stop.
	 */
	private void delayHidePlayerBar() {
		if (threadHidePlayerBar != null) {
			threadHidePlayerBar.requestStop();
			threadHidePlayerBar = null;
		}
		threadHidePlayerBar = new DelayHidePlayerBar();
		threadHidePlayerBar.start();
	}	
	
	private void hidePlayerBar() {
		// If the bars are already hidden, the method returns so that the fade-out animation is not
		// played again.
		if (mediaHeader.getVisibility() == View.GONE)
			return;

		mediaHeader.startAnimation(fadeOutMoveUpAnimation);
		mediaFooter.startAnimation(fadeOutMoveDownAnimation);

		// The header's visibility serves as the bar state that showPlayerBar and onDown read.
		mediaHeader.setVisibility(View.GONE);
		mediaFooter.setVisibility(View.GONE);
	}	
	
	/**
	 * Each run posts to the UI thread, advances one slide, then schedules a fresh task with the
	 * current delay setting. A changed delay therefore applies from the next slide on. A run
	 * posted just before the slideshow stopped finds its timer gone and does nothing.
	 */
	private class slideshowTask extends TimerTask{
		/**
		 * The timer is captured when the task is constructed, so startsliderShow must assign the
		 * new Timer before it creates the task.
		 */
		private final Timer timer = slidershowTimer;
		public void run(){
			// Timer.purge removes cancelled tasks from this timer's queue.
			timer.purge();
			uiHandler.post(new Runnable(){
				public void run(){
					// The timers are compared by identity. A restart creates a new Timer, so a run
					// belonging to the old timer does nothing even while a new slideshow is
					// running.
					if (timer != slidershowTimer)
						return;
					flingView.nextSlideshow();
					Long delayTime = (long) SettingsManager.getSlideShowDelayTime();					
					// slidershowTimer equals the captured timer at this point, so the chain of
					// tasks stays on one timer.
					slidershowTimer.schedule(new slideshowTask(),delayTime);
				}
			});
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// Routes the touches forwarded by the listener below to this fragment's OnGestureListener
		// methods.
		myGesture = new GestureDetector(this);
		
		v = inflater.inflate(R.layout.photofling,
				container, false);
		
		FileName = (TextView) v.findViewById(R.id.media_fileName);
		MediaPlayer_FullScreen = (ImageView) v
				.findViewById(R.id.media_fullscreen);
		MediaPlayer_Play = (ImageView) v.findViewById(R.id.media_play);
		MediaPlayer_Next = (ImageView) v.findViewById(R.id.media_next);
		MediaPlayer_Prev = (ImageView) v.findViewById(R.id.media_previous);
		
		flingView =(FlingView) v.findViewById(R.id.fling_view);
		flingView.init();		
		
		// On finger-up, flingView.onFling(0) runs before the detector sees the event. If the
		// detector then recognises a fling, onFling runs a second time with the real velocity.
		flingView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
            	int action = motionEvent.getAction();           	
            	WifiDasApp.d("PhotoFling:OnTouch:Action="+action);
            	if(action == MotionEvent.ACTION_UP){
            		WifiDasApp.d("MotionEvent.ACTION_UP");
            		flingView.onFling(0);
            	}
                // onDown returns true, so the detector keeps receiving the rest of each gesture.
                return myGesture.onTouchEvent(motionEvent);              
            }
        });
		
		
		fadeInMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in_and_move_down);
		fadeInMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in_and_move_up);
		fadeOutMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out_and_move_down);
		fadeOutMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_out_and_move_up);		
		
		mediaHeader = (RelativeLayout) v.findViewById(R.id.media_header);
		
		if(CompatibilityUtil.isPhone()){
			mediaHeader.setBackgroundResource(R.drawable.player_header_bg_phone);
			MediaPlayer_FullScreen.setVisibility(View.GONE);
		}
		
		mediaFooter = (RelativeLayout) v.findViewById(R.id.media_footer);
			
		// The bars start out visible and hide after five seconds unless the user interacts first.
		delayHidePlayerBar();
		
		MediaPlayer_Play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				WifiDasApp.d("PhotoFling-MediaPlayer_Next");
				delayHidePlayerBar();
				
				// The button's tag holds its state, "play" or "pause", and it must be non-null
				// before the first click.
				if (MediaPlayer_Play.getTag().equals("play")) {
					MediaPlayer_Play.setTag("pause");
					MediaPlayer_Play.setImageResource(R.drawable.pause);
					startsliderShow();
					// On tablets, starting the slideshow also switches the activity to full
					// screen; stopping it does not switch back.
					if (CompatibilityUtil.isTablet()){
						Main activity = (Main) getActivity();
						activity.setToFullScreen(true);
					}
						
				} else {
					MediaPlayer_Play.setTag("play");
					MediaPlayer_Play.setImageResource(R.drawable.play);
					stopSliderShow();
				}

			}
		});
		
		MediaPlayer_Next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				WifiDasApp.d("PhotoFling-MediaPlayer_Next");
				delayHidePlayerBar();				
				// The last index is ListSize - 1. With 5 photos at position 4, a tap is only
				// logged.
				if(flingView.position >= flingView.ListSize -1){
					WifiDasApp.d("PhotoFling-MediaPlayer_Next --> This is the last!!");
				}else{
					flingView.nextAnimation(1);	
				}				
			}
		});
		
		MediaPlayer_Prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				WifiDasApp.d("PhotoFling-MediaPlayer_Prev");
				delayHidePlayerBar();
				// At position 0 there is no previous photo, so the tap is only logged.
				if(flingView.position <= 0){
					WifiDasApp.d("PhotoFling-MediaPlayer_Prev --> This is the first!!");				
				}else{
					flingView.nextAnimation(-1);
				}				
			}
		});
		
		return v;

	}

	@Override
	public boolean onDown(MotionEvent event) {
		// When the bars are already visible, a touch down does not restart their countdown. Only a
		// fling and the Play, Next and Prev buttons restart it.
		if(mediaHeader.getVisibility() != View.VISIBLE){
			showPlayerBar();	
		}		
		return true;
	}
	
	private void showPlayerBar(){
		// If the bars are already visible, only the countdown restarts and no fade-in is played.
		if (mediaHeader.getVisibility() == View.GONE) {
			mediaHeader.setVisibility(View.VISIBLE);
			mediaFooter.setVisibility(View.VISIBLE);
			mediaHeader.startAnimation(fadeInMoveDownAnimation);
			mediaFooter.startAnimation(fadeInMoveUpAnimation);
		}
		delayHidePlayerBar();
		
	}
	
	@Override
	public void onLongPress(MotionEvent event) {
	
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		
		WifiDasApp.d("velocityX = "+velocityX+"; velocityY = "+velocityY);
		// The horizontal velocity is negated before it is passed on, so a rightward swipe
		// (positive velocityX) reaches flingView as a negative value.
		flingView.onFling((int) -velocityX);
		delayHidePlayerBar();
		return true;			
	}
	
	
	@Override
	public void onResume(){
		WifiDasApp.v("PhotoFling - onResume");
		
		// In full screen and on phones the sensor decides the orientation; tablets that are not in
		// full screen are locked to landscape.
		if(((Main)getActivity()).isFullScreen()){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{			
			if(CompatibilityUtil.isPhone()){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}else if(CompatibilityUtil.isTablet()){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		super.onResume();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		
		WifiDasApp.d("distanceX = "+distanceX+"; distanceY = "+distanceY);
		// The cast binds before the multiplication, so the fraction is truncated first. A
		// distanceX of 3.7 becomes 3 and then -3.
		flingView.handleScroll((int)distanceX * -1);	
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
		WifiDasApp.d("PhotoFlibg-onShowPress");
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Returning false leaves taps unconsumed; bringing the bars back is handled in onDown.
		return false;
	}
	
	
	private void startsliderShow(){		
		delayHidePlayerBar();	
		// Each start creates a new Timer, so a pending run from an older timer sees that it is
		// stale.
		slidershowTimer = new Timer();
		Long delayTime = (long) SettingsManager.getSlideShowDelayTime();
		WifiDasApp.d("delayTime:"+delayTime);
		slidershowTimer.schedule(new slideshowTask(),delayTime);
	}
	
	private void stopSliderShow(){
		// Timer.cancel discards the scheduled tasks, and clearing the field makes any run that was
		// already posted return without acting.
		if(slidershowTimer!=null) slidershowTimer.cancel();
		slidershowTimer = null;
	}

	@Override
	public void onDestroyView() {
		// a slideshow stops with the view it runs on
		stopSliderShow();
		super.onDestroyView();
	}
	
}
