/*
 * Supplies the plain fade transition. Forward and back are identical: the factory's
 * FadeInAnimation is used for the incoming image and FadeOutAnimation for the outgoing one, so
 * paging direction makes no visible difference.
 */
package com.wellarel.slideshow;

import android.content.Context;
import android.view.animation.Animation;

import com.fujitsu.wifihdd.R;
import com.wellarel.factory.AnimationFactory;

public class FadeInSlideshowEffect extends SlideshowEffect {

	public FadeInSlideshowEffect(Context context) {
		super(context);
	}

	@Override
	public Animation getBackInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInAnimation);
	}

	@Override
	public Animation getBackOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutAnimation);
	}

	@Override
	public Animation getInAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeInAnimation);
	}

	@Override
	public String getName() {
		return getContext().getString(R.string.slideshow_fadein_name);
	}

	@Override
	public Animation getOutAnimation() {
		return AnimationFactory.getAnimation(AnimationFactory.FadeOutAnimation);
	}

	@Override
	public String getId() {
		// A fixed identifier that does not vary with the device language, unlike getName, which
		// reads a string resource through the context.
		return "SlideshowEffectFadeIn";
	}

}
