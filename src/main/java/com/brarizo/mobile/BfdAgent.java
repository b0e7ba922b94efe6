/*
 * Exposes the SDK's public API as static methods that all forward to one shared MobileAgentHelper.
 * Event methods attach a fixed event type such as "MVisit" or "MPay", fill a parameter map with
 * the identifying keys, and pass it to the helper's string-map, object-map or JSON entry points.
 * Recommendation requests wrap the caller's callback in a Handler on the context's main looper,
 * which unpacks a RecommendResult message. Config gathers initialization settings through chained
 * setters, but only some of its fields are read by onInit. Its other setters write straight into
 * the Configuration singleton as soon as they are called.
 */
package com.brarizo.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.helper.MobileAgentHelper;
import com.brarizo.mobile.helper.MobileBDIJSInterface;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api operate surfaces
 */
public class BfdAgent {

    /**
     * Created once when the class loads and shared by every static method, so all calls reach the
     * same helper state.
     */
    private static final MobileAgentHelper helper = MobileAgentHelper.createInstance();
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String REALTIME = "isRealTime";
    /**
     * 异步请求推荐的回调
     */
    public static abstract class Runnable {
        public abstract void run(String recReqId, JSONArray jsonArray);
    }

    /**
     * 用Config类的实例，进行初始化
     */
    public static void onInit(Config config) {
        // A null config is only logged; the helper is not initialized and nothing is thrown.
        if (config != null) {
            // Only context, appkey, channel, netType, host, cerFileName and isCatchException are
            // read here. recHost, recCerFileName, isDebug, isUserDefaultPolicy and serverType take
            // effect only through their Config setters.
            helper.onInit(config.context, config.appkey, config.channel, config.netType, config.host, config.cerFileName,
                    config.isCatchException);
        } else {
            BFDLog.e("your config is null");
        }
    }

    public static void onInit(Context context, String appkey){
        // Passes null for channel, netType, host and certificate file name, and turns exception
        // catching on.
        helper.onInit(context, appkey, null, null, null, null, true);
    }

    @Deprecated
    public static void onInit(Context context, String appkey, String channel, String netType, boolean isCatchException) {
        helper.onInit(context, appkey, channel, netType, null, null, isCatchException);
    }

    public static void onInit(Context context, String appkey, String channel, String netType, String host, boolean isCatchException) {
        helper.onInit(context, appkey, channel, netType, host, null, isCatchException);
    }

    @Deprecated
    public static void onInit(Context context, String appkey, String channel, String netType, String host, String filename, boolean isCatchException) {
        helper.onInit(context, appkey, channel, netType, host, filename, isCatchException);
    }

    public static void onResume(Context context) {
        // The page name is the runtime class's simple name, so a context of class MainActivity
        // reports "MainActivity". The "app" tag separates these calls from the "page" calls made
        // by onPageStart and onPageEnd.
        String pageName = context.getClass().getSimpleName();
        helper.onPageStart(context, pageName, "app");
    }

    public static void onPause(Context context) {
        String pageName = context.getClass().getSimpleName();
        helper.onPageEnd(context, pageName, "app");
    }

    public static void onPageStart(Context context, String pageName) {
        helper.onPageStart(context, pageName, "page");
    }

    public static void onPageEnd(Context context, String pageName) {
        helper.onPageEnd(context, pageName, "page");
    }

    public static void onVisit(Context context, String itemId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("iid", itemId);
        helper.onEventS(context, "MVisit", params);
    }

    /**
     * The caller's map is changed in place: "iid" is added, or replaces any existing "iid" value.
     * A null map is replaced by a new one.
     */
    public static void onVisit(Context context, String itemId, Map<String, String> params) {
        if (params == null)
            params = new HashMap<String, String>();
        params.put("iid", itemId);
        helper.onEventS(context, "MVisit", params);
    }

    public static void onAddCart(Context context, String itemId, double price, int number) {
        // Builds a one-element list as a JSON string. For itemId "A1", price 9.5 and number 2,
        // "lst" becomes [{"i":"A1","p":9.5,"n":2}].
        JSONObject item = new JSONObject();
        Map<String, String> params = new HashMap<String, String>();
        JSONArray items = new JSONArray();
        try {
            item.put("i", itemId);
            item.put("p", price);
            item.put("n", number);
            items.put(item);
        } catch (JSONException e) {
            //nothing to do
        }
        params.put("lst", items.toString());
        helper.onEventS(context, "MAddCart", params);
    }

