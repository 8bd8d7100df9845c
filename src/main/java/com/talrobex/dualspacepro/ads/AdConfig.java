/*
 * Holds the identifiers shared by the ad code: preference keys for stored ad unit ids, scene
 * names, ad types, and the current Facebook and AdMob unit ids. The unit id fields are mutable
 * statics. AdHelper.loadSavedAdIds and saveAdId overwrite them with stored values, so readers see
 * whatever was applied last.
 */
package com.talrobex.dualspacepro.ads;

public class AdConfig {
    public static final int DEFAULT_CACHE_MINUTES = 60;

    /**
     * Preference keys under which AdHelper.saveAdId stores unit ids. AdHelper.applyAdId maps each
     * key to one field of AdmobAdIds or FacebookAdIds, except MAIN_BANNER_ID_KEY, whose case
     * assigns nothing.
     */
    public static interface AdIdKeys {
        public static final String APP_ID_KEY = "ads_id_app";
        // 主界面横幅广告id存储key
        public static final String MAIN_BANNER_ID_KEY = "ads_id_main_banner";
        // 主界面插屏广告id存储key
        public static final String MAIN_INSERT_ID_KEY = "ads_id_main_insert";
        // 切回到前台显示的插屏广告id存储key
        public static final String RESUME_INSERT_ID_KEY = "ads_id_resume_insert";
        //VirtualApp界面显示开启是插屏广告ID的存储key
        public static final String VAPP_SPLASH_INSERT_ID_KEY = "ads_id_vapp_splash_insert";
        // 熄屏切回到前台显示的插屏广告id存储key
        public static final String BACKGROUND_INSERT_ID_KEY = "ads_id_background_insert";
        //退出界面的广告
        public static final String SHORTCUT_EXIT_ID_KEY = "ads_id_shortcut_exit";
        // 主界面插屏广告id存储key
        public static final String MAIN_INSERT_FB_ID_KEY = "ads_id_main_insert_fb";
        // 切回到前台显示的插屏广告id存储key
        public static final String RESUME_INSERT_FB_ID_KEY = "ads_id_resume_insert_fb";
        // 熄屏切回到前台显示的插屏广告id存储key
        public static final String BACKGROUND_INSERT_FB_ID_KEY = "ads_id_background_insert_fb";
        //Shortcut显示的广告
        public static final String SHORTCUT_INSERT_FB_ID_KEY = "ads_id_shortcut_insert_fb";
        //VirtualApp界面显示开启是插屏广告ID的存储key
        public static final String VAPP_SPLASH_INSERT_FB_ID_KEY = "ads_id_vapp_splash_insert_fb";

    }

    /**
     * 广告场景标识。
     */
    public static class AdSceneKeys {
        /**
         * Scene names passed to AdHelper.getFacebookUnitId and recordInsertShown.
         * recordInsertShown turns them into the "key_..." names that AdConfigCache uses for
         * settings and show times, so the two naming schemes must stay in step.
         */
        public static String SCENE_MAIN_BANNER = "ad_scene_main_banner";
        public static String SCENE_MAIN_INSERT = "ad_scene_main_insert";
        public static String SCENE_RESUME_INSERT = "ad_scene_resume_insert";
        public static String SCENE_VAPP_SPLASH_INSERT = "ad_scene_vapp_splash_insert";
        public static String SCENE_SHORTCUT_INSERT = "ad_scene_shortcut_insert";
        public static String SCENE_BG_SCREEN_ON_INSERT = "ad_scene_bg_screen_on_insert";
    }

    /**
     * 广告类型。
     */
    public enum AdType {
        BANNER,
        INSERT,
        NATIVE,
    }

    /**
     * Facebook广告ID
     */
    public static class FacebookAdIds {
        /**
         * These fields are not final, so applyAdId can replace each placement id at run time with
         * a non-empty stored value.
         */
        public static String MAIN_INSERT_FB_UNIT = "FB_MAIN_INSERT_PLACEMENT_ID";
        public static String SHORTCUT_INSERT_FB_UNIT = "FB_SHORTCUT_INSERT_PLACEMENT_ID";
        public static String RESUME_INSERT_FB_UNIT = "FB_RESUME_INSERT_PLACEMENT_ID";
        public static String BACKGROUND_INSERT_FB_UNIT = "FB_BACKGROUND_INSERT_PLACEMENT_ID";
        public static String VAPP_SPLASH_INSERT_FB_UNIT = "FB_VAPP_SPLASH_INSERT_PLACEMENT_ID";
    }

    /**
     * admob广告ID。
     */
    public static class AdmobAdIds {
        /**
         * applyAdId replaces only APP_ID, MAIN_INSERT_UNIT, RESUME_INSERT_UNIT,
         * BACKGROUND_INSERT_UNIT, VAPP_SPLASH_INSERT_UNIT and SHORTCUT_EXIT_UNIT. It has no case
         * for the other fields here.
         */
        public static String APP_ID = "ADMOB_APP_ID";
        public static String MAIN_INSERT_UNIT = "ADMOB_MAIN_INSERT_UNIT_ID";
        public static String MAIN_BANNER_UNIT = "ADMOB_MAIN_BANNER_UNIT_ID";
        public static String RESUME_INSERT_UNIT = "ADMOB_RESUME_INSERT_UNIT_ID";
        public static String SHORTCUT_INSERT_UNIT = "ADMOB_SHORTCUT_INSERT_UNIT_ID";
        public static String VAPP_SPLASH_INSERT_UNIT = "ADMOB_VAPP_SPLASH_INSERT_UNIT_ID";
        public static String NOTIFICATION_INSERT_UNIT = "ADMOB_NOTIFICATION_INSERT_UNIT_ID";
        //exit activity insert
        public static String SHORTCUT_EXIT_UNIT = "ADMOB_SHORTCUT_EXIT_UNIT_ID";

        public static String RESUME_NATIVE_UNIT = "ADMOB_RESUME_NATIVE_UNIT_ID";

        public static String BACKGROUND_INSERT_UNIT = "ADMOB_BACKGROUND_INSERT_UNIT_ID";
        public static String SPARE_UNIT = "ADMOB_SPARE_UNIT_ID";
    }
}
