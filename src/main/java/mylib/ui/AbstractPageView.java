package mylib.ui;

import android.content.Context;
import android.view.View;

/**
 * A page of a PageViewContainer. Its view is made by createMainView on the first show.
 */
public abstract class AbstractPageView {
	protected View mMainView;

	protected abstract void createMainView(Context context);

	View getMainView(Context context) {
		if (mMainView == null) {
			createMainView(context);
		}
		return mMainView;
	}

	/**
	 * @param firstShow true when the page is pushed, false when it shows again after a pop
	 */
	public void onAttach(boolean firstShow) {
	}

	/**
	 * @param lastShow true when the page leaves the stack, false when a page is pushed over it
	 */
	public void onDetach(boolean lastShow) {
	}
}
