/*
 * Builds slideshow effect objects, either one chosen by its name key or the full set of five in a
 * fixed order. The effect key stored by SettingsManager is one of these constants, so a stored key
 * maps back to the matching effect.
 */
package com.wellarel.manager;

import android.content.Context;

import com.wellarel.slideshow.FadeInSlideshowEffect;
import com.wellarel.slideshow.MoveDownSlideshowEffect;
import com.wellarel.slideshow.MoveLeftSlideshowEffect;
import com.wellarel.slideshow.MoveRightSlideshowEffect;
import com.wellarel.slideshow.MoveUpSlideshowEffect;
import com.wellarel.slideshow.SlideshowEffect;

import java.util.ArrayList;

public class SlideshowEffectManager {
	public static String FadeIn = "SlideshowEffectFadeIn";
	public static String MoveDown = "SlideshowEffectMoveDown";
	public static String MoveUp = "SlideshowEffectMoveUp";
	public static String MoveLeft = "SlideshowEffectMoveLeft";
	public static String MoveRight = "SlideshowEffectMoveRight";
	
	/**
	 * Compares by string content and returns null for an unknown name; a null name throws
	 * NullPointerException. For example, the MoveLeft key yields a new MoveLeftSlideshowEffect.
	 */
	public static SlideshowEffect getSlideshowEffect(String name, Context context){
		SlideshowEffect effect = null;
		
		if(name.equals(FadeIn)){
			effect = new FadeInSlideshowEffect(context);
		} else if(name.equals(MoveDown)) {
			effect = new MoveDownSlideshowEffect(context);
		} else if(name.equals(MoveUp)) {
			effect = new MoveUpSlideshowEffect(context);
		} else if(name.equals(MoveLeft)) {
			effect = new MoveLeftSlideshowEffect(context);
		} else if(name.equals(MoveRight)) {
			effect = new MoveRightSlideshowEffect(context);
		}
		
		return effect;
	}
	/**
	 * Returns a new list of new instances on each call, ordered fade in, move down, move up, move
	 * left, move right.
	 */
	public static ArrayList<SlideshowEffect> getSlideshowEffects(Context context){
		ArrayList<SlideshowEffect> list = new ArrayList<SlideshowEffect>();
		list.add(new FadeInSlideshowEffect(context));
		list.add(new MoveDownSlideshowEffect(context));
		list.add(new MoveUpSlideshowEffect(context));
		list.add(new MoveLeftSlideshowEffect(context));
		list.add(new MoveRightSlideshowEffect(context));

		return list;
	}
}