    public static void onAddCart(Context context, String itemId, double price, int number, Map<String, String> params) {
        JSONObject item = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            item.put("i", itemId);
            item.put("p", price);
            item.put("n", number);
            items.put(item);
        } catch (JSONException e) {
            //nothing to do
        }
        if (params == null)
            params = new HashMap<String, String>();
        // Written after any caller entries, so a caller-supplied "lst" is overwritten.
        params.put("lst", items.toString());
        helper.onEventS(context, "MAddCart", params);
    }

    public static void onRmCart(Context context, String itemId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("iid", itemId);
        helper.onEventS(context, "MRmCart", params);
    }

    public static void onRmCart(Context context, String itemId, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("iid", itemId);
        helper.onEventS(context, "MRmCart", params);
    }

    public static void onOrder(Context context, String orderId, String[] itemId, double[] price, int[] number, double total) {
        // Order and pay events go through onShopEvent, which takes the parallel item, price and
        // quantity arrays directly rather than a prebuilt map.
        helper.onShopEvent(context, "MOrder", orderId, itemId, price, number, total, null);
    }

    public static void onOrder(Context context, String orderId, String[] itemId, double[] price, int[] number, double total, Map<String, String> param) {
        helper.onShopEvent(context, "MOrder", orderId, itemId, price, number, total, param);
    }

    public static void onPay(Context context, String userId, String orderId, String[] itemId, double[] price, int[] number, double total) {
        Map<String, String> params = new HashMap<String, String>();
        if (params != null)
            params.put("uid", userId);
        helper.onShopEvent(context, "MPay", orderId, itemId, price, number, total, params);
    }

    public static void onPay(Context context, String userId, String orderId, String[] itemId, double[] price, int[] number, double total, Map<String, String> param) {
        if (param == null)
            param = new HashMap<String, String>();
        // Adds "uid" to the caller's map in place, overwriting any earlier value.
        param.put("uid", userId);
        helper.onShopEvent(context, "MPay", orderId, itemId, price, number, total, param);
    }

    public static void onSearch(Context context, String queryString, boolean isEmpty) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("qstr", queryString);
        // The flag stays a Boolean object here, sent through onEventO. The map overload below
        // sends it as the string "true" or "false" through onEventS.
        params.put("emp", isEmpty);
        helper.onEventO(context, "MSearch", params);
    }

    public static void onSearch(Context context, String queryString, boolean isEmpty, Map<String, String> param) {

        try {
            if (param == null)
                param = new HashMap<String, String>();
            param.put("qstr", queryString);
            param.put("emp", String.valueOf(isEmpty));
        } catch (Exception e) {
            //nothing to do
        }
        helper.onEventS(context, "MSearch", param);
    }

    /**============================================================================================================**
     *=========================================以下API仅做兼容老版本====================================================**
     *============================================================================================================**/
    @Deprecated
    public static void onSearch(Context context, String queryString) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qstr", queryString);
        helper.onEventS(context, "MSearch", params);
    }

    @Deprecated
    public static void onSearch(Context context, String queryString, Map<String, String> param) {
        if (param == null)
            param = new HashMap<String, String>();
        param.put("qstr", queryString);
        helper.onEventS(context, "MSearch", param);
    }
    /******************** 以上APIs，仅仅用作保持向下兼容******************************/

    public static void onEvent(Context context, String eventName, String eventId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", eventName);
        params.put("id", eventId);
        helper.onEventO(context, "MEvent", params);
    }

    public static void onEvent(Context context, String eventName, String eventId, Map<String, Object> params) {
        try {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("name", eventName);
            param.put("id", eventId);
            if (params != null) {
                // Caller parameters are not merged. They are wrapped in one JSONObject nested
                // under the "params" key beside "name" and "id".
                JSONObject jsonP = new JSONObject(params);
                param.put("params", jsonP);
            }
            helper.onEventO(context, "MEvent", param);
        } catch (Exception e) {
            BFDLog.e("your params error when call onEvent()");
        }
    }

    /**
     * The caller chooses the event type name itself. An empty name is logged and nothing is sent.
     */
    public static void onEvent(Context context, String eventName, Map<String, Object> params) {
        if (!BFDUtils.isEmpty(eventName))
            helper.onEventO(context, eventName, params);
        else
            BFDLog.e("eventName is null when call onEvent()");
    }

    public static void onEvent(Context context, String eventName, JSONObject jsonObject) {
        // Unlike the map overload, an empty name is dropped here without logging.
        if (!BFDUtils.isEmpty(eventName))
            helper.onEventJSON(context, eventName, jsonObject);
    }

    public static void onPosition(Context context, double lat, double lng) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lat", lat);
        params.put("lng", lng);
        helper.onEventO(context, "MPosition", params);
    }

    public static void onPosition(Context context, double lat, double lng, Map<String, String> params) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("lat", lat);
        param.put("lng", lng);
        if (params != null)
            param.putAll(params);
        helper.onEventO(context, "MPosition", param);
    }

    public static void onFeedback(Context context, String recReqId, String itemId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("rid", recReqId);
        // The map-taking overload sends the same three keys, but as strings through onEventS
        // instead of onEventO.
        params.put("app", "mobile_rec");
        params.put("iid", itemId);
        helper.onEventO(context, "MFeedBack", params);
    }

    public static void onFeedback(Context context, String recReqId, String itemId, Map<String, String> params) {
        if (params == null)
            params = new HashMap<String, String>();
        // These three keys are written after the caller's entries, so they overwrite caller values
        // with the same keys.
        params.put("app", "mobile_rec");
        params.put("iid", itemId);
        params.put("rid", recReqId);
        helper.onEventS(context, "MFeedBack", params);
    }

    public static void onAddItem(Context context, String itemId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("iid", itemId);
        helper.onEventO(context, "MAddItem", params);
    }

    public static void onAddItem(Context context, String itemId, Map<String, Object> params) {
        if (params == null)
            params = new HashMap<String, Object>();
        params.put("iid", itemId);
        helper.onEventO(context, "MAddItem", params);
    }

    public static void onRmItem(Context context, String itemId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("iid", itemId);
        helper.onEventO(context, "MRmItem", params);
    }

    public static void onRmItem(Context context, String itemId, Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        params.put("iid", itemId);
        helper.onEventO(context, "MRmItem", params);
    }

    public static void onAddUser(Context context, String userId) {
        // User registration goes through its own helper method, with null standing for no extra
        // parameters.
        helper.onAddUser(context, userId, null);
    }

    public static void onAddUser(Context context, String userId, Map<String, Object> params) {
        helper.onAddUser(context, userId, params);
    }

    public static void recommendSearch(Context context,
                                       String search_id,
                                       Map<String, String> params,
                                       final Runnable runnable) {
        // With a null context the request is dropped silently and the callback never runs.
        if (context == null)
            return;
        // Bound to the main looper, so the callback runs on the UI thread whatever thread the
        // helper uses to post the result. msg.obj must hold a RecommendResult, or the cast fails.
        Handler ui_handler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                MobileAgentHelper.RecommendResult r = (MobileAgentHelper.RecommendResult) msg.obj;
                runnable.run(r.recommendRequestId, r.result);
                return true;
            }
        });
        // The helper receives the Handler rather than the callback, and delivers results by
        // sending it a message.
        helper.recommendSearch(context, search_id, params, ui_handler);
    }

    public static void recommend(Context context,
                                 String search_id,
                                 Map<String, String> params,
                                 final Runnable runnable) {
        // Same flow as recommendSearch: only the helper method called at the end differs.
        if (context == null)
            return;
        Handler ui_handler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                MobileAgentHelper.RecommendResult r = (MobileAgentHelper.RecommendResult) msg.obj;
                runnable.run(r.recommendRequestId, r.result);
                return true;
            }
        });
        helper.recommend(context, search_id, params, ui_handler);
    }


    public static void onKillProcess(Context context) {
        helper.onKillProcess(context);
    }


    /**
     *
     * @param isDebug 是否记录日志
     */
    public static void setDebugMode(boolean isDebug) {
        // The same flag is set in two places: the Configuration singleton, and the static DEBUG
        // field that BFDLog reads.
        Configuration.getInstance().setDebugMode(isDebug);
        BFDLog.DEBUG = isDebug;
    }

    /**
     *
     * @param isUse 是否使用默认策略
     */
    public static void setUseDefPolicy(boolean isUse) {
        Configuration.getInstance().setUseDefPolicy(isUse);
    }

    public static void onReportError(Context ctx, String error) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("error", error);
        // Errors go through SaveError instead of the event methods, under the fixed type "MError".
        helper.SaveError(ctx, "MError", params);
    }

    public static void onReportError(Context ctx, Throwable ex) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The Throwable is reduced to a single string by BFDUtils before it is stored under
        // "error".
        params.put("error", BFDUtils.getErrorStr(ex));
        helper.SaveError(ctx, "MError", params);
    }

    public static void setJSInterface(Context context, WebView webView) {
        // The new instance is not kept here, so any effect on the WebView comes from its
        // constructor.
        new MobileBDIJSInterface(context, webView);
    }

    public static void setJSInterface(Context context, WebView webView, WebChromeClient webChromeClient) {
        new MobileBDIJSInterface(context, webView, webChromeClient);
    }

    public static Config getConfigInstance(Context context) {
        // Returns a new Config on every call; nothing is cached.
        return new Config(context);
    }
    /**
     * Api initialize configuration
     */
    public static class Config {
        public Context context;
        public String appkey;
        public String channel;
        public String netType;
        public String host;
        public String cerFileName;
        /**
         * Defaults to true, matching the two-argument onInit.
         */
        public boolean isCatchException = true;
        public String recHost;
        public String recCerFileName;
        public boolean isDebug = false;
        public boolean isUserDefaultPolicy = true;
        /**
         * Only a record of the last value passed to setServerType. Changing this field alone
         * reaches nothing.
         */
        public int serverType = 1;

        public Config(Context context) {
            this.context = context;
        }

        public Config setChannel(String channel){
            this.channel = channel;
            return this;
        }

        public Config setNetType(String netType){
            this.netType = netType;
            return this;
        }

        public Config setHost(String host){
            this.host = host;
            return this;
        }

        /**
         * 设置证书的文件名
         */
        public Config setCertificateFileName(String cerFileName){
            this.cerFileName = cerFileName;
            return this;
        }

        /**
         * SDK是否自动捕捉异常，默认是true
         */
        public Config setCatchException(boolean isCatchException){
            this.isCatchException = isCatchException;
            return this;
        }

        /**
         * 配置推荐的host地址
         */
        public Config setRecHost(String recHost){
            this.recHost = recHost;
            // An empty host is stored in the field but leaves the Configuration value unchanged.
            if (!BFDUtils.isEmpty(recHost))
                Configuration.getInstance().setRecHost(recHost);
            return this;
        }

        /**
         * 设置推荐证书
         */
        public Config setRecCertificateFileName(String recCerFileName){
            this.recCerFileName = recCerFileName;
            // Like setRecHost, an empty name is stored in the field but not pushed to
            // Configuration.
            if (!BFDUtils.isEmpty(recCerFileName))
                Configuration.getInstance().setRecFileName(recCerFileName);
            return this;
        }

        /**
         * 设置日志开关
         */
        public Config setDebugMode(boolean isDebug){
            this.isDebug = isDebug;
            // Takes effect right away through BfdAgent.setDebugMode. It does not wait for onInit.
            BfdAgent.setDebugMode(isDebug);
            return this;
        }

        /**
         * 设置是否使用默认调用推荐API的策略
         */
        public Config setUserDefaultPolicy(boolean isUserDefaultPolicy){
            this.isUserDefaultPolicy = isUserDefaultPolicy;
            // Resolves to the outer BfdAgent.setUseDefPolicy and writes to Configuration
            // immediately.
            setUseDefPolicy(isUserDefaultPolicy);
            return this;
        }

        public Config setAppkey(String appkey){
            this.appkey = appkey;
            return this;
        }

        public Config setServerType(int serverType){
            this.serverType = serverType;
            // Unlike setRecHost, this writes to Configuration for every value, with no emptiness
            // check.
            Configuration.getInstance().setServerType(serverType);
            return this;
        }
    }
}
