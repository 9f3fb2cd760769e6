/*
 * Builds and parses crash-report protobuf messages. buildCrashReport turns a Throwable, plus
 * device and app details, into a REQUEST Body. parseCrashResponse decodes the server's reply bytes
 * into a Body and records success in the caller's Response2. A static initializer reads the app's
 * version code once, when the class loads.
 */
package com.qihoo.safe.remotecontrol.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.qihoo.safe.remotecontrol.AppHolder;
import com.qihoo.safe.remotecontrol.ResponseTypes;

import java.io.PrintWriter;
import java.io.StringWriter;

import proto.crash.CrashProto.Body;

public class ProtobufHelper {
    private static final String TAG = "RemoteControl.ProtobufHelper";
    /**
     * Stays 1 if the static block finds no context in AppHolder or the package lookup fails. It is
     * computed only once, when the class is first loaded.
     */
    private static int appVersionCode = 1;

    static {
        if(AppHolder.getInstance().context != null) {
            try {
                PackageInfo pi = AppHolder.getInstance().context.getPackageManager()
                        .getPackageInfo(AppHolder.getInstance().context.getPackageName(), 0);
                appVersionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logWarning(TAG, Log.getStackTraceString(e));
            }
        }
    }

    public static Body buildCrashReport(Context context, long pushTime, Throwable ex) {
        String exception = null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(sw);
            // Prints the full trace, then walks the cause chain and prints each cause's own trace
            // in turn. The walk ends when getCause returns null.
            ex.printStackTrace(pw);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, Log.getStackTraceString(e));
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        // Read after the finally block, so the text is taken only once the writer has been closed
        // and flushed.
        exception = sw.toString();

        Body.Builder bodyBuilder = Body.newBuilder()
                .setType(Body.MessageType.REQUEST)
                .setVersionName(AppVersion.getVersionName())
                .setUniqueId(DeviceInfo.getUniqueId())
                .setAndroidVersion(DeviceInfo.getAndroidVersion())
                .setTotalMemory((int)DeviceInfo.getTotalMemory())
                .setChannel(AppVersion.getChannel(context))
                .setLocation(DeviceInfo.getLocation(context))
                .setLocale(DeviceInfo.getLocale())
                .setBuildId(AppVersion.getBuildId(context))
                .setPushTime(pushTime)
                .setException(ByteString.copyFromUtf8(exception));

        // Guarded because generated protobuf setters throw NullPointerException when given null.
        if (DeviceInfo.getDeviceId2(context) != null) {
            bodyBuilder.setDeviceId2(DeviceInfo.getDeviceId2(context));
        }

        return bodyBuilder.build();
    }

    public static Body parseCrashResponse(byte[] res, ResponseTypes.Response2 message) {
        Body body = null;
        if (res != null) {
            try {
                body = Body.parseFrom(res);
                // retCode is 1 only for an OK message type. Any other type, a parse error or null
                // input leaves it at 0, and in the last two cases the returned Body is null.
                message.retCode = (body.getType() == Body.MessageType.OK) ? 1 : 0;
            } catch (InvalidProtocolBufferException e) {
                message.retCode = 0;
                LogUtil.logError(TAG, "parseCrashMessage(), " + Log.getStackTraceString(e));
            }
        } else {
            message.retCode = 0;
            LogUtil.logError(TAG, "parseCrashMessage(), Response: null");
        }

        return body;
    }
}
