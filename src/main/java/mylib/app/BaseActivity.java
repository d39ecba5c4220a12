package mylib.app;

import android.app.Activity;
import android.app.ProgressDialog;

import mylib.ui.PageViewContainer;

/**
 * Activity base with a progress dialog; the back key goes through doBackPressed.
 */
public abstract class BaseActivity extends Activity {
	private ProgressDialog progress;

	protected abstract PageViewContainer getPVC();

	public void showProgress(int msgRes, boolean cancelable) {
		hideProgress();
		progress = new ProgressDialog(this);
		progress.setMessage(getString(msgRes));
		progress.setCancelable(cancelable);
		progress.show();
	}

	public void hideProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * Closes the activity; subclasses handle their pages first.
	 */
	protected boolean doBackPressed() {
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		doBackPressed();
	}
}
