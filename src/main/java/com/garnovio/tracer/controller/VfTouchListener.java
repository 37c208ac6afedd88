/*
 * Turns horizontal swipes on a ViewFlipper into a change of the shown category. It remembers where
 * the finger went down. On lift it accepts a move longer than 50 dp and wider than tall, computes
 * the neighbouring index with wrap-around, and passes it to the TracerActivity the context must
 * be.
 */
package com.garnovio.tracer.controller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.garnovio.tracer.TracerActivity;

public class VfTouchListener implements View.OnTouchListener {
	private Context context;
	private ViewFlipper viewFlipper;
	private float downX, downY;

	public VfTouchListener(Context context, ViewFlipper viewFlipper) {
		this.context = context;
		this.viewFlipper = viewFlipper;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			float swipe = 50 * context.getResources().getDisplayMetrics().density;
			if (Math.abs(dx) > swipe && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				// Adding count - 1 instead of subtracting 1 keeps the sum non-negative: with 3
				// lists and list 0 shown, a right swipe gives (0 + 2) % 3 = 2.
				int count = viewFlipper.getChildCount();
				// a swipe to the left shows the next category, to the right the one before
				int index = (viewFlipper.getDisplayedChild() + (dx < 0 ? 1 : count - 1)) % count;
				((TracerActivity) context).mainflater.vftouchchange(index);
				return true;
			}
		}
		// Unhandled events return false, so the list still scrolls and takes taps.
		return false;
	}
}
