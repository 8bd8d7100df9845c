/*
 * startWall looks up the count MIntegralSDK.preload stored under the unit id, zero when none or
 * before init.
 */
package com.mintegral.msdk.out;

import android.app.AlertDialog;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral app wall: a plain dialog saying how many ads were preloaded for the
 * wall unit.
 */
public class MtgWallHandler {
    private final Map<String, Object> properties;
    private final Context context;

    public MtgWallHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
        this.context = context;
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void startWall() {
        String unitId = (String) properties.get("unit_id");
        int count = MIntegralSDKFactory.getMIntegralSDK().getPreloadedCount(unitId);
        new AlertDialog.Builder(context)
                .setTitle("App wall")
                .setMessage(count + " ads for unit " + unitId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
