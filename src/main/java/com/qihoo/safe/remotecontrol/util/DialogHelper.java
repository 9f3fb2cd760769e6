/*
 * Builds the app's alert dialogs and toasts: help and session prompts, error notices chosen from
 * the kind of a Retrofit failure and its HTTP status, and messages that end an Activity. Every
 * dialog here is made by StyledAlertDialogBuilder, which swaps the title for an inflated custom
 * view, draws list items with its own layout and divider, and recolours the positive and negative
 * buttons once the dialog is shown. Errors flow from showErrorDialog into showNetworkErrorDialog,
 * showHttpErrorDialog or showNetworkErrorNotice, and showHttpErrorDialog can hand over to
 * showVersionIncompatibleDialog or showServerMessageDialog. Callers pass a click listener that
 * hears the user's answer, or that is called at once after a toast in simple-notice mode.
 */
package com.qihoo.safe.remotecontrol.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Maps;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DialogHelper {
    /**
     * Asks the user to confirm a help request. isShowConfirmDialog picks one of two message
     * strings, and the done button forwards to onClickListener only when it is non-null. Cancel
     * uses the shared no-op listener, so the caller hears only the positive answer. Does nothing
     * when context is null.
     */
    public static void showAskHelpDialog(Context context, Profile profile, boolean isShowConfirmDialog, final DialogInterface.OnClickListener onClickListener){
        if (context != null){
            int confirmContent=isShowConfirmDialog? R.string.message_confirm_ask_help:R.string.message_confirm_ask_to_help;
            // The chosen string is a format resource, and getString fills its placeholder with the
            // profile's display name.
            String message=context.getResources().getString(confirmContent,profile.getDisplayName());
            StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
            dialogBuilder.setMessage(message)
                    .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (onClickListener!=null){
                                onClickListener.onClick(dialogInterface,i);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_call_cancel,getEmptyClickListener())
                    .show();
        }
    }

    /**
     * Shows the same non-cancelable dialog as showAlreadySessionDialogWithAction, with a listener
     * that does nothing, so pressing done just closes it.
     */
    public static void showAlreadySessionDialog(final Context context) {
        if (context != null) {
            showAlreadySessionDialogWithAction(context, getEmptyClickListener());
        }
    }

    public static void showAlreadySessionDialogWithAction(final Context context, final DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
            // setCancelable(false) blocks back and outside touches, so the dialog can only be left
            // through the done button and therefore through onClickListener.
            dialogBuilder.setMessage(R.string.message_already_session)
                    .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickListener.onClick(dialog, which);
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    /**
     * Picks a notice by failure kind. A RetrofitError of kind NETWORK gets the network-error
     * dialog and kind HTTP gets the status-based handling. Anything else gets the generic
     * network-error notice, including non-Retrofit throwables and null, because instanceof is
     * false for null. isSimpleNotice chooses a toast over a dialog all the way down.
     */
    public static void showErrorDialog(final Context context, boolean isSimpleNotice, Throwable throwable,final  DialogInterface.OnClickListener onClickListener){
        if (context != null){
            if (!(throwable instanceof RetrofitError)) {
                showNetworkErrorNotice(context, isSimpleNotice, onClickListener);
            }
            else {
                RetrofitError error = ((RetrofitError) throwable);
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    //网络异常
                    showNetworkErrorDialog(context,isSimpleNotice,onClickListener);
                }
                else if (error.getKind() == RetrofitError.Kind.HTTP){
                    //服务器异常
                    showHttpErrorDialog(context,isSimpleNotice,error,onClickListener);
                }
                else {
                    // Remaining Retrofit kinds, such as conversion or unexpected failures, are
                    // reported as a network error too.
                    showNetworkErrorNotice(context, isSimpleNotice, onClickListener);
                }
            }
        }
    }

    /**
     * In simple mode this shows a short toast and calls onClickListener at once with a null dialog
     * and which 0, so the caller goes on without waiting for the user. Otherwise it shows a
     * non-cancelable dialog whose done button forwards to the listener when that is non-null.
     */
    public static void showNetworkErrorDialog(final Context context, boolean isSimpleNotice,final DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            if (isSimpleNotice) {
                Toast.makeText(context, R.string.error_response_network, Toast.LENGTH_SHORT).show();
                onClickListener.onClick(null, 0);
            }else{
                StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
                dialogBuilder.setMessage(R.string.error_response_network)
                        .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onClickListener != null) {
                                    onClickListener.onClick(dialog, which);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Maps the HTTP status to a message. 400, 401 and 403 get their own strings, 406 opens the
     * version-incompatible dialog, 501 shows the server's own errmsg text, and any other status
     * keeps the 500 string. For example, 404 matches no branch, so the 500 message is shown. A
     * RetrofitError with no response falls back to the network-error notice.
     */
    private static void showHttpErrorDialog(final Context context, boolean isSimpleNotice,RetrofitError error,final DialogInterface.OnClickListener onClickListener){
        // Default message for every status that the branches below leave unmatched.
        int message=R.string.message_http_500;

        if (context != null){
            Response response=error.getResponse();
            if (response==null){
                showNetworkErrorDialog(context,isSimpleNotice,onClickListener);
            }else {
                int status = response.getStatus();
                if (status==400){
                    message=R.string.message_http_400;
                }else if (status==401){
                    message=R.string.message_http_401;
                }else if (status==403){
                    message=R.string.message_http_403;
                }else if (status==406){
                    showVersionIncompatibleDialog(context, onClickListener);
                    // Returning here keeps the toast or dialog code at the end from also running
                    // for 406; the 501 branch returns for the same reason.
                    return;
                }else if (status == 501){
                    // Fallback text, kept when the body cannot be read, is not JSON, or lacks an
                    // errmsg field.
                    String defaultMessage = context.getResources().getString(R.string.message_http_500);
                    int result = -1;
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream((int) response.getBody().length());
                    byte[] arrayOfByte = new byte[(int) response.getBody().length()];
                    try{
                        // A single read call fills arrayOfByte with up to the body length, and
                        // only the count it returns is copied into the stream. A -1 result at end
                        // of stream copies nothing, which leaves the body string empty.
                        result = response.getBody().in().read(arrayOfByte);
                        if (result != -1) {
                            localByteArrayOutputStream.write(arrayOfByte, 0, result);
                        }
                    }catch (IOException ioe){
                        ioe.printStackTrace();
                    }
                    try {

                        // The bytes are decoded as UTF-8 and parsed as a JSON object. For example,
                        // {"errmsg":"busy"} replaces the default with "busy". An empty or non-JSON
                        // body throws JSONException, so the 500 text stays.
                        String body = new String(localByteArrayOutputStream.toByteArray(), "UTF-8");
                        JSONObject ret = new JSONObject(body);
                        if (ret.has("errmsg")) {
                            defaultMessage = ret.getString("errmsg");
                        }
                    }catch (UnsupportedEncodingException unsupportedencodingexception) {
                        unsupportedencodingexception.printStackTrace();
                    } catch (JSONException jsonexception) {
                        jsonexception.printStackTrace();
                    }
                    // A 501 always gets this dialog, even when isSimpleNotice asked for a toast.
                    showServerMessageDialog(context, onClickListener, defaultMessage);
                    return;
                }
                // In simple mode, as for network errors, the toast is followed at once by a
                // listener call with a null dialog and which 0.
                if (isSimpleNotice){
                    Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                    onClickListener.onClick(null, 0);
                }else{
                    StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
                    // This dialog stays cancelable, unlike the network-error ones, so dismissing
                    // it with back closes it without calling onClickListener.
                    dialogBuilder.setMessage(message)
                            .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onClickListener != null) {
                                        onClickListener.onClick(dialog, which);
                                    }
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Shows a titled, non-cancelable dialog with the given text, whose confirm button calls
     * onClickListener. It then sends a local broadcast with action conn.ping.test to receivers
     * registered in this process. show() returns immediately, so the broadcast goes out when the
     * dialog appears, not when the user answers.
     */
    public static void showServerMessageDialog(final Context context, final DialogInterface.OnClickListener onClickListener, final String message){
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(message)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onClickListener.onClick(dialog, which);
                    }
                }).setCancelable(false)
                .show();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (localBroadcastManager!=null){
            Intent intentBroadcast = new Intent("conn.ping.test");
            localBroadcastManager.sendBroadcast(intentBroadcast);
        }
    }

    /**
     * Non-cancelable dialog with upgrade and cancel buttons. Both forward to onClickListener when
     * it is non-null. Upgrade then calls UpdateChecker.startUpgrade with the captured context,
     * after the listener has run.
     */
    public static void showVersionIncompatibleDialog(final Context context, final DialogInterface.OnClickListener onClickListener){
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        dialogBuilder.setTitle(R.string.title_version_incompatible)
                .setMessage(R.string.version_incompatible)
                .setPositiveButton(R.string.action_upgrade_version, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener!=null){
                            onClickListener.onClick(dialog, which);
                        }
                        UpdateChecker.startUpgrade(context);
                    }
                })
                .setNegativeButton(R.string.button_call_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener!=null){
                            onClickListener.onClick(dialog, which);
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows the network-error notice and finishes the activity once it is acknowledged. In toast
     * mode the finish is immediate, because the notice calls the listener right after the toast.
     */
    public static void showErrorAndFinish(final Activity activity, boolean isSimpleToast) {
        showNetworkErrorNotice(activity, isSimpleToast,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface,
                            int i
                    ) {
                        activity.finish();
                    }
                }
        );
    }

    /**
     * Behaves the same as showNetworkErrorDialog: in simple mode a toast plus an immediate
     * listener call, otherwise a non-cancelable dialog whose done button reaches a non-null
     * listener. showErrorDialog and showErrorAndFinish use this method.
     */
    public static void showNetworkErrorNotice(
            final Context context,
            boolean isSimpleNotice,
            final DialogInterface.OnClickListener onClickListener
    ) {
        if (context != null) {
            if (isSimpleNotice) {
                Toast.makeText(context, R.string.error_response_network, Toast.LENGTH_SHORT).show();
                onClickListener.onClick(null, 0);
            } else {
                StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
                dialogBuilder.setMessage(R.string.error_response_network)
                        .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onClickListener != null) {
                                    onClickListener.onClick(dialog, which);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Shows title and message, then finishes activity. It returns early if the activity is already
     * finishing, so no dialog is attached to a closing window. In toast mode the title is unused
     * and the finish is immediate.
     */
    public static void showMessageAndFinish(
            final Activity activity,
            boolean isSimpleNotice,
            int title,
            int message
    ) {
        if (activity.isFinishing()) {
            return;
        }
        if (isSimpleNotice) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(activity);
            AlertDialog dialog = dialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            R.string.action_done,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }
                    )
                    .create();
            // Finishes on any dismissal, including back or an outside touch, so the activity ends
            // whichever way the dialog goes away. The done button reaches finish through both this
            // listener and its own click listener.
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    }
            );
            dialog.show();
        }
    }



    /**
     * AlertDialog.Builder that keeps a text style per button in buttonStyles and applies it from
     * an OnShowListener, because dialog buttons do not exist until the dialog is shown. In a
     * style, -1 or defaultTypeface means the platform default is left untouched.
     */
    public static class StyledAlertDialogBuilder extends AlertDialog.Builder {
        /**
         * Sentinel meaning no typeface change. Because it is null, a style holding a null typeface
         * leaves the button's typeface alone.
         */
        public static final Typeface defaultTypeface = null;

        /**
         * Keyed by DialogInterface.BUTTON_* constants; create only reads the positive and negative
         * entries.
         */
        private HashMap<Integer, ButtonStyle> buttonStyles = Maps.newHashMap();
        /**
         * Custom title view, inflated on the first setTitle call and reused by later calls.
         */
        private TextView titleView;

        public StyledAlertDialogBuilder(Context context) {
            super(context);
            initDefaultStyles();
        }

        /**
         * The positive button gets the accent colour and the negative button its own colour. Size
         * -1 and the default typeface keep the platform's size and font.
         */
        private void initDefaultStyles() {
            buttonStyles.put(
                    DialogInterface.BUTTON_POSITIVE,
                    ButtonStyle.of(
                            R.color.colorAccent,
                            -1.0f,
                            defaultTypeface
                    )
            );
            buttonStyles.put(
                    DialogInterface.BUTTON_NEGATIVE,
                    ButtonStyle.of(
                            R.color.colorDialogButtonNegative,
                            -1.0f,
                            defaultTypeface
                    )
            );
        }

        @Override
        public AlertDialog.Builder setTitle(
                int titleId
        ) {
            // Resolving the string here sends both setTitle overloads through the custom title
            // view.
            return setTitle(
                    getContext().getString(titleId)
            );
        }

        @Override
        public AlertDialog.Builder setTitle(
                CharSequence title
        ) {
            // Inflated without a parent; setCustomTitle replaces the standard title, so later
            // calls only change the text.
            if (titleView == null) {
                titleView =
                        (TextView)LayoutInflater
                                .from(getContext())
                                .inflate(R.layout.common_dialog_title, null, false);
                setCustomTitle(titleView);
            }
            titleView.setText(title);
            return this;
        }

        /**
         * Merges into an existing style: a colour of -1, a size of -1 or defaultTypeface leaves
         * that field as it was. For example, setButtonStyle(BUTTON_POSITIVE, -1, 40f, null) keeps
         * the accent colour and sets a size of 40 px. A button type with no style yet gets a new
         * one holding the values exactly as given, sentinels included.
         */
        public StyledAlertDialogBuilder setButtonStyle(
                int buttonType,
                int textColorResId,
                float textSize,
                Typeface typeface
        ) {
            ButtonStyle buttonStyle = buttonStyles.get(buttonType);
            if (buttonStyle != null) {
                if (textColorResId != -1) {
                    buttonStyle.textColorRes = textColorResId;
                }
                if (textSize != -1) {
                    buttonStyle.textSize = textSize;
                }
                if (typeface != defaultTypeface) {
                    buttonStyle.typeface = typeface;
                }
            } else {
                buttonStyle = ButtonStyle.of(textColorResId, textSize, typeface);
                buttonStyles.put(buttonType, buttonStyle);
            }
            return this;
        }

        @Override
        public AlertDialog.Builder setItems(
                int resId,
                DialogInterface.OnClickListener listener
        ) {
            // Resource arrays go through the same adapter path as CharSequence arrays.
            return setItems(
                    getContext()
                            .getResources()
                            .getTextArray(resId),
                    listener
            );
        }

        @Override
        public AlertDialog.Builder setItems(
                CharSequence[] items,
                final DialogInterface.OnClickListener listener
        ) {
            return setListItems(items, listener);
        }

        private AlertDialog.Builder setListItems(
                CharSequence[] items,
                final DialogInterface.OnClickListener listener
        ) {
            // An ArrayAdapter with the app's list item layout replaces the builder's default item
            // views; the listener gets the clicked position as which.
            return setAdapter(
                    new ArrayAdapter<>(
                            getContext(),
                            R.layout.common_dialog_list_item,
                            items
                    ),
                    listener
            );
        }

        @Override
        public AlertDialog create() {
            // Styling is deferred to onShow because getButton returns null before the dialog has
            // been shown.
            final AlertDialog alertDialog = super.create();
            alertDialog.setOnShowListener(
                    new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            applyButtonStyle(alertDialog, DialogInterface.BUTTON_POSITIVE);
                            applyButtonStyle(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
            );
            // getListView is null unless items or an adapter were set. Turning off footer dividers
            // keeps a line from showing after the last item.
            ListView listView = alertDialog.getListView();
            if (listView != null) {
                listView.setFooterDividersEnabled(false);
                listView.setDivider(getContext().getResources().getDrawable(R.drawable.list_item_divider));
            }
            return alertDialog;
        }

        /**
         * Skips buttons the dialog lacks, where getButton returns null, and button types with no
         * style. Each field is applied only when it differs from its sentinel, and the text size
         * is read as pixels.
         */
        private void applyButtonStyle(AlertDialog alertDialog, int buttonType) {
            Button button = alertDialog.getButton(buttonType);
            ButtonStyle buttonStyle = buttonStyles.get(buttonType);
            if (button != null && buttonStyle != null) {
                if (buttonStyle.textColorRes != -1) {
                    button.setTextColor(
                            alertDialog.getContext()
                                    .getResources()
                                    .getColorStateList(buttonStyle.textColorRes)
                    );
                }
                if (buttonStyle.textSize != -1) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonStyle.textSize);
                }
                if (buttonStyle.typeface != defaultTypeface) {
                    button.setTypeface(buttonStyle.typeface);
                }
            }
        }

        /**
         * Mutable style holder. A colour of -1, a size of -1 and defaultTypeface are the unset
         * values that setButtonStyle and applyButtonStyle test for.
         */
        private static class ButtonStyle {
            int textColorRes = -1;
            float textSize = -1f;
            Typeface typeface = defaultTypeface;

            static ButtonStyle of(int textColorRes, float textSize, Typeface typeface) {
                ButtonStyle buttonStyle = new ButtonStyle();
                buttonStyle.textColorRes = textColorRes;
                buttonStyle.textSize = textSize;
                buttonStyle.typeface = typeface;
                return buttonStyle;
            }
        }
    }

    /**
     * One shared no-op instance serves every button that needs no action.
     */
    private static DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    public static DialogInterface.OnClickListener getEmptyClickListener() {
        return emptyClickListener;
    }
}
