/*
 * Sets up the process-wide state at startup and hands it out to the rest of the app. onCreate
 * records the instance, reads the screen density, creates the DBHelper, initialises CacheManager
 * and JsonEventHelper with it, then derives the owner's number tail from the stored registration.
 * Other code reaches these through the static getApplication(), so they are null until onCreate
 * has run. The HttpClient is not built at startup but on the first getHttpClient call, and that
 * one client is then reused for every request.
 */
package com.valdedex.pingme;

import android.app.Application;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.ServerSettings;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The application: holds the one DBHelper and the one HttpClient that the whole app shares.
 */
public class PingMeApplication extends Application {

	/**
	 * Display scale factor; stays 1 until onCreate reads the real value from the display metrics.
	 */
	public static float density = 1;
	/**
	 * The last six digits of the owner's own number, or null while it is unknown.
	 */
	public static String phoneNumber;

	/**
	 * Set in onCreate, so getApplication returns null before the application has been created.
	 */
	private static PingMeApplication instance;
	private DBHelper dbHelper;
	private HttpClient httpClient;

	public static PingMeApplication getApplication() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		density = getResources().getDisplayMetrics().density;
		// Created before JsonEventHelper and the registration lookup below, both of which use it.
		dbHelper = new DBHelper(this);
		CacheManager.init(this);
		JsonEventHelper.getInstance(dbHelper, getApplicationContext(), this);
		// getCurrentRegistrationInfo needs a main user
		MainUserRegistrationInfoItem info = dbHelper.getCurrentMainUser() == null ? null : dbHelper.getCurrentRegistrationInfo();
		// A null registration leaves digits null, so phoneNumber stays null; otherwise CommonUtils
		// reduces the stored number to its digits.
		String digits = info == null ? null : CommonUtils.getOnlyNumbersFromString(info.phoneNumber);
		// More than five digits means at least six, so the substring start is never negative; for
		// example digits "12345678" keep "345678".
		if (digits != null && digits.length() > 5)
			phoneNumber = digits.substring(digits.length() - 6);
	}

	public DBHelper getDBHelper() {
		return dbHelper;
	}

	/**
	 * Synchronized so threads racing on the first call build one client, not two.
	 */
	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			// Timeouts are in milliseconds: 20 s to connect, 30 s of silence while reading.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpProtocolParams.setUserAgent(params, ServerSettings.USER_AGENT);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe connection manager lets this single shared client serve requests
			// from several threads at once.
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return httpClient;
	}
}
