/*
 * Provides a single process-wide entry point to the Mintegral SDK. getInstance creates it lazily,
 * and init configures the SDK once with the app id and key. preloadWall and showWall then preload
 * or open the app recommendation wall for WALL_UNIT_ID, fetching the SDK from MIntegralSDKFactory
 * on each call.
 */
package com.talrobex.dualspacepro.ads;

import android.content.Context;

import com.talrobex.dualspacepro.R;
import com.talrobex.framework.utils.ThreadUtils;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgWallHandler;

import java.util.HashMap;
import java.util.Map;

import app.boost.AppPrefs;

public class MintegralManager {
    public static final String MINTEGRAL_APP_ID = "YOUR_MINTEGRAL_APP_ID";
    public static final String MINTEGRAL_APP_KEY = "YOUR_MINTEGRAL_APP_KEY";
    public static final String WALL_UNIT_ID = "YOUR_MINTEGRAL_WALL_UNIT_ID";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile MintegralManager instance = null;
    /**
     * Set after the first init completes, so later init calls return without configuring the SDK
     * again.
     */
    private boolean initialized;

    private MintegralManager() {
    }

    public static MintegralManager getInstance() {
        if (instance == null) {
            synchronized (MintegralManager.class) {
                if (instance == null) {
                    instance = new MintegralManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (!initialized) {
            MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
            Map<String, String> map = sdk.getMTGConfigurationMap(MINTEGRAL_APP_ID, MINTEGRAL_APP_KEY);
            sdk.init(map, context);
            initialized = true;
        }
    }

    /**
     * 预加载 app 推荐墙
     */
    public void preloadWall() {
        // The preload request runs off the calling thread, with the wall unit id plus a layout
        // type and ad count passed as properties.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                Map<String, Object> properties = new HashMap<>();
                properties.put("layout_type", 3);
                properties.put("unit_id", WALL_UNIT_ID);
                properties.put("ad_num", 3);
                sdk.preload(properties);
            }
        });
    }


    /**
     * 展示 app 推荐墙
     */
    public void showWall(Context context) {
        // Starts from the SDK's default properties for the wall unit and overrides the colors. Two
        // colors are passed as resource ids and the selected tab text color as a hex string.
        Map<String, Object> properties = MtgWallHandler.getWallProperties(MintegralManager.WALL_UNIT_ID);
        properties.put("wall_title_background_color", R.color.mintegral_green);
        properties.put("wall_tab_background_id", R.color.mintegral_bg_main);
        properties.put("wall_tab_selected_text_color", "#000000");
        MtgWallHandler wallHandler = new MtgWallHandler(properties, context);
        wallHandler.startWall();
    }

    /**
     * 是否可以加载墙广告
     *
     * @return 是否开启
     */
    public boolean isAdEnabled() {
        // Reads the app-wall switch from AppPrefs, treating an unset value as enabled.
        return AppPrefs.getAppwallBannerEnable(true);
    }
}
