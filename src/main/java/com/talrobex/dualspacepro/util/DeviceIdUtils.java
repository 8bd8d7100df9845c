/*
 * Works out the device id once per process and caches it in a static field.
 */
package com.talrobex.dualspacepro.util;

import android.provider.Settings;
import android.text.TextUtils;

import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.ContextUtils;

import java.util.UUID;

/**
 * The device id ("mid") sent with requests: ANDROID_ID, or a random id kept in preferences when
 * the device has none.
 */
public class DeviceIdUtils {

    private static final String KEY_DEVICE_ID = "key_device_id";

    private static String deviceId;

    /**
     * synchronized so that two first calls cannot each create and store a different random id.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            String id = Settings.Secure.getString(ContextUtils.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = PrefUtils.getString(KEY_DEVICE_ID, "");
                // An id found in preferences is reused, so a device without ANDROID_ID keeps the
                // same id across restarts.
                if (id.isEmpty()) {
                    // A random UUID with its hyphens removed leaves 32 hex characters.
                    id = UUID.randomUUID().toString().replace("-", "");
                    PrefUtils.putString(KEY_DEVICE_ID, id);
                }
            }
            deviceId = id;
        }
        return deviceId;
    }
}
