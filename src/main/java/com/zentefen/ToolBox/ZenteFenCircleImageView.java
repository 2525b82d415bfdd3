package com.zentefen.ToolBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A circle that turns around its centre while the animation runs.
 */
public class ZenteFenCircleImageView extends ImageView {
	private static final long TURN_DURATION = 1000;

	public ZenteFenCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAnimation() {
		Animation turn = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(TURN_DURATION);
		turn.setInterpolator(new LinearInterpolator());
		turn.setRepeatCount(Animation.INFINITE);
		startAnimation(turn);
	}

	public void stopAnimation() {
		clearAnimation();
	}
}
