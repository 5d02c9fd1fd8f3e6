/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu:library), which no
 * registry here serves. Written from this app's calls: it wraps the activity's content and shows
 * the menu layout beside it when toggled. No dragging, shadow, fade or animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	private final Activity activity;
	private final FrameLayout menuFrame;
	private final FrameLayout contentFrame;
	private OnOpenListener openListener;

	public SlidingMenu(Activity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(HORIZONTAL);
		menuFrame = new FrameLayout(activity);
		menuFrame.setVisibility(GONE);
		contentFrame = new FrameLayout(activity);
		addView(menuFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(contentFrame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidth(int width) {
	}

	public void setFadeDegree(float degree) {
	}

	/** Moves the activity's content views into this menu's content frame. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			contentFrame.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		menuFrame.getLayoutParams().width = width;
	}

	/** Inflates the menu with the activity as context, so its android:onClick handlers are the activity's. */
	public void setMenu(int layoutId) {
		menuFrame.removeAllViews();
		LayoutInflater.from(activity).inflate(layoutId, menuFrame, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public boolean isMenuShowing() {
		return menuFrame.getVisibility() == VISIBLE;
	}

	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			menuFrame.setVisibility(GONE);
		} else {
			menuFrame.setVisibility(VISIBLE);
			if (openListener != null) {
				openListener.onOpen();
			}
		}
	}
}
