package mylib.ui;

import android.view.animation.AnimationUtils;

/**
 * A page that slides in when it is pushed.
 */
public abstract class BaseInOutAnimPageView extends AbstractPageView {
	@Override
	public void onAttach(boolean firstShow) {
		super.onAttach(firstShow);
		if (firstShow) {
			mMainView.startAnimation(AnimationUtils.loadAnimation(mMainView.getContext(), android.R.anim.slide_in_left));
		}
	}
}
