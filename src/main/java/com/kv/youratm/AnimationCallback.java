/*
 * Callback that AnimationHelper.animate invokes after an animation ends.
 */
package com.kv.youratm;

public interface AnimationCallback {
	public void onAnimationFinished();
}
