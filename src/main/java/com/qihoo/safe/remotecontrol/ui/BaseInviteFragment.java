/*
 * Abstract base for screens that check whether a contact's phone is registered and, if not, offer
 * to invite it. onCreateView injects the services and reads the account token, and a subclass then
 * calls fetchStatus with a Profile. That either stops at once because a call session is already
 * active, or asks the room server for the profile's status. An active user is handed to
 * onProfileActive, while the other handled states open an invite dialog whose acceptance sends the
 * invite and shows a follow-up dialog. Every ending path runs the subclass's onFinished, and
 * accept or decline choices are reported as feedback events.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Maps;
import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.data.model.ProfileStatus;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.sdk.report.StatAgent;

import java.util.HashMap;

import org.json.JSONException;

import retrofit.client.Response;
import rx.functions.Action1;

public abstract class BaseInviteFragment extends TaskFragment {
  /**
   * These four services are null until onCreateView injects this fragment, so no server call may
   * run before that.
   */
  protected AccountApi account;
  protected RoomClient remoteApi;
  protected Blacklist blacklistManager;
  protected CallController remoteAvailability;

  protected enum ContactSource {Recent, Contact, Number};
  /**
   * token is read once in onCreateView and passed to both checkPhoneRegistration and inviteUser;
   * autoInvite is forwarded unchanged to inviteUser.
   */
  protected String token;
  protected boolean autoInvite;
  protected ContactSource source;

  @Override public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Injection must come before the token read below, because account is still null until this
    // call.
    RemoteControlApplication.component(getContext()).inject(this);

    // If the token cannot be read, token stays null and only onFailure runs, which does nothing
    // unless a subclass overrides it; the null return leaves the view to subclasses.
    try {
      token = account.getToken();
    } catch (AuthException2 | ApiException e) {
      onFailure();
    }

    return null;
  }

  /**
   * Page tracking is paired with onPause under the same page name, so each visible period is
   * counted once.
   */
  @Override public void onResume() {
    super.onResume();
    StatAgent.onResume(getContext());
    StatAgent.onPageStart(getContext(),"page1");
  }

  @Override public void onPause() {
    super.onPause();
    StatAgent.onPause(getContext());
    StatAgent.onPageEnd(getContext(),"page1");
  }

  protected void fetchStatus(final Profile profile) {
    // An ongoing call session blocks the check: the user is told, and the flow ends without any
    // network request.
    if (remoteAvailability.isActive()) {
      DialogHelper.showAlreadySessionDialog(getContext());
      onFinished();
    } else {
      try {
        // The status arrives asynchronously in statusHandler and request errors go to
        // errorHandler; a JSONException while building the request goes to onLoadFailed, which by
        // default just calls onFinished.
        remoteApi.checkPhoneRegistration(token, profile)
            .subscribe(statusHandler(profile), errorHandler());
      } catch (JSONException e) {
        onLoadFailed();
      }
    }
  }

  protected void onLoadFailed() {
    onFinished();
  }

  protected void onFailure() {}
  protected abstract void onFinished();
  protected abstract void onProfileActive(Profile profile);

  /**
   * For any failure an error dialog is shown, and onFinished runs only once the user clicks its
   * button, not when the error arrives.
   */
  protected Action1<Throwable> errorHandler() {
    return new Action1<Throwable>() {
      @Override
      public void call(Throwable e) {
        DialogHelper.showErrorDialog(getContext(), false, e, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            onFinished();
          }
        });
      }
    };
  }

  private Action1<ProfileStatus> statusHandler(final Profile profile) {
    return new Action1<ProfileStatus>() {
      @Override
      public void call(ProfileStatus status) {
        // ActiveUser hands the profile to the subclass and ends the flow at once; UninstalledUser
        // and NotUser both lead to the invite prompt, where onFinished runs later from a dialog
        // button.
        switch (status.state) {
          case ActiveUser:
            onProfileActive(profile);
            onFinished();
            break;
          case UninstalledUser:
          case NotUser:
            showInviteDialog(profile);
            break;
        }
      }
    };
  }

  /**
   * Accepting sends the invite and logs Accept; cancelling ends the flow and logs Decline.
   */
  protected void showInviteDialog(final Profile profile) {
    new DialogHelper.StyledAlertDialogBuilder(getContext())
        .setMessage(R.string.message_invite_new_user)
        .setPositiveButton(R.string.button_invite_now, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            sendInvite(profile);
            reportInviteAction(true);
          }
        })
        .setNegativeButton(R.string.button_call_cancel, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            onFinished();
            reportInviteAction(false);
          }
        })
        .show();
  }

  /**
   * Records one SEND_INVITE event whose action value is Accept or Decline; reportCallAction builds
   * the same map for CALL_AFTER_INVITE.
   */
  private void reportInviteAction(boolean accept) {
    HashMap<String, String> map = Maps.newHashMap();
    map.put("action", accept? "Accept" : "Decline");
    FeedbackReporter.onEvent(getContext(), "SEND_INVITE", map, 1);
  }

  private void sendInvite(final Profile profile) {
    remoteApi.inviteUser(autoInvite, token, profile).subscribe(inviteResponseHandler(profile), errorHandler());
  }

  private Action1<Response> inviteResponseHandler(final Profile profile) {
    return new Action1<Response>() {
      @Override
      public void call(Response response) {
        // A 202 status shows the sent-again-later message in a non-cancelable dialog that ends
        // only through Done; any other successful status shows the invite-sent dialog offering to
        // phone the contact.
        if (response.getStatus() == 202) {
          new DialogHelper.StyledAlertDialogBuilder(getContext())
              .setMessage(R.string.message_sent_again_later)
              .setCancelable(false)
              .setPositiveButton(R.string.action_done, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  onFinished();
                }
              })
              .show();
        } else {
          new DialogHelper.StyledAlertDialogBuilder(getContext())
              .setMessage(R.string.message_invite_sent)
              .setPositiveButton(R.string.action_phone_contact, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  ContactsUtils.dialContact(getContext(), profile);
                  reportCallAction(true);
                  onFinished();
                }
              })
              .setNegativeButton(R.string.button_call_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  reportCallAction(false);
                  onFinished();
                }
              })
              .show();
        }
      }
    };
  }

  private void reportCallAction(boolean accept) {
    HashMap<String, String> map = Maps.newHashMap();
    map.put("action", accept? "Accept" : "Decline");
    FeedbackReporter.onEvent(getContext(), "CALL_AFTER_INVITE", map, 1);
  }

}
