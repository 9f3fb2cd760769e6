/*
 * Tracks the phone's call state from system PHONE_STATE broadcasts and tells the rest of the app
 * when a call starts ringing or goes off-hook. onReceive turns the "state" extra into a
 * TelephonyManager CALL_STATE_ value and passes it to onCallStateChanged. That method drops
 * repeats and updates the static inCall flag. For ringing or off-hook it sends the local
 * "remotecontrol.phone_call" broadcast. The state lives in static fields, so every receiver
 * instance sees the same values, and other code can read or seed inCall through isInCall and
 * setInCall.
 */
package com.qihoo.safe.remotecontrol.receiver.IncomingCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.webrtc.CallController;

import javax.inject.Inject;

public class PhonecallReceiver extends BroadcastReceiver {
	private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
	private static boolean inCall = false;
	private LocalBroadcastManager broadcastManager;

	@Inject
	CallController store;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Injection runs on every broadcast, so store is set before any handling even when the
		// system creates a new receiver instance.
		RemoteControlApplication.component(context).inject(this);

		if ((intent != null) && (intent.getAction()!= null)) {
			// Outgoing-call intents cause no state change here.
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			}
			else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String state = bundle.getString("state");
					if (intent.getExtras() != null) {
						String phoneNumber = intent.getExtras().getString("incoming_number");
						// Any state string that matches none of the three constants leaves this at
						// IDLE.
						int call_state = TelephonyManager.CALL_STATE_IDLE;
						if ((state.equals(TelephonyManager.EXTRA_STATE_IDLE))){
							call_state = TelephonyManager.CALL_STATE_IDLE;

						}
						else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
							call_state = TelephonyManager.CALL_STATE_OFFHOOK;

						}
						else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
							call_state = TelephonyManager.CALL_STATE_RINGING;
						}
						onCallStateChanged(context, call_state, phoneNumber);
					}
				}
			}
		}
	}

	//Deals with actual events
	public void onCallStateChanged(Context context, int state, String number) {
		// lastCallState is static, so the same state arriving again from any instance is ignored.
		// Example: RINGING, RINGING, OFFHOOK gives two broadcasts, not three.
		if (lastCallState == state) {
			//No change, deubounce extras
			return;
		}
		lastCallState = state;
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				inCall = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				inCall = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				inCall = false;
				break;
		}

		// Only ringing or off-hook broadcasts; going back to IDLE just clears inCall.
		// LocalSyncService's CallEventReceiver listens for this action.
		if(inCall){
			broadcastManager = LocalBroadcastManager.getInstance(context);
			Intent intent1 = new Intent("remotecontrol.phone_call");
			broadcastManager.sendBroadcast(intent1);
		}
	}

	public static boolean isInCall(){
		return inCall;
	}

	public static void setInCall(boolean callStatus){
		inCall = callStatus;
	}
}
