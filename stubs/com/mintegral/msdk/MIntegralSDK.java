package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral ad SDK. It keeps the app's credentials once initialised and the
 * number of ads preloaded per wall unit, which the wall then shows.
 */
public class MIntegralSDK {
    private Map<String, String> configuration;
    private final Map<String, Integer> preloadedAds = new HashMap<>();

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_key", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        this.configuration = configuration;
    }

    /**
     * Preloading before init loads nothing, as with the real service.
     */
    public synchronized void preload(Map<String, Object> properties) {
        if (configuration != null) {
            preloadedAds.put((String) properties.get("unit_id"), (Integer) properties.get("ad_num"));
        }
    }

    public synchronized int getPreloadedCount(String unitId) {
        Integer count = preloadedAds.get(unitId);
        return count == null ? 0 : count;
    }
}
