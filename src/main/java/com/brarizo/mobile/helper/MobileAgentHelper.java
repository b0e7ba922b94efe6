/*
 * Core of the analytics SDK. onInit stores the settings in Configuration, restores or creates a
 * persistent gid, installs this object as the uncaught-exception handler and queues an
 * online-config fetch and a flush of every cache file. Events are built on the caller's thread
 * with the current session id, then cached and possibly flushed in submission order on the
 * executor. Sessions are tracked through SESSION_TIME in shared preferences and page durations
 * through pageStarts. Recommendation replies reach the caller as a Handler message.
 */
package com.brarizo.mobile.helper;

import android.content.Context;
import android.os.Handler;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.analytics.AnalyticsControl;
import com.brarizo.mobile.analytics.MarsConfig;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.config.Constant;
import com.brarizo.mobile.datatype.TBuyList;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;
import com.brarizo.mobile.utils.HttpUtils;
import com.brarizo.mobile.utils.SaveUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK核心：初始化、会话与页面时长、事件缓存与上报、推荐请求、异常收集。
 * 网络和缓存文件的读写都在一个后台线程中依次执行。
 */
public class MobileAgentHelper implements Thread.UncaughtExceptionHandler {

	/**
	 * 推荐结果，放在回调Handler消息的obj中
	 */
	public static class RecommendResult {
		/**
		 * Taken from the answer's "rid" field, or null when that field is absent.
		 */
		public String recommendRequestId;
		/**
		 * The answer's "result" array, or null when it is missing or not an array.
		 */
		public JSONArray result;
	}

	/**
	 * cache and flush are also synchronized, so SaveError, which writes from the caller's thread,
	 * cannot interleave with a flush running here.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by type followed by page name, e.g. type "act" and page "Home" give "actHome". It is
	 * written and read from the calling threads.
	 */
	private final Map<String, Long> pageStarts = new HashMap<String, Long>();
	private Context context;
	/**
	 * The handler that was the default before this one; each crash is passed on to it after
	 * recording.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String gid;
	private String netType;
	private String sessionId;
	private JSONObject device;
	/**
	 * Set at the start of every flush attempt, even one stopped by the network check. The interval
	 * rule on the executor reads it.
	 */
	private long lastSendTime;

	/**
	 * Returns a new object on each call; nothing here limits the number of instances.
	 */
	public static MobileAgentHelper createInstance() {
		return new MobileAgentHelper();
	}

