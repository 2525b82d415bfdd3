package com.zentefen.ToolBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * A coin that hops up and down. Coins with a higher start order begin later, so a row of them
 * moves as a wave.
 */
public class ZenteFenCoinImageView extends ImageView {
	private static final long HOP_DURATION = 400;
	private static final long ORDER_DELAY = 150;

	private int mStartOrder;

	public ZenteFenCoinImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStartOrder(int order) {
		mStartOrder = order;
	}

	public void startAnimation() {
		Animation hop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f);
		hop.setDuration(HOP_DURATION);
		hop.setStartOffset(mStartOrder * ORDER_DELAY);
		hop.setRepeatMode(Animation.REVERSE);
		hop.setRepeatCount(Animation.INFINITE);
		startAnimation(hop);
	}

	public void stopAnimation() {
		clearAnimation();
	}
}
