/*
 * Stores crash reports as protobuf files in a crash directory and uploads the queued ones through
 * RemoteRequestHandler. reportCrash writes the throwable with saveCrashLog, then calls
 * submitPendingLogs. That method lists the directory and uses the file count, the total size and
 * wasSentToday to decide whether to upload now, then parses and sends each file. A file is deleted
 * only when its reply carries retCode 1, so failed sends stay queued for the next report. The last
 * upload time lives in an in-memory map and in a long preference, both under the event type
 * "start".
 */
package com.qihoo.safe.remotecontrol;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.qihoo.safe.remotecontrol.request.RemoteRequestHandler;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.qihoo.safe.remotecontrol.util.ProtobufHelper;
import proto.crash.CrashProto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashLogger {

    private static final String TAG_STAT = "RemoteControl.StatManager";

    private static CrashLogger instance = new CrashLogger();
    /**
     * Last upload time in epoch millis, keyed by event type. Once an entry is put here,
     * wasSentToday uses it instead of reading the preference.
     */
    private static Map<String, Long> lastSendTimes = new HashMap<String, Long>();

    /**
     * Set once by the static block. Every save and every scan uses this directory.
     */
    private static File logDirectory;

    static {
        // Runs when the class loads, so AppHolder must already hold a context before CrashLogger
        // is first used. The package name is read from that context in both branches.
        File baseFolder = null;
        String extStorageState = Environment.getExternalStorageState();
        // External storage is used when mounted; otherwise the app cache dir is the base, giving
        // <base>/Android/data/<package>/crash.
        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            baseFolder = Environment.getExternalStorageDirectory();
        } else {
            baseFolder = AppHolder.get().context.getCacheDir();
        }
        logDirectory = new File(baseFolder.getAbsolutePath()
                + "/Android/data/" + AppHolder.get().context.getPackageName() + "/crash");
        // If the directory still does not exist afterwards, listFiles in submitPendingLogs returns
        // null and submission returns early.
        if(!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
    }

    /**
     * With a throwable, the report is printed and written before the scan, so the new file can go
     * out in the same pass. With null, only pending uploads are retried.
     */
    public static void reportCrash(Context context, Throwable thr) {
        if(thr != null) {
            thr.printStackTrace();
        }
        if(thr != null) {
            saveCrashLog(context, thr);
        }

        submitPendingLogs(context);
    }

    /**
     * Sums the lengths of regular files only; directories add nothing. The result is compared with
     * the 2,000,000-byte threshold.
     */
    private static long totalFileSize(File[] files) {
        long fileSize = 0;
        for(File file : files) {
            if(file.isFile()) {
                fileSize += file.length();
            }
        }
        return fileSize;
    }

    private static void submitPendingLogs(final Context context) {

        if(logDirectory == null) {
            LogUtil.logWarning(TAG_STAT, "No valid folder for log files.");
            return;
        }

        // Listing has a side effect: any entry whose name lacks "crash" or "log" is deleted, so
        // only files named like saveCrashLog's output remain.
        File[] files = logDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.contains("crash") && filename.contains("log")) {
                    return true;
                } else {
                    LogUtil.logDebug(TAG_STAT, filename + " not accepted." +
                            " Accepted only files built by RemoteLog builder.");
                    new File(dir, filename).delete();
                    return false;
                }
            }
        });

        // Upload goes ahead when listing succeeded and at least one of these holds: 5 or more
        // files, a total of 2,000,000 bytes or more, or no upload recorded today. Example: 3 files
        // of 10 KB after an upload earlier today return here, while the same 3 files tomorrow are
        // sent.
        if (files == null
                || (files != null
                    && files.length < 5   // 文件数量达到此数量时立即上报，否则每天上报一次
                    && totalFileSize(files) < 2000000L // 文件总大小达到此大小时立即上报，否则每天上报一次
                    && wasSentToday(context, "start"))) {
            return;
        }

        // 开始上传日志
        for (final File logFile : files) {
            FileInputStream inputStream = null;
            try {
                // Each file is parsed as one whole CrashProto.Body and closed in finally. An
                // exception on one file is logged and the loop moves on to the next.
                inputStream = new FileInputStream(logFile);
                CrashProto.Body crashLog = CrashProto.Body.parseFrom(inputStream);
                if (crashLog != null) {
                    // logFile is captured by the callback, so the reply deletes the file that was
                    // sent with it.
                    RemoteRequestHandler.getInstance().sendRequest(crashLog, new RemoteRequestHandler.ResponseCallback() {
                        @Override
                        public void onResponse(byte[] response) {
                            // Starts from the no-arg defaults (retCode 0, not succeeded). If
                            // parsing leaves the object untouched, the file is kept.
                            ResponseTypes.Response2 parsedResponse = new ResponseTypes.Response2();
                            ProtobufHelper.parseCrashResponse(response, parsedResponse);
                            LogUtil.logDebug(TAG_STAT, "submitCrashLog. retCode: " + parsedResponse.retCode);

                            // Only retCode 1 removes the file; any other code leaves it for a
                            // later pass.
                            if (parsedResponse.retCode == 1) {
                                logFile.delete();
                                LogUtil.logDebug(TAG_STAT, "delete log after sent: " + logFile);
                            }
                        }
                    });
                } else {
                    LogUtil.logError(TAG_STAT, "parse log file failed" + logFile);
                }
            } catch (Exception e) {
                LogUtil.logError(TAG_STAT, "error submit log file");
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Recorded so that wasSentToday holds back small batches until the next day.
        if (files.length > 0) {
            // Stored whatever the replies say, and only when at least one file was listed. The key
            // equals "pref_k_stat_prefix" + "start", which is the key wasSentToday reads.
            lastSendTimes.put("start", System.currentTimeMillis());
            PrefUtils.setLongPref(context, "pref_k_stat_prefixstart", lastSendTimes.get("start"));
        }
    }

    /**
     * Builds the report with the crash time in whole seconds (ts/1000). It is written to
     * crash-yyyy-MM-dd-HH-mm-ss.log, named in local time from the same ts, and that name passes
     * the submit filter.
     */
    private static void saveCrashLog(Context context, Throwable thr) {
        long ts = System.currentTimeMillis();
        CrashProto.Body crashLog = ProtobufHelper.buildCrashReport(context, ts/1000, thr);

        FileOutputStream outputStream = null;
        // Failures inside the try are logged and swallowed, so the caller continues to
        // submitPendingLogs.
        try {
            String fileName = "crash-"
                    + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(ts)) + ".log";
            File logFile = new File(logDirectory, fileName);
            outputStream = new FileOutputStream(logFile);
            crashLog.writeTo(outputStream);
            LogUtil.logDebug(TAG_STAT, fileName + " is successfully saved to " + logFile.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logWarning(TAG_STAT, "Exception happened while writing string to file.");
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.logError(TAG_STAT, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * True only when a stored time exists and falls on the same year, month and day as now in the
     * default time zone. A missing preference reads as -1 and gives false. Example: last send at
     * 23:50 yesterday, now 00:10, so the day-of-month differs and the result is false.
     */
    private static boolean wasSentToday(Context context, String eventType) {
        Long lastSendTime = lastSendTimes.get(eventType);
        if(lastSendTime == null) {
            lastSendTime = PrefUtils.getLongPref(context,
                    "pref_k_stat_prefix" + eventType, -1L);
        }
        boolean sent = false;
        if (lastSendTime > 0L) {
            Calendar lastSendCalendar = Calendar.getInstance();
            lastSendCalendar.setTimeInMillis(lastSendTime);
            Calendar nowCalendar = Calendar.getInstance();
            LogUtil.logDebug(TAG_STAT, "Last send time : " + lastSendCalendar.getTime().toString()
                + " Now : " + nowCalendar.getTime().toString());
            sent = nowCalendar.get(Calendar.YEAR) == lastSendCalendar.get(Calendar.YEAR)
                    && nowCalendar.get(Calendar.MONTH) == lastSendCalendar.get(Calendar.MONTH)
                    && nowCalendar.get(Calendar.DAY_OF_MONTH) == lastSendCalendar.get(Calendar.DAY_OF_MONTH);
        }
        return sent;
    }


}