	public void onInit(Context context, String appkey, String channel, String netType, String host,
			String filename, boolean isCatchException) {
		final Context appContext = context.getApplicationContext();
		this.context = appContext;
		this.netType = netType;
		Configuration conf = Configuration.getInstance();
		conf.setAppkey(appkey);
		conf.setChannel(channel);
		if (!BFDUtils.isEmpty(host)) {
			conf.setHost(host);
		}
		conf.setFileName(filename);
		conf.setCatchUncaughtExceptions(isCatchException);
		// Assigned before the first SaveUtils read and write below, so those calls see the key.
		SaveUtils.deskey = Constant.FIRST_PART;

		// Lookup order is shared preferences, then the SD-card file, then a new id. The result is
		// written back to both, so if preferences are cleared but the SD file remains, the same
		// gid is read back.
		gid = SaveUtils.getSPString(appContext, Constant.TOKEN);
		if (BFDUtils.isEmpty(gid)) {
			gid = SaveUtils.readSDFile(appContext, Constant.SD_CACHE_NAME);
		}
		if (BFDUtils.isEmpty(gid)) {
			gid = BFDUtils.generateSessionId();
		}
		SaveUtils.saveString2Sp(appContext, Constant.TOKEN, gid);
		SaveUtils.saveGidToSD(appContext, gid, Constant.SD_CACHE_NAME);

		// The identity check stops a second onInit from saving this object as its own previous
		// handler, which would make uncaughtException call itself without end.
		if (isCatchException && Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		// Captured once here and attached to every post.
		device = readDevice(appContext);
		AnalyticsControl.getInstance().activityListener(appContext);

		// The flush sends all three cache files left from earlier runs, including crashes saved
		// just before the process died.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				applyOnlineConfig(appContext);
				flush(appContext, Constant.CACHE_FILENAME, Constant.CACHE_FILENAME_REAL, Constant.CACHE_ERROR);
			}
		});
	}

	private JSONObject readDevice(Context context) {
		DeviceUtils.getDeviceInfo(context);
		DeviceUtils.getWifiInfo(context);
		DeviceUtils.getLocation(context);
		try {
			return new JSONObject().put("os", "android").put("os_version", DeviceUtils.osversion)
					.put("model", DeviceUtils.model).put("brand", DeviceUtils.brand)
					.put("app_version", DeviceUtils.appVersion).put("package", DeviceUtils.packageName)
					.put("resolution", DeviceUtils.getResolution(context)).put("net", DeviceUtils.getNetType(context))
					.put("ip", DeviceUtils.getNetIp(context)).put("mac", DeviceUtils.getMac(context))
					.put("android_id", DeviceUtils.getAndroidID(context)).put("imei", DeviceUtils.imei)
					.put("imsi", DeviceUtils.imsi).put("operator", DeviceUtils.operator).put("mcc", DeviceUtils.mcc)
					.put("mnc", DeviceUtils.mnc).put("phone", DeviceUtils.phoneNumber).put("lat", DeviceUtils.gpsLat)
					.put("lng", DeviceUtils.gpsLng).put("ssid", DeviceUtils.ssid).put("bssid", DeviceUtils.bssid)
					.put("cell", DeviceUtils.getSIMInfo(context));
		} catch (JSONException e) {
			// A null device means post's put("device", null) leaves the key out of the body.
			return null;
		}
	}

	/**
	 * 取在线配置并写入Configuration，配置了可视化埋点时启动它
	 */
	private void applyOnlineConfig(Context context) {
		// Missing fields keep their current value, except mars_host and mars_config, which become
		// null and then skip the start calls below.
		Configuration conf = Configuration.getInstance();
		Map<String, String> query = new HashMap<String, String>();
		query.put("appkey", conf.getAppkey());
		query.put("version", Constant.VERSION);
		String content = HttpUtils.request(context, conf.getHost(), conf.getConfigURL(), query, null, conf.getFileName());
		// Null means the request failed or was not answered with 200, so every setting stays as it
		// was.
		if (content == null) {
			return;
		}
		try {
			JSONObject online = new JSONObject(content);
			conf.setReportPolicy(online.optInt("report_policy", conf.getReportPolicy()));
			conf.setReportInterval(online.optLong("report_interval", conf.getReportInterval()));
			conf.setReportNum(online.optInt("report_num", conf.getReportNum()));
			conf.setSessionTimeoutMillis(online.optLong("session_timeout", conf.getSessionTimeoutMillis()));
			conf.setSearchHost(online.optString("search_host", conf.getSearchHost()));
			conf.setMarsHost(online.optString("mars_host", null));
			conf.setMarsConfig(online.optString("mars_config", null));
		} catch (JSONException e) {
			BFDLog.e("online config error: %s", e.toString());
			return;
		}
		if (!BFDUtils.isEmpty(conf.getMarsConfig())) {
			AnalyticsControl.getInstance().startMarsConfig(context);
			MarsConfig.getMarsConfig(context);
		}
		if (!BFDUtils.isEmpty(conf.getMarsHost())) {
			AnalyticsControl.getInstance().startMars(context);
		}
	}

	/**
	 * Example: with a 30000 ms timeout and SESSION_TIME written 40 s ago, a new session id is made
	 * before the page is recorded.
	 */
	public void onPageStart(Context context, String pageName, String type) {
		long now = System.currentTimeMillis();
		if (sessionId == null || now - SaveUtils.getSPLong(context, Constant.SESSION_TIME) > Configuration
				.getInstance().getSessionTimeoutMillis()) {
			newSession(context);
		}
		// A second start for the same key before its end replaces the earlier time.
		pageStarts.put(type + pageName, now);
	}

	/**
	 * 新会话；会话开始和页面结束的时间都记在SESSION_TIME，超时从其中较晚的算起
	 */
	private void newSession(Context context) {
		sessionId = BFDUtils.generateSessionId();
		SaveUtils.saveLong2Sp(context, Constant.SESSION_TIME, System.currentTimeMillis());
	}

	public void onPageEnd(Context context, String pageName, String type) {
		// remove lets each start serve one end only; a second end for the same page is logged and
		// dropped.
		Long start = pageStarts.remove(type + pageName);
		if (start == null) {
			BFDLog.e("onPageEnd without onPageStart: %s", pageName);
			return;
		}
		long now = System.currentTimeMillis();
		SaveUtils.saveLong2Sp(context, Constant.SESSION_TIME, now);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", pageName);
		params.put("type", type);
		// In milliseconds: a page started at 1000 and ended at 4500 gives 3500.
		params.put("duration", now - start);
		onEventO(context, "MPage", params);
	}

	public void onEventS(Context context, String type, Map<String, String> params) {
		onEventJSON(context, type, params == null ? null : new JSONObject(params));
	}

	public void onEventO(Context context, String type, Map<String, Object> params) {
		onEventJSON(context, type, params == null ? null : new JSONObject(params));
	}

	/**
	 * The event is built here on the caller's thread, so its time and sid are those of the call,
	 * not of when the executor runs it.
	 */
	public void onEventJSON(Context context, String type, JSONObject params) {
		final Context appContext = context.getApplicationContext();
		final JSONObject event = newEvent(appContext, type, params);
		// A true REALTIME entry in params sends the event to the separate real-time cache and
		// forces a flush of that file. The flag also stays inside params.
		final boolean realtime = params != null && params.optBoolean(BfdAgent.REALTIME);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String file = realtime ? Constant.CACHE_FILENAME_REAL : Constant.CACHE_FILENAME;
				int cached = cache(appContext, file, event);
				Configuration conf = Configuration.getInstance();
				// Example: with report_num 20 and 19 events cached, the 20th event triggers a
				// flush. Otherwise a flush happens once report_interval ms have passed since
				// lastSendTime. Only this event's file and the error file are sent.
				if (realtime || conf.getReportPolicy() == Constant.BY_REALTIME || cached >= conf.getReportNum()
						|| System.currentTimeMillis() - lastSendTime >= conf.getReportInterval()) {
					flush(appContext, file, Constant.CACHE_ERROR);
				}
			}
		});
	}

	/**
	 * Starts a session if none exists, so events sent before any page start still carry a sid; uid
	 * is whatever onAddUser last stored.
	 */
	private JSONObject newEvent(Context context, String type, JSONObject params) {
		if (sessionId == null) {
			newSession(context);
		}
		try {
			return new JSONObject().put("type", type).put("params", params == null ? new JSONObject() : params)
					.put("time", BFDUtils.getCurrentTime()).put("sid", sessionId)
					.put("uid", SaveUtils.getSPString(context, Constant.USERID));
		} catch (JSONException e) {
			return null;
		}
	}

	public void onShopEvent(Context context, String type, String orderId, String[] itemId, double[] price,
			int[] number, double total, Map<String, String> params) {
		// Caller entries go in first, so oid, lst and total overwrite keys of the same name.
		Map<String, Object> param = new HashMap<String, Object>();
		if (params != null) {
			param.putAll(params);
		}
		param.put("oid", orderId);
		param.put("lst", new TBuyList(itemId, price, number).getValue());
		param.put("total", total);
		onEventO(context, type, param);
	}

	public void onAddUser(Context context, String userId, Map<String, Object> params) {
		// Stored before the event is built, so this event and all later ones carry the new uid.
		SaveUtils.saveString2Sp(context, Constant.USERID, userId);
		onEventO(context, "MAddUser", params);
	}

	/**
	 * 错误直接写入错误缓存文件，随下一次上报发送
	 */
	public void SaveError(Context context, String type, Map<String, Object> params) {
		Context appContext = context.getApplicationContext();
		cache(appContext, Constant.CACHE_ERROR, newEvent(appContext, type, new JSONObject(params)));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// With catching switched off in Configuration nothing is recorded, but the earlier handler
		// still receives the crash.
		if (Configuration.getInstance().getCatchUncaughtExceptions()) {
			BfdAgent.onReportError(context, ex);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Blocks the caller until a flush of all three caches has run on the executor after every task
	 * queued before it. Failures of that wait are only logged.
	 */
	public void onKillProcess(Context context) {
		if (!AnalyticsControl.getInstance().isCloseSocket) {
			AnalyticsControl.getInstance().closeSocket();
		}
		final Context appContext = context.getApplicationContext();
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					flush(appContext, Constant.CACHE_FILENAME, Constant.CACHE_FILENAME_REAL, Constant.CACHE_ERROR);
				}
			}).get();
		} catch (Exception e) {
			BFDLog.developLog(e, "send before kill failed");
		}
	}

	public void recommend(Context context, String recommenderId, Map<String, String> params, Handler handler) {
		Configuration conf = Configuration.getInstance();
		recommend(context, conf.getRecHost(), conf.getRecURL(), recommenderId, params, handler);
	}

	public void recommendSearch(Context context, String searchId, Map<String, String> params, Handler handler) {
		Configuration conf = Configuration.getInstance();
		recommend(context, conf.getSearchHost(), conf.getSearchURL(), searchId, params, handler);
	}

	/**
	 * Caller params go in first, so the SDK fields override same-named caller entries. A failed
	 * request or an unparsable reply sends no message, so the handler is never called.
	 */
	private void recommend(final Context context, final String host, final String path, String id,
			Map<String, String> params, final Handler handler) {
		final Configuration conf = Configuration.getInstance();
		final Map<String, String> query = new HashMap<String, String>();
		if (params != null) {
			query.putAll(params);
		}
		query.put("appkey", conf.getAppkey());
		query.put("gid", gid);
		query.put("uid", SaveUtils.getSPString(context, Constant.USERID));
		query.put("rec_id", id);
		query.put("def_policy", String.valueOf(conf.getUseDefPolicy()));
		query.put("server_type", String.valueOf(conf.getServerType()));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String content = HttpUtils.request(context, host, path, query, null, conf.getRecFileName());
				if (content == null) {
					return;
				}
				try {
					JSONObject answer = new JSONObject(content);
					RecommendResult result = new RecommendResult();
					result.recommendRequestId = answer.optString("rid", null);
					result.result = answer.optJSONArray("result");
					// Message what is 0 and obj is the RecommendResult; it is handled on the
					// Handler's own looper thread.
					handler.sendMessage(handler.obtainMessage(0, result));
				} catch (JSONException e) {
					BFDLog.e("recommend answer error: %s", e.toString());
				}
			}
		});
	}

	/**
	 * 追加到缓存文件，超过缓存上限时丢弃最早的事件，返回缓存条数
	 */
	private synchronized int cache(Context context, String file, JSONObject event) {
		// Rewrites the whole file. Example: with a cache limit of 3 and 3 events stored, the new
		// one is appended, the oldest removed and 3 returned; onEventJSON compares that count with
		// report_num.
		JSONArray events = SaveUtils.loadMessages(context, file);
		events.put(event);
		while (events.length() > Configuration.getInstance().getCacheLimit()) {
			events.remove(0);
		}
		SaveUtils.saveMessages(context, events, file);
		return events.length();
	}

	/**
	 * 发送缓存文件，服务器接收后才删除
	 */
	private synchronized void flush(Context context, String... files) {
		lastSendTime = System.currentTimeMillis();
		// With netType set to WIFI nothing is sent over other networks; the caches stay for a
		// later flush.
		if (!DeviceUtils.isNetworkAvailable(context)
				|| (Constant.WIFI.equals(netType) && !Constant.WIFI.equals(DeviceUtils.getNetType(context)))) {
			return;
		}
		for (String file : files) {
			JSONArray events = SaveUtils.loadMessages(context, file);
			// Each file is its own request and is deleted only when that request succeeded; a
			// failed file stays while later files are still tried. Sharing the lock with cache
			// means no event is appended between this load and the delete.
			if (events.length() > 0 && post(context, events)) {
				SaveUtils.deleteCacheFile(context, file);
			}
		}
	}

	private boolean post(Context context, JSONArray events) {
		Configuration conf = Configuration.getInstance();
		try {
			JSONObject body = new JSONObject().put("appkey", conf.getAppkey()).put("channel", conf.getChannel())
					.put("gid", gid).put("version", Constant.VERSION).put("device", device).put("events", events);
			// Success means any 200 answer; the response content is not checked.
			return HttpUtils.request(context, conf.getHost(), conf.getMultiURL(), null, body.toString(),
					conf.getFileName()) != null;
		} catch (JSONException e) {
			return false;
		}
	}
}
