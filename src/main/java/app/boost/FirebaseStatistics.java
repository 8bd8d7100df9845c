/*
 * Logs a few app lifecycle events to Firebase Analytics through a lazily created singleton. The
 * constructor binds the analytics instance to the application object. Each log method builds a
 * fresh Bundle, fills the shared device and version fields through putCommonParams, adds any field
 * of its own, and logs the bundle under a fixed event name.
 */
package app.boost;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.dualspacepro.util.DeviceIdUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.DateUtils;

import java.util.Date;

public class FirebaseStatistics {
	/**
	 * volatile makes the double-checked locking in getInstance publish an instance only after it
	 * is fully constructed.
	 */
	private volatile static FirebaseStatistics instance = null;
	private FirebaseAnalytics firebase;

	private FirebaseStatistics() {
		initFirebase();
	}

	public static FirebaseStatistics getInstance() {
		if (instance == null) {
			synchronized (FirebaseStatistics.class) {
				if (instance == null) {
					instance = new FirebaseStatistics();
				}
			}
		}
		return instance;
	}

	private void initFirebase() {
		firebase = FirebaseAnalytics.getInstance(SuperBoostApplication.getInstance());
	}

	private void putCommonParams(Bundle params) {
		params.putString("region", AppEnvironment.simCountry);
		params.putString("android_version", Build.VERSION.RELEASE);
		params.putInt("app_version", 1);
		params.putString("mid", DeviceIdUtils.getDeviceId());
		params.putString("brand", Build.BRAND);
		params.putString("model", Build.MODEL);
	}

	public void logNewInstall() {

		Bundle params = new Bundle();
		putCommonParams(params);
		firebase.logEvent("new_install", params);
	}

	public void logMainOpen() {
		Bundle params = new Bundle();
		putCommonParams(params);
		firebase.logEvent("main_open", params);
	}

	public void logAppUpdate() {
		Bundle params = new Bundle();
		putCommonParams(params);
		// Reads the previous version from the sp_app_file preference file, and uses 0 when nothing
		// is stored.
		params.putInt("old_version", PrefUtils.getInt("sp_app_update", 0, "sp_app_file"));
		firebase.logEvent("appupdate", params);
	}

	/**
	 * 日活记录
	 */
	public void logServiceAlive() {
		Bundle params = new Bundle();
		putCommonParams(params);
		// Adds the current date as formatted by DateUtils.formatDate.
		params.putString("date", DateUtils.formatDate(new Date()));
		firebase.logEvent("service_alive", params);
	}

	/**
	 * 唤醒记录
	 */
	public void logServiceStart() {
		Bundle params = new Bundle();
		putCommonParams(params);
		params.putString("date", DateUtils.formatDate(new Date()));
		firebase.logEvent("service_start", params);
	}

}
