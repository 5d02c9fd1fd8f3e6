/*
 * Stand-in for the android-viewbadger library (com.readystatesoftware.viewbadger), which no
 * registry here serves. Written from this app's calls: a small text badge laid over a target
 * view, shown and hidden on demand.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setPadding(8, 2, 8, 2);
		setVisibility(GONE);
		if (Build.VERSION.SDK_INT >= 21) {
			// above a raised target such as a button
			setElevation(20);
		}
		setBadgePosition(POSITION_BOTTOM_RIGHT);
		if (target != null && target.getParent() instanceof ViewGroup) {
			// The target and the badge share a frame placed where the target was.
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			frame.addView(target);
			frame.addView(this);
			parent.addView(frame, index, params);
		}
	}

	public void setBadgePosition(int position) {
		int gravity = position == POSITION_CENTER ? Gravity.CENTER : Gravity.BOTTOM | Gravity.RIGHT;
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
	}

	public void setBadgeBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
