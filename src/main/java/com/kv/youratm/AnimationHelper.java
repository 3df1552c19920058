/*
 * Runs view animations loaded from animation resources. Each public fade or slide method hands
 * animate a resource id and the visibility the view should have afterwards: VISIBLE for the
 * in-animations and GONE for the out-animations. The view is made visible before the animation
 * starts. The target visibility and the optional callback are applied only when the animation
 * ends.
 */
package com.kv.youratm;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {
	private Context mContext;

	public AnimationHelper(Context context) {
		mContext = context;
	}

	public void fadeIn(final View view, AnimationCallback callback) {
		animate(R.anim.fade_in, view, callback, View.VISIBLE);
	}

	public void fadeOut(final View view, AnimationCallback callback) {
		animate(R.anim.fade_out, view, callback, View.GONE);
	}

	public void slideInTop(final View view, AnimationCallback callback) {
		animate(R.anim.top_slide_down, view, callback, View.VISIBLE);
	}

	public void slideOutTop(final View view, AnimationCallback callback) {
		animate(R.anim.top_slide_up, view, callback, View.GONE);
	}

	public void slideInBottom(final View view, AnimationCallback callback) {
		animate(R.anim.slide_up, view, callback, View.VISIBLE);
	}

	public void slideOutBottom(final View view, AnimationCallback callback) {
		animate(R.anim.slide_down, view, callback, View.GONE);
	}

	public void animate(int animationResourceId, final View view, final AnimationCallback callback, final int visibility) {
		// The view is forced visible first so that an in-animation on a GONE view can actually be
		// seen.
		view.setVisibility(View.VISIBLE);
		final Animation a = AnimationUtils.loadAnimation(mContext,
				animationResourceId);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility is applied only at the end, so an out-animation plays fully before
				// the view leaves the layout.
				view.setVisibility(visibility);
				// The callback is optional; null just skips notification.
				if (callback != null)
					callback.onAnimationFinished();
			}
		});
		view.startAnimation(a);
	}
}
