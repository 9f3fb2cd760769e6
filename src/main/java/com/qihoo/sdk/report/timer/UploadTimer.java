/*
 * Process-wide timer that periodically flushes events and starts uploads. start schedules
 * TimerTickTask on a single-thread scheduler at an interval chosen from the network type; each
 * tick re-reads that interval and reschedules if it changed, flushes events, counts a tick and may
 * submit an UploadTask to a separate single-thread executor. After maxTicks ticks, or when the
 * first delay would exceed maxFirstDelay, stop shuts both executors down and notifies the
 * listener. The network listener registered in the constructor can start it again.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.event.EventFlusher;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportSettings;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.dispatch.ReportDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handle timer to send report
 */
public class UploadTimer {

    private static UploadTimer instance;
    final Context appContext;
    /**
     * Current period in seconds, compared with the freshly computed value on each tick.
     */
    private long intervalSeconds;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture tickFuture;
    private ExecutorService executor;
    private Future uploadFuture;
    private TimerListener listener;
    /**
     * Upper bound in seconds on the wait before the first tick; the default 30 is replaced from
     * settings in the constructor.
     */
    private long maxFirstDelay = 30;
    /**
     * Milliseconds of the last upload start, written by UploadTask; 0 before any upload, which
     * makes the first delay zero.
     */
    long lastUploadTime;
    private long maxTicks = 0;
    /**
     * Incremented by requestUpload and reset by start and resetTickCount.
     */
    private long tickCount = 0;
    /**
     * Also set by stop, so start acts only on a stopped timer.
     */
    private boolean stopped = true;//定时器状态，默认停用
    //标志，是否首次上报
    boolean firstUpload = true;

    private UploadTimer(Context context) {
        appContext = (context.getApplicationContext());
        NetworkMonitor.addListener(appContext, new TimerNetworkListener(this));
        maxFirstDelay = ReportSettings.getMaxFirstDelay(context);
    }

    public static synchronized UploadTimer getInstance(Context context) {
        if (instance == null) {
            instance = new UploadTimer(context);
        }
        return instance;
    }

    public void resetTickCount() {
        this.tickCount = 0;
    }

    /**
     * Cancels the old schedule without interrupting a tick that is running. An interval of zero or
     * less schedules nothing and stops the timer, which shuts both executors down.
     */
    private void applyInterval(long interval) {
        ReportUtils.logDebug("Timer","上报间隔已由" + intervalSeconds + "变更为：" + interval + "秒");
        intervalSeconds = interval;

        // cancel(false) lets a running tick finish; onTick calls this method, so interrupting
        // would cut off the very tick that asked for the change.
        if (tickFuture != null && !tickFuture.isCancelled()) {
            tickFuture.cancel(false);
        }

        if (interval > 0) {
            scheduleTick(interval);
        } else {
            stop();
        }
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public synchronized void start(long maxSeconds) {
        if (stopped) {//已停止，
            stopped = false;
            tickCount = 0;
            maxTicks = maxSeconds;
            // The scheduler is recreated after stop shut it down, which lets the timer be
            // restarted.
            if (scheduler == null || scheduler.isShutdown())
                scheduler = Executors.newSingleThreadScheduledExecutor();
            //定时器启动时参数赋值采用默认标准网络计算策略，保持同理定时上传时一致即可
            applyInterval(ReportUtils.getTrafficByNetworkType(appContext, StatAgent.UploadLevel.L5));
        }
    }

    public synchronized void stop() {
        // Unlike applyInterval, stop interrupts a running tick.
        if (tickFuture != null && !tickFuture.isCancelled())
            tickFuture.cancel(true);

        if (scheduler != null)
            scheduler.shutdown();
        if (executor != null)
            executor.shutdown();
        // The listener hears only the change from running to stopped, so repeated stop calls
        // notify it once.
        if (listener != null && !stopped) {
            listener.onStop();
        }
        stopped = true;
        ReportUtils.logDebug("Timer","stoped");
    }

    /**
     * 定时器运行
     */
    private void scheduleTick(long interval) {
        //距上次上传的秒数
        long span = Math.abs(System.currentTimeMillis() - lastUploadTime) / 1000;
        long firstTime = interval > span ? interval - span : 0;
        ReportUtils.logDebug("Timer","ConnectionTimer interval:" + interval + ",FirstTime:" + firstTime + ",span:" + span + ",last:" + lastUploadTime);
        // If the wait would exceed maxFirstDelay the timer stops instead of waiting; for example
        // interval 120 just after an upload gives 120, above a limit of 30.
        if (firstTime > maxFirstDelay) {
            stop();
        } else {
            tickFuture = scheduler.scheduleAtFixedRate(new TimerTickTask(this), firstTime, interval, TimeUnit.SECONDS);
        }
    }

    void ensureExecutor() {
        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();
    }

    public void requestUpload() {
        // The tick counts even when no upload is submitted.
        tickCount++;
        boolean hasPending = ReportDispatcher.hasPendingReports(appContext);
        // An upload is submitted only when the dispatcher reports no pending reports and the
        // previous upload task is finished, so tasks do not pile up in the executor.
        if (!hasPending && (uploadFuture == null || uploadFuture.isDone())) {
            ensureExecutor();
            uploadFuture = executor.submit(new UploadTask(this));
        }
    }

    void onTick() {
        try {
            // Interval for the current network type at level L5, the same rule start uses.
            long interval = ReportUtils.getTrafficByNetworkType(appContext, StatAgent.UploadLevel.L5);
            ReportUtils.logDebug("Timer","当前网络上报间隔为:" + intervalSeconds + ",应为:" + interval);
            if (interval != intervalSeconds) {
                applyInterval(interval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventFlusher.flush(appContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ReportUtils.logDebug("Timer","tick");
        requestUpload();
        // Reaching maxTicks ends the timer; with maxTicks 0 the first tick already stops it.
        if (tickCount >= maxTicks) {
            stop();
        }
    }

    public interface TimerListener {
        void onStop();
    }
}
