package mylib.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application base: keeps the running instance and a main-thread handler, runs BackFrontTasks and
 * hands connectivity broadcasts to handleBroadcastIntent.
 */
public abstract class AndroidApp extends Application {
	public static AndroidApp sInst;
	public static Handler sHandler;
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		sInst = this;
		sHandler = new Handler(Looper.getMainLooper());
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcastIntent(context, intent);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * runBack runs on a worker thread; runFront follows on the main thread, even when runBack
	 * throws.
	 */
	public void post(final BackFrontTask task) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.runBack();
				} catch (Throwable t) {
					MyLog.LOGE(t);
				}
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						task.runFront();
					}
				});
			}
		});
	}

	protected void handleBroadcastIntent(Context context, Intent intent) {
	}

	public abstract int getAppIconRes();

	public abstract int getAppNameRes();

	public abstract int getAppID();

	public abstract String getChannel();

	public abstract Class<? extends EventHandler> getEventHandlerClass();

	protected abstract void onUpdate(int oldVer, int nowVer);
}
