/*
 * Sends one statistics event as an HTTP GET with every field in the query string, and can record
 * the outcome in preferences. StatisticsManager creates these requests and calls execute from its
 * worker thread. getUrl rebuilds the query through buildQuery on each call, so device and locale
 * fields are read at send time. recordResult stores success or failure under keys that depend on
 * the type and the action.
 */
package app.boost;

import android.os.Build;
import android.text.TextUtils;

import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.dualspacepro.util.DeviceIdUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.DateUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 普通格式的统计请求。
 */
public class NormalStatisticsRequest extends StatisticsRequest {
    private static final String TYPE_NORMAL = "NormalType";
    private static final String BASE_URL = "http://apse.s.acme.example/sstart";
    private static final String ENCODING = "UTF-8";
    private String action;

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    private String type;
    private String extra;
    /**
     * When false, execute leaves preferences untouched whatever the result.
     */
    private boolean shouldRecord;

    public NormalStatisticsRequest(String action, String type, boolean shouldRecord) {
        this.action = action;
        this.type = type;
        this.shouldRecord = shouldRecord;
    }

    public NormalStatisticsRequest(String action, String type, String extra, boolean shouldRecord) {
        this.action = action;
        this.type = type;
        this.extra = extra;
        this.shouldRecord = shouldRecord;
    }


    /**
     * Each value is URL-encoded as UTF-8, so action and type must be non-null; ex1 is added only
     * when extra is non-empty. On an encoding failure this returns null, and getUrl then ends in
     * "?null".
     */
    private String buildQuery() {
        String query = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("action=").append(URLEncoder.encode(action, ENCODING));
            sb.append("&appver=").append(URLEncoder.encode("1", ENCODING));
            sb.append("&brand=").append(URLEncoder.encode(Build.BRAND, ENCODING));
            sb.append("&channel=").append(URLEncoder.encode("dualspacepro", ENCODING));
            sb.append("&mid=").append(URLEncoder.encode(DeviceIdUtils.getDeviceId(), ENCODING));
            sb.append("&model=").append(URLEncoder.encode(Build.MODEL, ENCODING));
            sb.append("&os=").append(URLEncoder.encode(Build.VERSION.RELEASE, ENCODING));
            sb.append("&sdk_int=").append(URLEncoder.encode(Build.VERSION.SDK_INT + "", ENCODING));
            sb.append("&type=").append(URLEncoder.encode(type, ENCODING));
            sb.append("&area=").append(URLEncoder.encode("apse", ENCODING));
            sb.append("&lang=").append(URLEncoder.encode(AppEnvironment.language, ENCODING));
            sb.append("&user_country=").append(URLEncoder.encode(AppEnvironment.simCountry, ENCODING));
            if (!TextUtils.isEmpty(extra)) {
                sb.append("&ex1=").append(URLEncoder.encode(extra, ENCODING));
            }
            query = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query;
    }

    @Override
    public String getUrl() {
        String url = BASE_URL + "?" + buildQuery();
        Logger.debug(TYPE_NORMAL, "NormalType url :" +  url);
        return url;
    }

    @Override
    public boolean execute() {
        String url = getUrl();
        Request httpRequest = new Request.Builder()
                .url(url)
                .build();
        Response response = null;
        try {
            // A synchronous call on the caller's thread; an IOException leaves response null,
            // which counts as failure.
            response = HttpClient.getOkHttpClient().newCall(httpRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean isSuccess = null != response && response.isSuccessful();
        recordResult(isSuccess);
        return isSuccess;
    }

    private void recordResult(boolean isSuccess) {
        if (!shouldRecord) {
            return;
        }
        // For liveness events, extra must be a yyyy-MM-dd date: success stores its timestamp and
        // clears the failed stamp, while failure stores it as the failed timestamp. Every other
        // type stores one success flag per action.
        if (TextUtils.equals(StatisticsManager.ServiceEvents.ALIVE, type)) {
            if (isSuccess) {
                PrefUtils.putLong("sp_report_daily_notify_succ_timestamp",
                        DateUtils.parseDate(extra, "yyyy-MM-dd").getTime());
                PrefUtils.putLong("sp_report_daily_notify_failed_timestamp", 0L);
            } else {
                PrefUtils.putLong("sp_report_daily_notify_failed_timestamp",
                        DateUtils.parseDate(extra, "yyyy-MM-dd").getTime());
            }
        } else {
            PrefUtils.putBoolean("sp_cache_report_prefix_" + action, isSuccess);
        }
    }
}
