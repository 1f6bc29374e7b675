/*
 * Plays an endless back-and-forth sweep of two loading images while scanning. startAnimate runs
 * doAnimate once; each pass resets both images off to either side, shows them and slides one of
 * them for 3 s, alternating between the two, and the end listener starts the next pass while
 * isRunning holds. stopAnimate clears the flag and cancels the animator, whose listener then hides
 * both images.
 */
package com.minotro.magicaca.component.scan;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;

public class ViewScanProgress extends EBaseView {

	private ImageView imgLoading = null;
	private ImageView imgLoadingRevert = null;	
	
	private boolean isToRight = false;
	private boolean isRunning = false;
	private ObjectAnimator ani= null;
	
	public ViewScanProgress(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initChildren();
	}

	private void initChildren() {
		
		imgLoading = new ImageView(ctx);
		imgLoading.setImageResource(R.drawable.loading);
		this.addView(imgLoading);
		imgLoading.setVisibility(View.GONE);
		
		imgLoadingRevert = new ImageView(ctx);
		imgLoadingRevert.setImageResource(R.drawable.loading_revert);
		this.addView(imgLoadingRevert);
		imgLoadingRevert.setVisibility(View.GONE);
	}
	
	public void startAnimate()
	{
		// Guards against starting a second chain of animators while one is running.
		if (!isRunning)
		{
			isToRight = true;
			isRunning = true;
			doAnimate();
		}
	}

	private void doAnimate() {
		
		// With an intrinsic width of 300, imgLoading starts at -300 and slides to 100, or
		// imgLoadingRevert starts at 300 and slides to -100.
		int width = imgLoading.getDrawable().getIntrinsicWidth();
		imgLoading.setX(-width);
		imgLoadingRevert.setX(width);
		
		showImg();
		
		if (isToRight)
			ani = ObjectAnimator.ofFloat(imgLoading, "x", width/3);
		else
			ani = ObjectAnimator.ofFloat(imgLoadingRevert, "x", -width/3);
		
		ani.setDuration(3000);
		ani.start();
		ani.addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (isRunning) doAnimate(); else hideImg();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				hideImg();
			}
			
		});
		
		// Flipped after this pass is set up, so the next pass started from onAnimationEnd moves
		// the other image.
		isToRight = !isToRight;
	}

	private void showImg()
	{
		imgLoading.setVisibility(View.VISIBLE);
		imgLoadingRevert.setVisibility(View.VISIBLE);
	}
	
	private void hideImg()
	{
		imgLoading.setVisibility(View.GONE);
		imgLoadingRevert.setVisibility(View.GONE);
	}
	
	public void stopAnimate()
	{
		isRunning = false;
		if (ani != null) ani.cancel();
	}
}
