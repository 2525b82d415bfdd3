/*
 * Shows a full-screen, non-focusable popup with a message and looping animations: four coin views,
 * a circle view and a frame animation. The timeout set by setTimeout is read when show is called,
 * so it must be set beforehand. show sets the text, restarts any countdown, and starts the
 * animations only when the window is not already showing. When the countdown ends, the stored
 * Message is sent to its target and the window is dismissed; dismiss itself cancels the timer,
 * drops the message and stops all animations.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ZenteFenLoadingWindow extends PopupWindow {
	/**
	 * Must match the four coin view ids looked up in the constructor.
	 */
	private static final int COIN_IMAGEVIEW_COUNT = 4;
	
	private final ZenteFenCoinImageView[] mCoinImageViews = new ZenteFenCoinImageView[COIN_IMAGEVIEW_COUNT];
	private ZenteFenCircleImageView mCircleImageView;
	
	private ImageView mMoneyAnimationImageView;
	private AnimationDrawable mMoneyAnimationDrawable;
	
	private TextView mMessageTextView;
	private CountDownTimer mCountDownTimer;
	private int mTimeoutDuration;
	/**
	 * Delivered at most once, and cleared on both timeout and dismiss.
	 */
	private Message mMessage;		
	
	public ZenteFenLoadingWindow(Context context) {
		super(context);
		
		final View contentView = View.inflate(context, R.layout.zentefen_loading_window_layout, null);
		setContentView(contentView);

		mMessageTextView = (TextView)contentView.findViewById(R.id.zentefen_loading_window_message_textview_);
		
		mCircleImageView = (ZenteFenCircleImageView)contentView.findViewById(R.id.zentefen_loading_window_circle_imageview_);
		
		mCoinImageViews[0] = (ZenteFenCoinImageView)contentView.findViewById(R.id.zentefen_loading_window_coin_imageview_0);
		mCoinImageViews[1] = (ZenteFenCoinImageView)contentView.findViewById(R.id.zentefen_loading_window_coin_imageview_1);
		mCoinImageViews[2] = (ZenteFenCoinImageView)contentView.findViewById(R.id.zentefen_loading_window_coin_imageview_2);
		mCoinImageViews[3] = (ZenteFenCoinImageView)contentView.findViewById(R.id.zentefen_loading_window_coin_imageview_3);
		
		for (int i = 0; i < mCoinImageViews.length; i++) {
			mCoinImageViews[i].setStartOrder(i);
		}
		
		mMoneyAnimationImageView = (ImageView)contentView.findViewById(R.id.zentefen_loading_window_moneyanim_imageview_);
		// The layout's drawable must be an AnimationDrawable, or this cast throws.
		mMoneyAnimationDrawable = (AnimationDrawable)mMoneyAnimationImageView.getDrawable();
		
		// -1 means no timeout until setTimeout is called.
		mTimeoutDuration = -1;
		
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_03));
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		// Together with setFocusable(false), the popup neither takes focus nor reacts to outside
		// touches.
		setOutsideTouchable(false);
		setFocusable(false);
		
		setAnimationStyle(R.style.zentefen_loadingwindow_anim_style);		
	}
	
	public void setMessage(String message){
		mMessageTextView.setText(message);
	}

	/**
	 * Clearing callbacks on the old drawables stops them from invalidating the views after
	 * replacement. moneyId must be an animation-list resource because of the cast.
	 * setOneShot(false) makes it loop, and setVisible(true, true) restarts it from the first
	 * frame.
	 */
	public void setImages(int coinId, int circleId, int moneyId){
		for(int i = 0; i < mCoinImageViews.length; ++i){
			mCoinImageViews[i].getDrawable().setCallback(null);
			mCoinImageViews[i].setImageResource(coinId);
		}
		mCircleImageView.getDrawable().setCallback(null);
		mCircleImageView.setImageResource(circleId);
		
		mMoneyAnimationDrawable.setCallback(null);
		mMoneyAnimationImageView.setImageResource(moneyId);
		mMoneyAnimationDrawable = (AnimationDrawable)mMoneyAnimationImageView.getDrawable();
		mMoneyAnimationDrawable.setOneShot(false);
		mMoneyAnimationDrawable.setVisible(true, true);
	}
	
	private void startAllAnimation(){
		mMoneyAnimationDrawable.start();
		mCircleImageView.startAnimation();
		for(ZenteFenCoinImageView coin : mCoinImageViews){
			coin.startAnimation();
		}
	}
	
	private void stopAllAnimation(){
		mMoneyAnimationDrawable.stop();
		mCircleImageView.stopAnimation();
		for(ZenteFenCoinImageView coin : mCoinImageViews){
			coin.stopAnimation();
		}		
	}
	
	/**
	 * Calling show while already showing updates the text and restarts the timer, but it neither
	 * restarts the animations nor moves the window. A previous pending Message is replaced without
	 * being sent.
	 */
	public void show(View view, String msg, Message msgTimeout){
		setMessage(msg);

		mMessage = msgTimeout;
		
		if(mCountDownTimer != null)
		{
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		if(mTimeoutDuration > 0){
		
			// Only onFinish matters; ticks every 1000 ms are ignored. Example: setTimeout(5) gives
			// 5000 ms.
			mCountDownTimer = new CountDownTimer(mTimeoutDuration, 1000) {
				
				public void onTick(long millisUntilFinished) {
				}
				
				public void onFinish() {
					// The message is sent before dismiss, which would otherwise clear it.
					if(mMessage != null){
						mMessage.sendToTarget();
					}
					mMessage = null;
					dismiss();
				}
			};
			mCountDownTimer.start();
		}
		
		if(!isShowing()){
			startAllAnimation();
			super.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}
	
	public void setTimeout(int seconds){
		// Zero and negative values both disable the timeout, since show requires a duration above
		// 0. Example: 3 gives 3000 ms, but values above about 2,147,483 seconds overflow to
		// negative and also disable it.
		mTimeoutDuration = seconds >= 0 ? seconds * 1000 : -1;
	}

	@Override
	public void dismiss() {
		// Also runs from the countdown's onFinish.
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
		}
		
		mMessage = null;
		mCountDownTimer = null;
		
		stopAllAnimation();
				
		super.dismiss();
	}

}
