/*
 * Supplies the move-down transition. Going forward uses the MoveDown fade-out on the current image
 * and the MoveDown fade-in on the next one. Going back swaps in the MoveUp pair, so the motion
 * runs the opposite way.
 */
package com.wellarel.slideshow;

import android.content.Context;
import android.view.animation.Animation;

import com.fujitsu.wifihdd.R;
import com.wellarel.factory.AnimationFactory;

public class MoveDownSlideshowEffect extends SlideshowEffect {

	public MoveDownSlideshowEffect(Context context) {
		super(context);
	}

	@Override
	public Animation getBackInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveUpAnimation);
	}

	@Override
	public Animation getBackOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveUpAnimation);
	}

	@Override
	public Animation getInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveDownAnimation);
	}

	@Override
	public String getName() {
		return getContext().getString(R.string.slideshow_movedown_name);
	}

	@Override
	public Animation getOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveDownAnimation);
	}

	@Override
	public String getId() {
		// A fixed identifier that does not vary with the device language, unlike getName's
		// resource string.
		return "SlideshowEffectMoveDown";
	}

}
