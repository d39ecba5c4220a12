package mylib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of pages; only the page on top is shown.
 */
public class PageViewContainer extends FrameLayout {
	private final List<AbstractPageView> stack = new ArrayList<AbstractPageView>();

	public PageViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void push(AbstractPageView v) {
		AbstractPageView cur = getCurrentPage();
		if (cur != null) {
			removeView(cur.mMainView);
			cur.onDetach(false);
		}
		stack.add(v);
		addView(v.getMainView(getContext()));
		v.onAttach(true);
	}

	public AbstractPageView pop() {
		AbstractPageView v = getCurrentPage();
		if (v == null) {
			return null;
		}
		stack.remove(stack.size() - 1);
		removeView(v.mMainView);
		v.onDetach(true);
		AbstractPageView cur = getCurrentPage();
		if (cur != null) {
			addView(cur.getMainView(getContext()));
			cur.onAttach(false);
		}
		return v;
	}

	/**
	 * Every page leaves the stack, the top one first, then v is pushed.
	 */
	public void clearAndPush(AbstractPageView v) {
		removeAllViews();
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).onDetach(true);
		}
		push(v);
	}

	public AbstractPageView getCurrentPage() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public int getViewCount() {
		return stack.size();
	}

	/**
	 * Pops the top page when another lies below it.
	 */
	public boolean doBackPressed() {
		if (stack.size() > 1) {
			pop();
			return true;
		}
		return false;
	}
}
