/*
 * Maps a fixed set of name keys to view animations loaded from the app's animation resources.
 * Callers pass one of the public key constants to getAnimation. It compares the name by string
 * content and loads the matching resource with the application's base context, so callers need no
 * Context of their own.
 */
package com.wellarel.factory;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fujitsu.wifihdd.R;
import com.wellarel.wifidas.pad.WifiDasApp;

public class AnimationFactory {
	/**
	 * The keys are public and non-final, so reassigning one changes which string getAnimation
	 * matches for that animation.
	 */
	public static String FadeInAnimation = "FadeInAnimation";
	public static String FadeInMoveDownAnimation = "FadeInMoveDownAnimation";
	public static String FadeInMoveUpAnimation = "FadeInMoveUpAnimation";
	public static String FadeInMoveLeftAnimation = "FadeInMoveLeftAnimation";
	public static String FadeInMoveRightAnimation = "FadeInMoveRightAnimation";

	public static String FadeOutAnimation = "FadeOutAnimation";
	public static String FadeOutMoveDownAnimation = "FadeOutMoveDownAnimation";
	public static String FadeOutMoveUpAnimation = "FadeOutMoveUpAnimation";
	public static String FadeOutMoveLeftAnimation = "FadeOutMoveLeftAnimation";
	public static String FadeOutMoveRightAnimation = "FadeOutMoveRightAnimation";
	
	/**
	 * Returns null for a name that matches no key, and throws NullPointerException for a null name
	 * because equals is called on it. AnimationUtils.loadAnimation builds a new object on each
	 * call, so a caller can change its duration or listener without touching the animation another
	 * caller holds.
	 */
	public static Animation getAnimation(String name){
		// The context comes from the application instance rather than from a caller, so the result
		// does not depend on any Activity.
		Context context = WifiDasApp.instance().getBaseContext();
		Animation animation = null;
		
		if(name.equals(FadeInAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		} else if(name.equals(FadeInMoveDownAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_down);
		} else if(name.equals(FadeInMoveUpAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_up);
		} else if(name.equals(FadeInMoveLeftAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_left);
		} else if(name.equals(FadeInMoveRightAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_right);
		} else if(name.equals(FadeOutAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		} else if(name.equals(FadeOutMoveDownAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_down);
		} else if(name.equals(FadeOutMoveUpAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_up);
		} else if(name.equals(FadeOutMoveLeftAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_left);
		} else if(name.equals(FadeOutMoveRightAnimation)){
			animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_right);
		}
		
		return animation;
	}
}
