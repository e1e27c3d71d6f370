package su.zenlebex.client.foreground;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support.LocaleUtil;
import app.support.Logger;
import app.support.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.App;
import su.zenlebex.client.event.EventManager;
import su.zenlebex.client.service.SkatService;
import su.zenlebex.client.service.SkatServiceBinder2;

/**
 * Base for activities that use the Skat service. Work that needs the service goes through
 * runWhenConnected, and connection callbacks arrive through ServiceLink.
 */
public abstract class BaseActivity extends FragmentActivity {


	private final List pendingTasks = new ArrayList();
	protected SkatServiceBinder2 service;
	protected SharedPreferences preferences;
	protected boolean binding;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Флаг закрытия: после остановки службы повторно к ней не подключаемся.
	protected boolean closing;

	// Флаг намеренного отсоединения от службы.
	protected boolean intentionalUnbind;
	protected EventManager eventManager;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;

	private final ServiceConnection serviceConnection = new ServiceLink(this);

	/**
	 * Maps "screen_orientation" as follows: "port" gives sensor portrait, "alb" gives sensor
	 * landscape, and anything else gives full user rotation. The request is made only when it
	 * differs from the current one. An IllegalStateException leaves the orientation unchanged.
	 */
	private void applyOrientation(Configuration newConfig) {
		String orientation = preferences.getString("screen_orientation", "auto");
		int requestedOrientation;
		if ("port".equals(orientation)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		else if ("alb".equals(orientation)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
		if (getRequestedOrientation() != requestedOrientation) {
			try {
				Logger.debug("BaseActivity", "Set orientation to " + requestedOrientation);
				setRequestedOrientation(requestedOrientation);
			} catch (IllegalStateException ignored) {
			}
		}
	}

	/**
	 * Hands the binder, or null, to each BaseFragment and recurses into its children. A
	 * NavHostFragment is only descended into. A fragment whose child manager throws
	 * IllegalStateException is skipped.
	 */
	private void propagateService(List<Fragment> fragments, SkatServiceBinder2 serviceBinder) {
		for (Fragment fragment : fragments) {
			try {
				if (fragment instanceof BaseFragment) {
					((BaseFragment) fragment).setService(serviceBinder);
					propagateService(((BaseFragment) fragment).getChildFragmentManager().getFragments(), serviceBinder);
				} else if (fragment instanceof NavHostFragment) {
					propagateService(fragment.getChildFragmentManager().getFragments(), serviceBinder);
				}
			} catch (IllegalStateException ignored) {
			}
		}
	}

	/**
	 * Рисуем содержимое под системными панелями и задаём отступы по их размеру
	 */
	protected void applyWindowInsets() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		View root =  findViewById(android.R.id.content);
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
			Insets navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			// Top padding follows the status bar. The bottom takes the larger of the two bottom
			// insets, so 0 and 48 give 48.
			view.setPadding(0, statusBar.top, 0, Math.max(statusBar.bottom, navigationBar.bottom));
			return insets;
		});
		ViewCompat.requestApplyInsets(root);
	}

	static Handler getHandler(BaseActivity activity) {
		return activity.handler;
	}

	public void finishApp() {
		finishWithMessage(null);
	}
	public void finishWithMessage(String txt) {
		if (txt != null) Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
		stopSkatService();
		finishAndRemoveTask();
		finishAffinity();
	}

	/**
	 * Fragments receive the service before the queued tasks run. A failing task is reported and
	 * does not stop the rest. The queue is emptied afterwards.
	 */
	protected void runPendingTasks() {
		propagateService(getSupportFragmentManager().getFragments(), service);
		synchronized (pendingTasks) {
			for (Object task : pendingTasks) {
				try {
					((Runnable) task).run();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
			pendingTasks.clear();
		}
	}

	protected void clearService() {
		propagateService(getSupportFragmentManager().getFragments(), null);
	}

	/**
	 * Закрываем текущую Activity и без анимации запускаем интенты из стека
	 */
	public void openIntents(TaskStackBuilder intents) {
		finish(); // Завершаем нашу активити
		for (Intent intent : intents.getIntents()) {
		   startActivity(intent);
		   overridePendingTransition(0, 0);
		}
	}

	/**
	 * The task is queued while a bind is in progress or no service is set. Otherwise it runs at
	 * once on the caller's thread.
	 */
	protected void runWhenConnected(Runnable t) {
		if (binding || service == null) {
			synchronized (pendingTasks) {
				pendingTasks.add(t);
			}
		} else {
			t.run();
		}
	}

	public void bindToService() {
		// Не подключаемся, если мы завершаемся, уже подключены или подключение уже идёт
		if (closing || service != null || binding) return;

		intentionalUnbind = false;
		binding = true;
		// The service is started as well as bound, so it keeps running after unbinding until
		// stopService. On Android 8 and later it must then call startForeground soon after
		// starting.
		Intent serviceIntent = new Intent(this, SkatService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindFromService() {
		// Marks the unbind as deliberate so ServiceLink schedules no rebind. When nothing is
		// bound, for example on a second call from finish and onDestroy, the
		// IllegalArgumentException path still clears the fragments.
		intentionalUnbind = true;
		binding = false;
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			clearService();
		}
	}


	protected void stopSkatService() {
		// Сигнализируем о закрытии (используется в ServiceLink), чтобы больше не подключаться
		closing = true;
		// Runs while the service is still set, since detachService does nothing once it is null.
		eventManager.detachService();
		try {
			// Shutdown errors are only logged so that the rest of the teardown still runs.
			if (service != null) service.shutdown();
		} catch (Exception e) {
			Logger.debug("BaseActivity", "Служба еще не запущена");
		}
		unbindFromService();
		service = null;
		eventManager.setService(null);
		// Сбросим сервис, чтобы наши фрагменты могли его обнулить
		clearService();
		// Queued tasks are dropped so none of them runs against a stopped service.
		synchronized (pendingTasks) {
			pendingTasks.clear(); // Убиваем все наши задачи
		}
		// Needed because the service was also started, not only bound.
		stopService(new Intent(this, SkatService.class));
	}

	/**
	 * Отображение активити поверх экрана блокировки
	 */
	protected void showOverLockScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
		}
	}

	/**
	 * Скрытие активити поверх экрана блокировки
	 */
	protected void hideOverLockScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(false);
			setTurnScreenOn(false);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	/**
	 * Finish the Activity.
	 */
	@Override
	public void finish() {
		unbindFromService();
		super.finish();
	}

	/**
	 * Called when the activity is starting.  This is where most initialization
	 * should go: calling setContentView(int) to inflate the
	 * activity's UI, using findViewById(int) to programmatically interact
	 * with widgets in the UI, calling
	 * managedQuery(android.net.Uri, String[], String, String[], String)
	 * to retrieve cursors for data being displayed, etc.
	 *
	 * <p>You can call finish() from within this function, in
	 * which case onDestroy() will be immediately called without any of the rest
	 * of the activity lifecycle (onStart(), onResume(),
	 * onPause(), etc) executing.
	 *
	 * <p><em>Derived classes must call through to the super class's
	 * implementation of this method.  If they do not, an exception will be
	 * thrown.</em></p>
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 *                           previously being shut down then this Bundle contains the data it most
	 *                           recently supplied in onSaveInstanceState(Bundle).
	 *                           <b><i>Note: Otherwise it is null.</i></b>
	 *                           This value may be null.
	 * @see #onStart
	 * @see #onSaveInstanceState
	 * @see #onRestoreInstanceState
	 * @see #onPostCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		eventManager = new EventManager(this);
		preferences = App.getPreferencesFor(this);
		// Locale and theme are applied before super.onCreate so that everything created afterwards
		// uses them.
		String locale = preferences.getString("locale", LocaleUtil.getSystemLocale(this));
		LocaleUtil.applyLocale(this, locale);
		Resources.Theme activityTheme = getTheme();
		Resources.Theme appTheme = ThemeUtils.getAppTheme();
		if (ThemeUtils.getThemeId(activityTheme) != ThemeUtils.getThemeId(appTheme)) {
			// Если тема активити отличается от сохраненной, применяем сохраненную тему
			getApplication().setTheme(ThemeUtils.getThemeId(this));
			setTheme(ThemeUtils.getThemeId(this));
		}

		super.onCreate(savedInstanceState);
		// A change to "locale" or "theme" recreates the activity so the new value takes effect.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			/**
			 * Called when a shared preference is changed, added, or removed. This
			 * may be called even if a preference is set to its existing value.
			 *
			 * <p>This callback will be run on your main thread.
			 * @param sharedPreferences The {@link SharedPreferences} that received
			 *                          the change.
			 * @param key               The key of the preference that was changed.
			 */
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals("locale")) {
					String locale = sharedPreferences.getString("locale", LocaleUtil.getSystemLocale(BaseActivity.this));
					LocaleUtil.applyLocale(BaseActivity.this, locale);
					recreate();
				} else if (key.equals("theme")) {
					recreate();
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(listener);
		// Держим наш экран ВКЛ
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		unbindFromService();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Event subscriptions are dropped on every pause, while the service stays bound.
		eventManager.detachService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyOrientation(getResources().getConfiguration());
	}
}
