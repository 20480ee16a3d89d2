/*
 * Supplies the move-left transition. Going forward uses the MoveLeft fade-out on the current image
 * and the MoveLeft fade-in on the next one. Going back uses the MoveRight pair instead, so
 * returning to an earlier image reverses the direction.
 */
package com.wellarel.slideshow;

import android.content.Context;
import android.view.animation.Animation;

import com.fujitsu.wifihdd.R;
import com.wellarel.factory.AnimationFactory;

public class MoveLeftSlideshowEffect extends SlideshowEffect {

	public MoveLeftSlideshowEffect(Context context) {
		super(context);
	}

	@Override
	public Animation getBackInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveRightAnimation);
	}

	@Override
	public Animation getBackOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveRightAnimation);
	}

	@Override
	public Animation getInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInMoveLeftAnimation);
	}

	@Override
	public String getName() {
		return getContext().getString(R.string.slideshow_moveleft_name);
	}

	@Override
	public Animation getOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutMoveLeftAnimation);
	}

	@Override
	public String getId() {
		// A fixed identifier that does not vary with the device language, unlike getName's
		// resource string.
		return "SlideshowEffectMoveLeft";
	}

}
