package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.util.DialogHelper;

/**
 * The framework recreates fragments through the public no-arg constructor; the lint check is
 * suppressed for the argument constructor.
 */
@SuppressLint("ValidFragment")
public class ProjectionDialogFragment extends DialogFragment {
    private AgreementListener listener;
    private Context context;
    /**
     * True once the listener has received any answer, agree or reject. This keeps onDismiss from
     * reporting a second rejection.
     */
    private boolean agreed;

    public interface AgreementListener {
        void onAgree();
        void onReject();
    }

    public ProjectionDialogFragment() {
    }

    public ProjectionDialogFragment(Context context, AgreementListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework: the stopped activity has finished, and the old dialog's
        // dismissal already reported the rejection, so this one shows nothing.
        if (listener == null) {
            setShowsDialog(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        agreed = false;
        DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(context);
        builder.setTitle(R.string.projection_title);
        builder.setMessage(R.string.projection_message);
        builder.setPositiveButton(R.string.projection_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finish accepting
                agreed = true;
                listener.onAgree();
            }
        });

        builder.setNegativeButton(R.string.projection_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finish rejecting
                agreed = true;
                listener.onReject();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = true;
                // Reacts only to the uncanceled key-up. Back key-down is left unhandled, but since
                // the dialog is not cancelable, Back does not close it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    // Back button is pressed, treat it as a rejection
                    agreed = true;
                    listener.onReject();
                    dismiss();
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // Back and outside taps cannot dismiss the dialog, so the key listener above is the only
        // Back path.
        setCancelable(false);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissed without an answer counts as a rejection
        if (!agreed) {
            listener.onReject();
        }
        super.onDismiss(dialog);
    }
}
