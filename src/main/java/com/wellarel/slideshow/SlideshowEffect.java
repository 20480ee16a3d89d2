/*
 * Base for slideshow transitions. A subclass supplies four animations plus a name and an id.
 * startAnimation or startBackAnimation then plays the out animation on a TouchImageView, swaps in
 * the next bitmap, and plays the in animation. The caller's SlideshowEffectListener hears onStart
 * before the out animation, supplies the image through getNextImage at the swap, and hears onEnd
 * after the in animation. In-animation events are also relayed to a separate listener.
 */
package com.wellarel.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.animation.Animation;

import com.wellarel.wifidas.pad.Env;
import com.wellarel.wifidas.pad.TouchImageView;

public abstract class SlideshowEffect {
	
	private Context context;
	
	protected int outAnimationTime = 250;
	/**
	 * Starts as a no-op listener so that doAnimation can relay events without a null check.
	 * setInAnimationListener replaces it.
	 */
	private Animation.AnimationListener inAnimationListener;

	public interface SlideshowEffectListener {
		void onStart();
		void onEnd();
		Bitmap getNextImage();
	}
	
	public SlideshowEffect (Context context) {
		this.context = context;
		inAnimationListener = new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {}
			@Override	public void onAnimationRepeat(	Animation animation	) {}
			@Override	public void onAnimationStart(Animation animation) {}
	    };
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public void setInAnimationListener(Animation.AnimationListener listener) {
		inAnimationListener = listener;
	}
	
	public abstract Animation getInAnimation();
	public abstract Animation getBackInAnimation();	
	public abstract Animation getOutAnimation();
	public abstract Animation getBackOutAnimation();
	public abstract String getName();
	public abstract String getId();
	
	public void setOutAnimationListener(Animation.AnimationListener listener) {
	}
	
	public void startAnimation(final TouchImageView view, final SlideshowEffectListener listener) {
		doAnimation(view, listener, getInAnimation(), getOutAnimation());
	}
	
	public void startBackAnimation(final TouchImageView view, final SlideshowEffectListener listener) {
		doAnimation(view, listener, getBackInAnimation(), getBackOutAnimation());
	}
	
	// 先播放outAnimation，结束后换成下一张图片再播放inAnimation
	private void doAnimation(final TouchImageView view, final SlideshowEffectListener listener, final Animation inAnimation, Animation outAnimation) {
		view.setDrawingCacheEnabled(true);	
		// onEnd is reported from the in animation's end, so the cycle closes only after the new
		// image has finished appearing. The extra listener receives the in Animation object
		// itself.
		inAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				inAnimationListener.onAnimationEnd(inAnimation);
				listener.onEnd();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				inAnimationListener.onAnimationRepeat(inAnimation);
			}

			@Override
			public void onAnimationStart(Animation animation) {
				inAnimationListener.onAnimationStart(inAnimation);
			}
			
		});
		// When the old image finishes leaving, a low-priority thread only posts the swap to the
		// view. The image fetch, rotation, view update and in animation therefore all run through
		// view.post on the UI thread.
		outAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override	
			public void onAnimationEnd(Animation animation) {	
				Thread loop = new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							// A detached view keeps the task until it is attached again, when the
							// in animation starts and onEnd fires.
							view.post(new Runnable(){
								@Override
								public void run() {
									Matrix mMatrix = new Matrix();
									// Rotates by Env.ImageRotate degrees. createBitmap applies the
									// matrix to a copy, so with 90 a 400x300 source becomes
									// 300x400.
									mMatrix.postRotate(Env.ImageRotate);
									
									// getNextImage must return a non-null bitmap. The try above
									// wraps only the post call, so anything thrown here happens
									// inside the posted task, outside it.
									Bitmap resource = listener.getNextImage();
									Bitmap rotateBitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), mMatrix, true);
									
									view.setImageBitmapWithParent(rotateBitmap, listener);
									view.startAnimation(inAnimation);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}){};
				loop.setPriority(Thread.MIN_PRIORITY);
				loop.start();  
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// onStart is called synchronously on the caller's thread, before the out animation is
		// started.
		listener.onStart();
		view.startAnimation(outAnimation);
	}

}
