/*
 * Turns UpdateChecker's three broadcasts into changes to two progress dialogs. A caller registers
 * it with the filter from getIntentFilter. onReceive only posts the work to the given handler, so
 * the dialogs are touched on that handler's thread. The work branches on the action: a check
 * result or download progress, with any other action treated as the end of the download.
 */
package com.qihoo.safe.remotecontrol.receiver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.qihoo.safe.remotecontrol.util.UpdateChecker;

/**
 * Drives the update dialogs from UpdateChecker's broadcasts: a finished check closes the check
 * dialog and, when a newer version exists, starts the download; download progress shows in the
 * download dialog, which closes when the download ends.
 */
public class UpdateReceiver extends BroadcastReceiver {
    private final Handler handler;
    private final ProgressDialog downloadDialog;
    private final ProgressDialog checkDialog;

    public UpdateReceiver(Handler handler, ProgressDialog downloadDialog, ProgressDialog checkDialog) {
        this.handler = handler;
        this.downloadDialog = downloadDialog;
        this.checkDialog = checkDialog;
    }

    /**
     * The filter lists exactly the three actions that onReceive expects; any action added here
     * would fall into the final branch and be handled as a finished download.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(UpdateChecker.ACTION_CHECKED);
        filter.addAction(UpdateChecker.ACTION_PROGRESS);
        filter.addAction(UpdateChecker.ACTION_DOWNLOADED);
        return filter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The final intent and context are captured and read later on the handler's thread;
        // posting also moves the dialog work out of onReceive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                if (UpdateChecker.ACTION_CHECKED.equals(action)) {
                    checkDialog.dismiss();
                    // A failed check broadcasts ACTION_CHECKED without this extra, so the default
                    // of false means no upgrade starts.
                    if (intent.getBooleanExtra("newer", false)) {
                        UpdateChecker.startUpgrade(context);
                    }
                } else if (UpdateChecker.ACTION_PROGRESS.equals(action)) {
                    // The dialog opens on the first progress broadcast rather than when the
                    // download starts; later broadcasts only update the value.
                    if (!downloadDialog.isShowing()) {
                        downloadDialog.show();
                    }
                    downloadDialog.setProgress(intent.getIntExtra("progress", 0));
                } else {
                    // With this filter, only ACTION_DOWNLOADED reaches here, whether the download
                    // succeeded, failed or was cancelled; its "ok" extra is not read.
                    downloadDialog.dismiss();
                }
            }
        });
    }
}
