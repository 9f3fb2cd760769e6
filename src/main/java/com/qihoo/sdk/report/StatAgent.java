/*
 * Static facade of the reporting SDK. Public calls capture timestamps and context on the caller's
 * thread, then post Runnable tasks to one of two handler threads that are created when the class
 * loads. The "worker" handler runs the settings refresh, events, page records and preference
 * writes; "timelyWorker" runs resume and pause handling. Resume time, session id and page start
 * live in shared static fields, so onResume must come before onPause, and onPageStart before
 * onPageEnd, for the durations to mean anything.
 */
package com.qihoo.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.sdk.report.config.ReportItem;
import com.qihoo.sdk.report.model.LocationInfo;
import com.qihoo.sdk.report.common.JsonUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.PayloadBuilder;
import com.qihoo.sdk.report.common.PreferenceHelper;
import com.qihoo.sdk.report.common.PreferenceStore;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.common.SessionStore;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;
import com.qihoo.sdk.report.network.ReportUploader;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatAgent {
    private static boolean useCachedLocation = true;
    /**
     * Latitude and longitude are used only when both are non-null; otherwise buildCommonData asks
     * ReportUtils.getLocationInfo, passing useCachedLocation.
     */
    private static String latitude;// 纬度
    private static String longitude;// 经度
	/**
	 * Set by onResume and read by onPause; a value of 0 means no resume was seen, and onPause then
	 * only logs a warning.
	 */
	private static long resumeTime = 0;
	/**
	 * Class name of the context resumed last, which PauseTask uses as the session key for the
	 * stored duration.
	 */
	private static String sessionId = null;
	/**
	 * Start time and id of the page passed last to onPageStart; there is only one slot, so nested
	 * pages overwrite each other.
	 */
	private static long pageStartTime = 0;
	private static String pageStartId = null;
	/**
	 * Creating the instance in the static initializer starts both handler threads, so worker and
	 * timelyWorker exist before any static method posts to them.
	 */
	private static StatAgent instance = null;
	/**
	 * Set to true at the end of init even when setup threw, so a failed init is not run again.
	 */
	static boolean initialized = false;
	/**
	 * When false, recordDuration still saves the duration but sends no page record.
	 */
	private static boolean durationTrack = true;
	static boolean reportAllowed = false;
	static boolean logEnabled = false;
	/**
	 * Tasks posted here run one at a time, in posting order, on the "QHStatAgent" thread.
	 */
	static Handler worker;
    /**
     * Resume and pause tasks run on their own thread, so they do not queue behind event and upload
     * work on worker.
     */
    private static Handler timelyWorker;

    static {
		instance = new StatAgent();
	}

	private static boolean debugMode = false;
	private static boolean betaFlag = false;

	/**
	 * Each HandlerThread is started before getLooper is called, because getLooper returns null for
	 * a thread that is not alive.
	 */
	private StatAgent() {
        HandlerThread ht = new HandlerThread("QHStatAgent");
        ht.start();

        HandlerThread timelyThread = new HandlerThread("QHStatAgent_Timely");
        timelyThread.start();

		worker = new Handler(ht.getLooper());
        timelyWorker = new Handler(timelyThread.getLooper());
	}

	public static void setLogEnabled(boolean log) {
		logEnabled = log;
	}

	/**
	 * 初始化上报模块
	 *
	 * @param context android上下文
	 *
	 */
	public static synchronized void init(Context context) {
		// The synchronized method plus this flag make repeat calls return at once; most entry
		// points call init first for that reason.
		if (!initialized) {
			try {
				Context appContext = context.getApplicationContext();
				// Setup runs in this order: settings, uploader, dispatcher, the cached duration
				// flag, the network listener, and then an asynchronous settings refresh on worker.
				ReportSettings.load(appContext);
				ReportUploader.init(appContext);
				ReportDispatcher.init(appContext);
				// Read activity duration track from cache.
				durationTrack = PreferenceStore.getBoolean(appContext, "activityDurationTrack", true);
                startListener(appContext);
				InitTask task = new InitTask(appContext);
				worker.post(task);

			} catch (Exception e) {
				// On failure, the stack trace is reported as a "dcsdk" event when bit 2 of the
				// report flags is set.
				if (ReportUtils.isBitSet(
						ReportSettings.getReportFlags(context),
						2)) {
					String errorInfo = ReportUtils.getStackTraceString(e);
					reportEvent(context, errorInfo, "dcsdk");
				}
				if (isDebug()) {
					e.printStackTrace();
				}
			}

			initialized = true;
		}
	}

	private static void startListener(Context context) {
        ReportUtils.logDebug("QHStatAgent", "startListener");
        // Registers a NetworkListener built from the given context with NetworkMonitor, using the
        // application context.
        NetworkMonitor.register(context.getApplicationContext(), new NetworkListener(context));
	}

	/**
	 * Queues a ReportEventTask on worker with the application context and does not call init
	 * itself.
	 */
	public static void reportEvent(Context context, final String event, final String attr1) {
		Context appContext = context.getApplicationContext();
		ReportEventTask task = new ReportEventTask(appContext, event, attr1);
		worker.post(task);
	}

	/**
	 * 记录并上报一条事件数据
	 */
	static void sendEvent(Context context,
                          final String event, final String label) {

		init(context);

		// 上报异常日志数限制
		if (label != null && label.equalsIgnoreCase("dcsdk")) {
			// Only three "dcsdk" reports get through: a counter of 0, 1 or 2 is incremented and
			// passes, and from 3 on the method returns early. The label match ignores case.
			if (ReportSettings.dcsdkReportCount >= 3) {
				return;
			} else {
				ReportSettings.dcsdkReportCount++;
			}
		}

        JSONObject payload = PayloadBuilder.buildPayload(event, context, label);

        ReportUtils.logDebug("QHStatAgent", payload.toString());
		// The payload is dispatched as an exception record under the current session key; in debug
		// mode with a network available, an upload is triggered right away.
		ReportDispatcher.reportException(context.getApplicationContext(),
				SessionStore.getSessionKey(context.getApplicationContext()), payload, true);
		if (isDebugMode(context.getApplicationContext())
				&& ReportUtils.isNetworkAvailable(context.getApplicationContext())) {
			ReportUtils.reportIfNotManual(context, true);
		}

	}

	/**
	 * The three public event entry points differ only in which of label, params and value they
	 * fill; each uses level L5, sampling policy A and a null duration.
	 */
	public static void reportEventWithValue(Context context,
											final String eventId, final int value) {
        enqueueEvent(context, eventId, null, null, value, null, UploadLevel.L5, SamplingPolicy.A);
	}

	public static void reportEventWithLabel(Context context,
											final String eventId, final String label, final int value) {
		enqueueEvent(context, eventId, label, null, value, null, UploadLevel.L5, SamplingPolicy.A);
	}

	public static void reportEventWithParams(Context context,
											 final String eventId, final HashMap params, final int value) {
		enqueueEvent(context, eventId, null, params, value, null, UploadLevel.L5, SamplingPolicy.A);
	}

	/**
	 * Wraps obj in a one-element array under jsonName, or under jsonName.subJsonName when
	 * subJsonName is given, and adds "type" only when it is positive. It then uploads on the
	 * calling thread and returns the uploader's result; for example, sendJson(ctx, "event", o,
	 * null, 0) uploads {"event":[o]}.
	 */
	static boolean sendJson(Context context, String jsonName, JSONObject obj,
                            String subJsonName, long type) {
		JSONObject root = new JSONObject();
		try {
			JSONArray list = new JSONArray();
			list.put(obj);

			if (subJsonName == null) {
				root.put(jsonName, list);

			} else {
				JSONObject wrapObj = new JSONObject();
				wrapObj.put(subJsonName, list);
				root.put(jsonName, wrapObj);

			}
            if (type > 0) {
                root.put("type", type);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

        ReportUtils.logDebug("QHStatAgent", root.toString());
        return ReportUploader.upload(context, root);
	}

    /**
     * Takes the application context and posts a SendEventTask; the sampling check and level
     * routing happen later, on the worker thread.
     */
    private static void enqueueEvent(
            Context context, String eventId, String label, HashMap params, int value, Long durationMillis,
            UploadLevel level, SamplingPolicy policy
    ) {
        // init runs on the caller's thread, so settings are loaded synchronously before the task
        // reads them.
        init(context);

        Context appContext = context.getApplicationContext();
        SendEventTask task = new SendEventTask(
                appContext, policy,
                eventId, label, params, value, durationMillis, level
        );
        worker.post(task);
    }

    /**
	 * 在onPause时调用
	 */
	public static void onPause(Context context) {
        // With no matching onResume, resumeTime is still 0 and no duration can be computed, so
        // nothing is posted. resumeTime is not reset here, so a second onPause measures from the
        // same start.
        if (resumeTime <= 0) {
            Log.w("QHStatAgent", "start is 0");
        } else {
            // The shared fields are copied before posting, so a later onResume cannot change the
            // values this task uses.
            String session = sessionId;
            long start = resumeTime;
            long end = System.currentTimeMillis();
            Context appContext = context.getApplicationContext();

            PauseTask task = new PauseTask(appContext, end, session, start);
            timelyWorker.post(task);
        }
	}

    /**
     * 在activity退出 或者 page关闭时，保存时间戳，然后记录持续时间
     */
    static void recordDuration(Context context, final String session,
							   final long start, final long end) {
        if (!initialized)
            init(context);

        // The duration is end minus start; for example, a resume at 10000 and a pause at 16000
        // store 6000 ms for the session.
        SessionStore.saveDuration(context, session, end - start);
		if (durationTrack) {
			sendPageEvent(context, session, start, end, null);
		}
	}

	/**
	 * If a JSONException occurs, the partly filled object is still returned.
	 */
	static JSONObject buildPageObject(String pageId, long startTime,
                                      long endTime, long duration, String label, String referer, long pageDepths) {
		JSONObject object = new JSONObject();
		try {
			object.put("start_millis", startTime);
			object.put("end_millis", endTime);
			object.put("duration", duration);
			object.put("activities", pageId);
			object.put("label", label);
			object.put("referer", referer);
			JsonUtils.putField(object, "depths", pageDepths);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * 在onResume时调用
	 */
	public static void onResume(Context context) {
        // The timestamp and session id are taken on the calling thread, so they reflect the moment
        // of the call; the pending-session check runs later on timelyWorker.
        Context appContext = context.getApplicationContext();
        try {
            resumeTime = System.currentTimeMillis();
            sessionId = ReportUtils.getContextClassName(context);
            ReportUtils.logDebug("Session", "onResume------->" + sessionId);
        } catch (Exception e) {
			if (isDebug())
				e.printStackTrace();
		}

        ResumeTask task = new ResumeTask(appContext);
        timelyWorker.post(task);
	}

    /**
     * If SessionStore reports a pending session, session data is sent with the first-launch flag
     * set to true; otherwise nothing is sent.
     */
    static void resumeSession(Context context) {
        init(context);

        Boolean forceReport = SessionStore.hasPendingSession(context);
        if (forceReport)
            sendSessionData(context, forceReport);
    }

	/**
	 * set activity duration track
	 * 
	 * @param enabled: change default enabled config
	 */
	public static void setDurationTrack(Context context, boolean enabled) {
		// The in-memory flag changes at once; the preference write runs on worker and is the value
		// init reads after a restart.
		init(context);
		durationTrack = enabled;
        Context appContext = context.getApplicationContext();
        DurationTrackTask task = new DurationTrackTask(appContext, enabled);
        worker.post(task);
    }

	/**
	 * 标识页面开始
	 */
	public static void onPageStart(Context context, final String page) {
		// Only one page can be open at a time; a second onPageStart replaces the first page's
		// start time and id.
		if (!initialized) {
			init(context);
		}
		pageStartTime = System.currentTimeMillis();
		pageStartId = page;
        ReportUtils.logDebug("Page", "Start:" + page + "," + pageStartTime);
	}

	/**
	 * 标识页面结束
	 */
	public static void onPageEnd(Context context, final String page) {
		onPageEndWithLabel(context, page, null);
	}

	/**
	 * 标识页面结束，带页面标签
	 */
	public static void onPageEndWithLabel(Context context,
			final String page, final String label) {
		// This can produce two records. If page differs, ignoring case, from the page started
		// last, one record is sent for the started page and one for page, both with the same start
		// and end times. Example: starting "A" at 1000 and ending "B" at 3000 sends A and B, each
		// lasting 2000 ms.
		final long pageEndTime = System.currentTimeMillis();
		final String startPage = pageStartId;
		final long startTime = pageStartTime;
        ReportUtils.logDebug("Page", "End:" + page + "," + pageEndTime + ",startId=" + startPage);
		if (!page.equalsIgnoreCase(startPage)) {
			sendPageEvent(context.getApplicationContext(), startPage,
					startTime, pageEndTime, label);
		}
		sendPageEvent(context.getApplicationContext(), page, startTime,
				pageEndTime, label);
	}

	/**
	 * Every page record goes through PageReferTask on worker, so the referer and depth updates are
	 * applied in posting order.
	 */
	private static void sendPageEvent(Context context, final String pageId,
			final long start, final long end, final String label) {
		PageReferTask task = new PageReferTask(context, pageId, end, start, label);
		worker.post(task);
	}

	/**
	 * 设置本地上报策略（local_report_policy），仅处理 0 和 1
	 */
	@SuppressLint("InlinedApi")
	public static void setReportType(Context context, int type) {
		init(context);
		Context appContext = context.getApplicationContext();
		ReportUtils.logDebug("reportType", "" + type);
		// Values other than 0 and 1 are ignored. Switching from policy 0 to 1 triggers an upload,
		// and switching from 1 to 0 stops the network service; the new value is then stored in
		// "QH_SDK_ReportPolicy".
		if (type == 0 || type == 1) {
			if (type == 1
					&& ReportUtils.getLocalReportPolicy(appContext) == 0)
				ReportUtils.reportIfNotManual(appContext, false);
			else if (type == 0
					&& ReportUtils.getLocalReportPolicy(appContext) == 1)
				ReportUtils.stopNetworkService(appContext);
			PreferenceStore.setPreferenceInFile("QH_SDK_ReportPolicy",
					appContext, "local_report_policy", (long) type);
		} 
	}

	/**
	 * Queues the common device payload through ReportDispatcher, with interval 3 when
	 * isFirstLaunch is true and 0 otherwise. It then uploads at once if a network is available;
	 * without one, it logs the payload and turns logging on.
	 */
	private static void sendSessionData(Context context, Boolean isFirstLaunch) {
		JSONObject payload = buildCommonData(context, false);

        ReportUtils.logDebug("QHStatAgent", payload.toString());
		ReportDispatcher.reportWithInterval(context, payload,
				isFirstLaunch ? 3L : 0L, UploadLevel.L5);

		if (ReportUtils.isNetworkAvailable(context)) {
			ReportUtils.reportIfNotManual(context, isFirstLaunch);
		} else {
            ReportUtils.logDebug("clientData", payload.toString());
            setLogEnabled(true);
		}
	}

	/**
	 * Builds the device and app payload. Each optional field is added only when its report item
	 * index is enabled or force is true; version code, SDK version, OS, screen size and similar
	 * fields are added without that check. Any exception is caught and the partly filled payload
	 * is returned, with a "dcsdk" report when bit 2 of the report flags is set.
	 */
	public static JSONObject buildCommonData(Context context, boolean force) {
		Context appContext = context.getApplicationContext();
		TelephonyManager telManager = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		JSONObject payload = new JSONObject();
		try {
			String lastVersion = PreferenceStore.getString(appContext, "LastVersion", null);
			String appVersion = ReportUtils.getVersionName(appContext);

            ReportItem item = ReportSettings.getReportItem(appContext);
			if (item == null) {
				JsonUtils.putField(payload, "limit", "isnull");
			}

			String imei = "";
			try {
				// The IMEI becomes an empty string when the telephony service is missing, returns
				// null or throws. It is hashed into "m1" even when "im" itself is not sent.
				imei = telManager == null ? "" : telManager.getDeviceId() == null ? "" : telManager.getDeviceId();
			} catch (Exception e) {

			}
			String sim = "";
			try {
				sim = telManager == null ? null : telManager.getSimOperator();
			} catch (Exception e) {
				sim = "";
			}

			if (item.isEnabled(0) || force) {
				JsonUtils.putValue(payload, "mo", Build.MODEL);
			}
			JsonUtils.putValue(payload, "vc", ReportUtils.getVersionCode(appContext));
			if (item.isEnabled(7) || force) {
				try {
					JsonUtils.putValue(payload, "ma", wifiManager.getConnectionInfo().getMacAddress());
				} catch (Exception e) {

				}
			}
			JsonUtils.putValue(payload, "sv", "1.5.2");
			payload.put("tt", ReportUploader.getNetworkType(appContext));
			payload.put("ti", ReportUtils.generateUniqueId());
			payload.put("os", "android");
			// Screen size as width x height in pixels, for example 1080x1920.
			payload.put("sc", metrics.widthPixels + "x" + metrics.heightPixels);
			payload.put("ov", ReportUtils.getOsVersion(appContext));
			if (item.isEnabled(9) || force) {
				payload.put("im", imei);
			}
			payload.put("m1", ReportUtils.hashValue(imei));
			if (item.isEnabled(13) || force) {
				payload.put("cp", ReportUtils.getCpuInfo());
			}
			payload.put("m2", ReportUtils.getHashedDeviceId(appContext, imei));
			payload.put("sn", 0);
			payload.put("ls", PreferenceHelper.getLong(appContext, "TotalSession", 0));
			payload.put("ts", PreferenceHelper.getLong(appContext, "TodaySession", 0));
			payload.put("vn", appVersion);
			if (item.isEnabled(3) || force) {
				payload.put("bo", Build.BOARD);
			}
			payload.put("ct", System.currentTimeMillis());
			if (item.isEnabled(1) || force) {
				payload.put("op", ReportUtils.getOperatorName(sim));
			}
			if (item.isEnabled(2) || force) {
				payload.put("co", Locale.getDefault().getCountry());
			}
			payload.put("n", ReportUtils.getAppName(appContext));
			payload.put("ne", ReportUtils.getActiveNetworkType(appContext));
			if (item.isEnabled(5) || force) {
				payload.put("mf", Build.MANUFACTURER);
			}
			payload.put("lv", lastVersion);
			if (item.isEnabled(4) || force) {
				payload.put("br", Build.BRAND);
			}
			if (item.isEnabled(10) || force) {
				payload.put("la", Locale.getDefault().getLanguage());
			}
			payload.put("ch", ReportUtils.getChannel(appContext));
			payload.put("pa", appContext.getPackageName());
			payload.put("k", ReportUtils.getAppKey(appContext));
			if (item.isEnabled(8) || force) {
				payload.put("tag", PreferenceHelper.getString(appContext, "tag",
						null));
			}
			if (item.isEnabled(6) || force) {
				payload.put("u", PreferenceHelper.getString(appContext, "uid", null));
			}

            // Location is considered when item 14 or item 15 is enabled; item 15 controls latitude
            // "lt" and item 14 controls longitude "lo", each on its own.
            if (item.isEnabled(14) || item.isEnabled(15) || force) {
                if (longitude != null && latitude != null) {
                    if (item.isEnabled(15) || force) {
                        payload.put("lt", latitude);
                    }
                    if (item.isEnabled(14) || force) {
                        payload.put("lo", longitude);
                    }
                } else {
                    LocationInfo locationInfo = ReportUtils.getLocationInfo(appContext, useCachedLocation);
                    if (item.isEnabled(15) || force) {
                        payload.put("lt", locationInfo.latitude);
                    }
                    if (item.isEnabled(14) || force) {
                        payload.put("lo", locationInfo.longitude);
                    }
                }
			}

            JsonUtils.putField(payload, "tz", ReportSettings.getTimeZone());

            // Sample flags are added only when bit 1 of the report flags is set.
            if (ReportUtils.isBitSet(ReportSettings.getReportFlags(appContext), 1)) {
                JsonUtils.putField(payload, "sf", ReportSettings.getSampleFlags(appContext));
            }

		} catch (Exception e) {
			if (ReportUtils.isBitSet(
					ReportSettings.getReportFlags(appContext),
					2)) {
				String errorInfo = ReportUtils.getStackTraceString(e);
				reportEvent(appContext, errorInfo, "dcsdk");
			}
			e.printStackTrace();
		}

		return payload;
	}

	/**
	 * Debug mode and beta mode are stored longs that count as on only when exactly 1; missing keys
	 * default to 0.
	 */
	public static boolean isDebugMode(Context context) {
		long value = PreferenceHelper
				.getLong(context, "debugMode", 0);
		return value == 1;
	}

	public static boolean isBetaVersion(Context context) {
		long value = PreferenceHelper.getLong(context, "betaVersion",
				0);
		return value == 1;
	}

	/**
	 * In-memory debug flag, separate from the stored debugMode preference; it controls printing of
	 * stack traces in init and onResume.
	 */
	public static void setDebugMode(boolean flag) {
		debugMode = flag;
	}

	public static boolean isDebug() {
		return debugMode;
	}

    /**
     * The names of these constants are passed to ReportSettings.shouldReport as sampling plan
     * keys.
     */
    public enum SamplingPolicy {
        A, B,
    }

	/**
	 * L9 sends events immediately in SendEventTask; L5 is the default for the public calls and for
	 * fallbacks.
	 */
	public enum UploadLevel {
		L1, L5, L9,
	}

	/**
	 * Its name, "Page", forms the key suffix of the upload-level preference read by PageReferTask.
	 */
	public enum PageScope {
		Page
	}
}
