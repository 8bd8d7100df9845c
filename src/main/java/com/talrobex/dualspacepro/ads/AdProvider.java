package com.talrobex.dualspacepro.ads;

import android.content.Context;
import android.view.View;

/**
 * 广告处理基类
 * 处理广告加载和展示逻辑
 */
public abstract class AdProvider {
    /**
     * The default 2 is always replaced by the constructor argument.
     */
    protected int priority = 2;
    protected String unitId;
    protected AdConfig.AdType adType;
    protected String scene;

    public AdProvider(AdConfig.AdType adType, String unitId, String scene, int priority) {
        this.unitId = unitId;
        this.adType = adType;
        this.scene = scene;
        this.priority = priority;
    }

    /**
     * 获取该广告的优先级
     *
     * @return 优先级
     */
    public int getPriority() {
        return priority;
    }

    /**
     * 由事件和场景生成缓存key
     *
     * @return 缓存key
     */
    public String buildCacheKey(String event) {
        // Event "a" with scene "b" gives "a___b".
        return event + "___" + scene;
    }

    /**
     * 在view中展示广告
     *
     * @param ctx    上下文
     * @param parent 展示广告的view
     * @param forced 是否强制
     * @param cb     展示广告后的回调
     * @return true or false
     */
    public abstract boolean showInView(Context ctx, View parent, boolean forced, AdMgr.ShowCallback cb);

    /**
     * 展示全屏广告
     *
     * @param ctx    上下文
     * @param forced 是否强制
     * @return true or false
     */
    public abstract boolean showFullScreen(Context ctx, boolean forced);

    /**
     * 加载广告
     *
     * @param ctx    上下文
     * @param forced 时候强制加载
     */
    public abstract void loadAd(Context ctx, boolean forced);

    /**
     * 检测广告是否加载
     */
    public abstract boolean isLoaded();

    /**
     * 销毁广告
     */
    public abstract void destroy();

    /**
     * 预加载
     *
     * @param ctx    上下文
     * @param forced 是否强制
     */
    public abstract void preload(Context ctx, boolean forced);
}
