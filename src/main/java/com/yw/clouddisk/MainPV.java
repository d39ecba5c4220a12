/*
 * Page stack in the main layout that calls MainActivity.updateBackIcon after each push, pop or
 * clear-and-push, so the title bar icons follow the stack.
 */
package com.yw.clouddisk;

import android.content.Context;
import android.util.AttributeSet;

import mylib.ui.AbstractPageView;
import mylib.ui.PageViewContainer;

public class MainPV extends PageViewContainer {
	final MainActivity act;
	public MainPV(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a MainActivity; any other type makes this cast throw.
		act = (MainActivity) context;
	}

	@Override
	public void clearAndPush(AbstractPageView v) {
		super.clearAndPush(v);
		act.updateBackIcon();
	}

	@Override
	public void push(AbstractPageView v) {
		super.push(v);
		act.updateBackIcon();
	}

	@Override
	public AbstractPageView pop() {
		AbstractPageView v = super.pop();
		act.updateBackIcon();
		return v;
	}
}
