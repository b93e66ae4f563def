/*
 * Keeps a content view above the soft keyboard by watching global layout changes and setting the
 * height in its FrameLayout params.
 */
package com.ig.live.chat.call.app.util;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyBoardListener {
	private static final String TAG = "KeyBoardListener";
	private int usableHeightPrevious;
	private int navigationHeight;
	private FrameLayout.LayoutParams frameLayoutParams;
	private View mChildOfContent;

	public static KeyBoardListener getInstance(int navigationBarHeight) {
		return new KeyBoardListener(navigationBarHeight);
	}

	private KeyBoardListener(int navigationBarHeight) {
		navigationHeight = navigationBarHeight;
	}

	/**
	 * The view's layout params must be FrameLayout.LayoutParams, or the cast fails. Each call adds
	 * another layout listener, so call it once per view.
	 */
	public void init(View contentView) {
		mChildOfContent = contentView;
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		final int usableHeightNow = r.bottom;
		if (usableHeightNow != usableHeightPrevious) {
			Log.e(TAG, "possiblyResizeChildOfContent: ------------- change ");
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// The keyboard counts as shown when more than a quarter of the root height is hidden.
			// Example: with a root height of 2000 and a visible bottom of 1200, the difference is
			// 800, above 500, so the height becomes 1200. A bottom of 1900 gives a difference of
			// 100, so the height becomes 2000 minus the navigation height.
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				// keyboard probably just became visible
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						mChildOfContent.requestLayout();
						// Set only after the 200 ms delay, so layout passes within that window
						// still see the old value and post the resize again.
						usableHeightPrevious = usableHeightNow;
					}
				}, 200);
			} else {
				// keyboard probably just became hidden
				frameLayoutParams.height = usableHeightSansKeyboard - navigationHeight;
				mChildOfContent.requestLayout();
				usableHeightPrevious = usableHeightNow;
			}
		}
	}
}
