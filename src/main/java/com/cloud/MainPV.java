/*
 * Page stack view whose push, pop and clear-and-push each refresh MainActivity's title icons after
 * the stack changes.
 */
package com.cloud;

import android.content.Context;
import android.util.AttributeSet;

import mylib.ui.AbstractPageView;
import mylib.ui.PageViewContainer;

public class MainPV extends PageViewContainer {

	final MainActivity act;

	public MainPV(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast throws ClassCastException if this view is inflated in any context other than
		// MainActivity.
		act = (MainActivity) context;
	}

	@Override
	public void clearAndPush(AbstractPageView page) {
		super.clearAndPush(page);
		act.updateBackIcon();
	}

	@Override
	public void push(AbstractPageView page) {
		super.push(page);
		act.updateBackIcon();
	}

	@Override
	public AbstractPageView pop() {
		AbstractPageView ret = super.pop();
		act.updateBackIcon();
		return ret;
	}

}
