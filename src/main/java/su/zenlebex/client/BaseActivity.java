/*
 * Shared base for the app's activities. It applies the stored locale and theme before the activity
 * is created. It binds to SkatService and keeps the resulting RemoteService in serviceBinder. It
 * reads login, password and server from the default shared preferences first and from the bound
 * service second. serviceBinder is set and cleared only by the ServiceConnection callbacks, which
 * then call the onServiceBound and onServiceUnbound hooks that subclasses override. finish and
 * onDestroy both unbind, so a subclass does not have to.
 */
package su.zenlebex.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import su.zenlebex.client.model.Server;
import su.zenlebex.client.ui.TopCropImageView;
import app.support.CredentialUtil;
import app.support.LocaleUtil;
import support.StringUtils;

public class BaseActivity extends Activity {
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Null means no connection has
	 * been reported yet, and the credential and server getters then rely on preferences alone.
	 */
	protected RemoteService serviceBinder;
	
	/**
	 * True from bindToService until the connection reports connected or disconnected, or until
	 * unbindFromService runs.
	 */
	protected boolean binding;
	

	/**
	 * Возвращает пароль пользователя из настроек. Если там он пуст и есть
	 * подключение к сервису, возвращает пароль с сервиса.
	 */
	protected String getPassword() {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		
		// With asklogin enabled the stored password is ignored, so the value comes from the
		// service alone, or stays empty if none is bound.
		String login = preferences.getBoolean("asklogin", false) ? "" : CredentialUtil.getPassword(preferences);
				
		if (serviceBinder != null && StringUtils.isEmpty(login)) {
			try {
				// Index 1 of the service's credential list holds the password, while getLogin
				// reads index 0 for the login.
				login = (String) serviceBinder.getCredentials().get(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return login;
	}
	
	/**
	 * Возвращает логин текущего пользователя из настроек. Если там он пуст и есть
	 * подключение к сервису, возвращает логин с сервиса.
	 */
	protected String getLogin() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		String login = preferences.getBoolean("asklogin", false) ? "" : preferences.getString("login", "");
		if (serviceBinder != null && StringUtils.isEmpty(login)) {
			try {
				login = (String) serviceBinder.getCredentials().get(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return login;
	}
	

	/**
	 * Возвращает сервер, полученный от сервиса. Если подключения к сервису нет,
	 * собирает сервер из настроек.
	 */
	public Server getServer() {
		try {
			// A null serviceBinder throws NullPointerException here, which is the not-bound path
			// into the preferences fallback below. A RemoteException falls through to the same
			// fallback.
			return serviceBinder.getServer();
		} catch (RemoteException ex) {
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			Log.w("BaseActivity", "Not connected to service, getting server from preferences");
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Server server = new Server();
		server.setName("main");
		server.setHost(preferences.getString("mainServer", ""));
		int port = 1050;
		try {
			// An unparseable mainPort such as "abc" leaves the port at 1050.
			port = Integer.parseInt(preferences.getString("mainPort", "1050"));
		} catch(NumberFormatException ex){
		}
		server.setPort(port);
		return server;
	}
	
	protected int getThemeResId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than contrast or light, including the default dark, maps to the default
		// style.
		String theme = sp.getString("theme", "dark");
		int styleNo;
		switch(theme) {
		case "contrast":
			styleNo = R.style.SkatTheme_Contrast;
			break;
		case "light":
			styleNo = R.style.SkatTheme_Light;
			break;
		default:
			styleNo = R.style.SkatTheme_Default;
		}
		return styleNo;
	}
	
	@Override
	public void finish() {
		// Unbinding here and again in onDestroy can happen twice; the second attempt is absorbed
		// by the IllegalArgumentException catch in unbindFromService.
		unbindFromService();
		super.finish();
	}
	
	public String getServerUrl() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		return String.format("http://%s:%s", getServer().getHost(),
				preferences.getString("webport", "80"));
	}
	

	public void recreateActivity() {
		Intent intent = getIntent();
	    // The same intent is started after finishing, so its extras survive and the new instance
	    // goes through onCreate again, picking up a changed theme or locale.
	    finish();
		startActivity(intent);		
	}
	
	/**
	 * Биндинг к Реомоут сервису Скат клиента.
	 */
	public void bindToService() {
		binding = true;
		Intent intent = new Intent(this, SkatService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindFromService() {
		// serviceBinder keeps its value after unbinding; only onServiceDisconnected sets it to
		// null.
		binding = false;
		if (serviceBinder != null) {
			try {
				// Android throws IllegalArgumentException when the connection is not registered,
				// as on a repeated unbind, and that case is ignored.
				unbindService(serviceConnection);
			} catch (IllegalArgumentException ex) {
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Locale and theme are applied before super.onCreate so that views inflated afterwards
		// already use them.
		String currentLocale = preferences.getString("locale", LocaleUtil.getDefaultLocale(this));
		LocaleUtil.applyLocale(this, currentLocale);
		setTheme(getThemeResId());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		unbindFromService();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Activities whose layout lacks backgroundImageView skip this, and any failure while
			// loading the drawable is only logged.
			TopCropImageView backgroundImageView = (TopCropImageView) findViewById(R.id.backgroundImageView);
			if (backgroundImageView != null) {
				Drawable background = null;
				// The Light theme gets its own background drawable; the default and contrast
				// themes share the other one.
				switch(getThemeResId()) {
				default:
					background = getResources().getDrawable(R.drawable.background_steering);
					break;
				case R.style.SkatTheme_Light:
					background = getResources().getDrawable(R.drawable.background_steering_light);
					break;
				}
				backgroundImageView.setImageDrawable(background);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Вызывается при успешном биндинге к сервису.
	 */
	protected void onServiceBound() {
	}
	
	/**
	 * Вызывается при отключении от сервиса.
	 */
	protected void onServiceUnbound() {
	}	
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("BaseActivity", "Подключен к сервису скат");
			// The cast requires the service to hand back its RemoteService binder object directly.
			serviceBinder = (RemoteService)service;
			binding = false;
			onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("BaseActivity", "Отключен от сервиса скат");
			serviceBinder = null;
			binding = false;
			onServiceUnbound();
		}

	};




}
