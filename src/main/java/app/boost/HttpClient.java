/*
 * Sends batched JSON requests to one server endpoint and hands each module its slice of the reply.
 * Every batch starts from a device-description object built once in the static initializer, gets a
 * fresh timestamp, and stores each module's post data under its module name in "modules". The
 * whole body is encrypted and encoded into the form field "data", and a token signed from that
 * string goes into the URL. A reply counts as successful only when HTTP succeeds and errno is 0;
 * its "modules" object is then split back by module name. All calls share one lazily built
 * OkHttpClient whose interceptor can redirect them to another server.
 */
package app.boost;

import android.os.Build;
import android.text.TextUtils;

import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.dualspacepro.util.CpuInfo;
import com.talrobex.dualspacepro.util.DeviceIdUtils;
import com.talrobex.dualspacepro.util.MemoryUtils;
import com.talrobex.dualspacepro.util.StorageUtils;
import com.talrobex.framework.utils.HashUtils;
import com.talrobex.framework.utils.SizeUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    
    private final static String TAG = "HttpClient";
    
    private static HttpClient instance = null;
    private static OkHttpClient okHttpClient;
    /**
     * Serialized device parameters, parsed afresh by buildBaseObject for each request so the
     * shared string is never mutated; stays null if building the JSON failed.
     */
    private static String baseParams;

    static {
        JSONObject object = new JSONObject();
        try {
            object.put("model", Build.MODEL);
            object.put("brand", Build.BRAND);
            object.put("appVer", 1);
            object.put("channel", "dualspacepro");
            object.put("mid", DeviceIdUtils.getDeviceId());
            object.put("cpu_id", CpuInfo.getCpuId());
            object.put("ram_size", MemoryUtils.getRamSize());
            object.put("rom_size", SizeUtils.formatSize(StorageUtils.getTotalSize()));
            object.put("lang", AppEnvironment.language);
            object.put("user_country", AppEnvironment.simCountry);
            object.put("area", "apse");
            baseParams = object.toString();
        } catch (JSONException e) {
            Logger.warn(TAG, e);
        }
    }

    private HttpClient() {}
    
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }
    
    /**
     * Built on first use; every call made through it, including executeSuccess and executeForBody,
     * passes through the toServer interceptor.
     */
    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            return chain.proceed(toServer(chain.request()));
                        }
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The system property "boost.server" (empty by default), e.g. -Dboost.server=http://127.0.0.1:8080,
     * sends every request to that server instead of the URL's own host: scheme, host and port are
     * replaced, path and query kept.
     */
    private static Request toServer(Request request) throws IOException {
        String property = System.getProperty("boost.server", "");
        if (property.isEmpty()) {
            return request;
        }
        HttpUrl server = HttpUrl.parse(property);
        if (server == null) {
            // Throwing from the interceptor fails the call; each execute path in this class
            // catches it and reports failure as null or false.
            throw new IOException("boost.server is not a URL: " + property);
        }
        // Only the server's scheme, host and port are taken from the property; any path it
        // contains is ignored.
        HttpUrl url = request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return request.newBuilder().url(url).build();
    }

    /**
     * 单条异步请求
     * @param module RequestModule
     */
    public void requestAsync(final RequestModule module) {
        // The post runs on a background thread and onResult on the main thread; data is null both
        // when the batch fails and when the reply has no object under this module's name.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = postModule(module);

                if (module != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = (result != null) ? result.optJSONObject(module.getModuleName()) : null;
                            module.onResult(result != null, data);
                        }
                    });
                }
            }
        });
    }

    /**
     * 单条同步请求
     * @param module RequestModule
     * @return  JSONObject
     */
    public JSONObject requestSync(final RequestModule module) {
        // Runs on the caller's thread and returns the whole "modules" reply object without calling
        // onResult, leaving the caller to pick its own slice.
        if (module != null) {
            List<RequestModule> moduleList = new ArrayList<>(1);
            moduleList.add(module);
            return postModules(moduleList);
        } else {
            Logger.warn(TAG, "shit, module is null");
            return null;
        }
    }
    
    /**
     * 异步请求
     * @param modules RequestModule List
     */
    public void requestAsync(final List<RequestModule> modules) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = postModules(modules);

                if (modules != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every module gets the same success flag because the batch succeeds
                            // or fails as a whole; a module absent from the reply still sees
                            // success true with null data.
                            for (RequestModule module : modules) {
                                // maybe == null
                                JSONObject data = (result != null) ? result.optJSONObject(module.getModuleName()) : null;
                                module.onResult(result != null, data);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 批量同步请求
     * @param modules RequestModule List
     */
    public boolean requestSyncBatch(final List<RequestModule> modules) {
        // Blocking variant: onResult runs on the caller's thread, and the return value says
        // whether the batch as a whole succeeded.
        final JSONObject result = postModules(modules);

        if (modules != null) {
            for (RequestModule module : modules) {
                // maybe == null
                JSONObject data = (result != null) ? result.optJSONObject(module.getModuleName()) : null;
                module.onResult(result != null, data);
            }
        }

        return result != null;
    }
    
    private JSONObject postModule(final RequestModule module) {
        return postModules(ListUtils.toList(module));
    }
    
    private JSONObject postModules(final List<RequestModule> mods) {
        
        // A null or empty list sends nothing and reports failure.
        if (ListUtils.isEmpty(mods)) {
            Logger.warn(TAG, "shit, module list is empty");
            return null;
        }
        
        // get body string
        final JSONObject json = buildBaseObject();
        // Any exception while assembling the body, including one caused by a null base object,
        // abandons the whole batch and returns null.
        try {
            JSONObject modsJson = new JSONObject();
        
            for (final RequestModule module : mods) {
                // A module with an empty name or null post data is skipped with a warning, and the
                // remaining modules are still sent.
                if (TextUtils.isEmpty(module.getModuleName())) {
                    Logger.warn(TAG, String.format("shit, module %s got empty moduleName", module.getClass().getSimpleName()));
                    continue;
                }
            
                if (null == module.getPostData()) {
                    Logger.warn(TAG, String.format("shit, module %s post null object", module.getModuleName()));
                    continue;
                }
                modsJson.put(module.getModuleName(), module.getPostData());
                Logger.debug(TAG, module.getModuleName(), module.getPostData().toString());
            }
            json.put("modules", modsJson);

        } catch (Throwable t) {
            Logger.warn(TAG, "shit, construct post data failed, module list: " + mods.toString(), t);
            return null;
        }
        
        // The encoded ciphertext is both the form payload and the input to sign, which wraps an
        // MD5 of it in a fixed prefix and suffix and hashes again; that digest fills the %s token
        // of the endpoint URL.
        String outStr = HashUtils.encode(HashUtils.encrypt(json.toString()));
        String batchUrl = ServerUrls.URL;
        batchUrl = String.format(batchUrl, sign(outStr));

        FormBody formRequestBody = new FormBody.Builder()
                .add("data", outStr)
                .build();
        Request postRequest = new Request.Builder()
                .url(batchUrl)
                .post(formRequestBody)
                .build();

         try {
             final Response response = getOkHttpClient().newCall(postRequest).execute();
             // The body is read before the status check so a failed response can still be logged
             // with its text.
             final String resultStr = response.body().string();

             if (response.isSuccessful() && !TextUtils.isEmpty(resultStr)) {
                 try {
                     final JSONObject resultJson = new JSONObject(resultStr);
                     // A missing errno defaults to -1 and counts as failure; a reply with errno 0
                     // but no "modules" object still returns null.
                     final boolean success = (resultJson.optInt(ResponseKeys.KEY_ERRNO, -1) == 0);
                     Logger.debug(TAG, String.format("success to get result from example server, errno=%d, msg=%s", resultJson.optInt("errno", -1), resultJson.optString("msg")));
                     if (success) {
                         return resultJson.optJSONObject("modules");
                     }
                 } catch (Throwable t) {
                     Logger.warn(TAG, "invalid response: " + resultStr, t);
                     return null;
                 }
             } else {
                 Logger.warn(TAG, "post failed, responseCode:" + response.code() + " str:" + resultStr);
             }
         } catch (Throwable e) {
             Logger.warn(TAG, "post failed becoz of unknown reason", e);
         }

         return null;
    }
    
    /**
     * True only for a 2xx response; any exception, including an invalid boost.server value, yields
     * false.
     */
    public boolean executeSuccess(final Request request) {
        try {
            Response response = getOkHttpClient().newCall(request).execute();
            return response.isSuccessful();
        } catch (Throwable ignore) {
            Logger.error(TAG, ignore);
        }
        return false;
    }
    
    /**
     * Returns the body only for a 2xx response; a non-2xx response or any exception gives null.
     */
    public String executeForBody(final Request request) {
        try {
            Response response = getOkHttpClient().newCall(request).execute();
            String outStr = response.body().string();
            return response.isSuccessful() ? outStr : null;
        } catch (Throwable ignore) {
            Logger.error(TAG, ignore);
        }
        return null;
    }
    
    /**
     * Copies the shared parameters by reparsing the string, then adds "t" with the current time in
     * milliseconds; returns null if that fails.
     */
    public static JSONObject buildBaseObject() {
        try {
            final JSONObject json = new JSONObject(baseParams);
            json.put("t", System.currentTimeMillis());
            return json;
            
        } catch (Throwable t) {
            Logger.error(TAG, "build base object failed", t);
            return null;
        }
    }
    
    private static String sign(String dataHash) {
        return HashUtils.md5("YOUR_SIGN_PREFIX_" + HashUtils.md5(dataHash) + "_YOUR_SIGN_SUFFIX");
    }
    
    interface ServerUrls {
        /**
         * The %s receives the request signature; the beta host is used when AppEnvironment.isDebug
         * is set.
         */
        String URL = AppEnvironment.isDebug ? "https://beta.api.example/intf/index?token=%s" : "https://api.example/intf/index?token=%s";
    }
}
