/*
 * Holds one path: a LIANOU folder under the external storage root, fixed at class load.
 */
package com.qihoo.safe.remotecontrol.util;

import android.os.Environment;

import java.io.File;

public class AppConstants {
    public static final String appDir = Environment.getExternalStorageDirectory() + File.separator + "LIANOU";
}
