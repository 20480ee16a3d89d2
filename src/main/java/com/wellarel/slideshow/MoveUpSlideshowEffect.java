/*
 * Supplies the move-up transition. Going forward uses the MoveUp fade-out on the current image and
 * the MoveUp fade-in on the next one. Going back swaps in the MoveDown pair, so the motion runs
 * the opposite way.
 */
package com.wellarel.slideshow;

import android.content.Context;
import android.view.animation.Animation;

import com.fujitsu.wifihdd.R;
import com.wellarel.factory.AnimationFactory;

public class MoveUpSlideshowEffect extends SlideshowEffect {

	public MoveUpSlideshowEffect(Context context) {
		super(context);
	}

	@Override
	public Animation getBackInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveDownAnimation);
	}

	@Override
	public Animation getBackOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveDownAnimation);
	}

	@Override
	public Animation getInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveUpAnimation);
	}

	@Override
	public String getName() {
		return getContext().getString(R.string.slideshow_moveup_name);
	}

	@Override
	public Animation getOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveUpAnimation);
	}

	@Override
	public String getId() {
		// A fixed identifier that does not vary with the device language, unlike getName's
		// resource string.
		return "SlideshowEffectMoveUp";
	}

}
