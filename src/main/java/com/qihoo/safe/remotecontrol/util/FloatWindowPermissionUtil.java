/*
 * Checks whether the app may draw overlay windows, and opens a screen where the user can grant
 * that. checkFloatWindowPermission asks AppOpsManager, through a reflectively invoked checkOp, on
 * API 19 and later, and tests an application-info flag on earlier releases.
 * showAppPermissionEditor reads the ro.miui.ui.version.name system property through getprop to
 * pick a vendor permission editor for versions V51, V6 or V7, or the standard app-details settings
 * otherwise. It starts the screen only if some activity resolves the intent.
 */
package com.qihoo.safe.remotecontrol.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

public class FloatWindowPermissionUtil {
    private static String TAG = "FloatWindowPermissionUtil";
    /**
     * App-op code that checkFloatWindowPermission passes to checkAppOp for the overlay check.
     */
    private static int overlayOpCode = 24;

    /**
     * The chosen screen is started for result with request code 2, and only when context is an
     * Activity; any other context gets no screen and no log entry.
     */
    public static void showAppPermissionEditor(Context context) {
        // On MIUI, open MIUI's own permission editor.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        String miuiVersionRaw = getMiuiVersionName();
        // Matching ignores case. "UNKNOWN" or null from getMiuiVersionName match none of these
        // names and fall through to the SDK branches.
        if ("V51".equalsIgnoreCase(miuiVersionRaw)) {
            PackageInfo info=null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logError(TAG,e.toString());
            }
            intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            intent.putExtra("extra_package_uid", info.applicationInfo.uid);
        } else if ("V6".equalsIgnoreCase(miuiVersionRaw)) {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
        } else if ("V7".equalsIgnoreCase(miuiVersionRaw)) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
            intent.putExtra("extra_pkgname", context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 9) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else {
            final String appPkgName = (Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, context.getPackageName());
        }

        // Resolving first avoids starting an intent that no activity handles, which would throw
        // ActivityNotFoundException.
        if (FloatWindowPermissionUtil.isIntentAvailable(context, intent)) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 2);
            }
        } else {
            LogUtil.logError(TAG, "Intent is not available!");
        }
    }

    /**
     * Runs getprop and returns the first line of its output. The result is "UNKNOWN" when the
     * command cannot be started, or null when the output has no line. The finally block closes the
     * reader and destroys the process on both paths.
     */
    public static String getMiuiVersionName(){
        String  retStr = "UNKNOWN";
        BufferedReader localBufferedReader = null;
        Process localProcess = null;
        try{
            localProcess = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()),1024);
            retStr = localBufferedReader.readLine();
        }catch (IOException ioe){
            LogUtil.logError(TAG,ioe.toString());
        }finally {
            try {
                if (localBufferedReader != null) {
                    localBufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (localProcess != null) {
                localProcess.destroy();
            }
        }

        return retStr;
    }

    /**
     * 判断当前app是否有浮动权限
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkFloatWindowPermission(Context context,
                                              boolean invokeSettingsBefore4_4) {
        // From API 19 on, the answer comes only from the app-op check.
        if (Build.VERSION.SDK_INT >= 19) {
            return checkAppOp(context, overlayOpCode);
        }
        // Before API 19 this returns true when invokeSettingsBefore4_4 is false or bit 27 of the
        // application flags is set, and false only when both tests fail.
        if (!invokeSettingsBefore4_4 || (context.getApplicationInfo().flags & (1 << 27)) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Invokes an AppOpsManager method by reflection; returns MODE_ERRORED on failure.
     */
    public static Object invokeAppOpsMethod(AppOpsManager opsManager, String methodName, int op, int uid,
                                      String packageName) {

        // Looks up methodName(int, int, String) on the runtime class by reflection. Any failure
        // returns MODE_ERRORED, so that a failed check does not read as allowed.
        Object invoke = null;
        // getMethod searches the public methods of the runtime class, inherited ones included.
        Class<? extends AppOpsManager> clazz=opsManager.getClass();
        try {
            Method method = clazz.getMethod(methodName, int.class, int.class, String.class);
            invoke = method.invoke(opsManager, op, uid, packageName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            invoke = AppOpsManager.MODE_ERRORED;
        } catch (Exception e) {
            e.printStackTrace();
            invoke = AppOpsManager.MODE_ERRORED;
        }
        return invoke;

    }

    /**
     * 4.4+ 判断悬浮窗口权限
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkAppOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // Binder.getCallingUid() gives this process's own uid outside an incoming binder
                // call, and it is paired with this package's name.
                Integer invoke = (Integer) invokeAppOpsMethod(manager,"checkOp", op, Binder.getCallingUid(), context.getPackageName());
                // Comparing the Integer with an int constant unboxes it, so this is a value
                // comparison. The MODE_ERRORED fallback gives false. A null result or a failed
                // cast throws and also ends in false.
                return invoke == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {

            }
        }
        return false;
    }
    /**
     * check if intent is available
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // True when queryIntentActivities finds at least one matching activity; a null intent
        // gives false.
        if (intent != null) {
            final PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            if (list.size() > 0) {
                return true;
            }
        }
        return false;
    }
}
