/*
 * Runs in the background to watch call state, screen unlock and connectivity, and to turn
 * unanswered call requests into missed-call notifications. onCreate seeds and registers the shared
 * PhonecallReceiver and other receivers, and subscribes to RxBus. Each connectivity broadcast
 * posts Marker and EmptyEvent. After a 3-second debounce, Marker restarts PushMessageService and
 * EmptyEvent runs a ping test on a new thread. Session state is held in static fields: a pending
 * call request, a profile and an active flag. onSessionStart queries the server's call list. A
 * match with the pending request opens AnswerCallActivity. An empty list or a failed query has
 * messageHandler post a missed-call notification 500 ms later. The handler also moves the service
 * to the foreground on code 2. getAppContext and scheduleMissedCallNotice depend on onCreate
 * having stored this instance in appContext.
 */
package com.qihoo.safe.remotecontrol.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.net.common.Logger;
import com.net.common.NetUtil;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooRetrofit;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.activity.AnswerCallActivity;
import com.qihoo.safe.remotecontrol.data.model.CallRequest;
import com.qihoo.safe.remotecontrol.data.model.CallRequestList;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.events.EmptyEvent;
import com.qihoo.safe.remotecontrol.events.Marker;
import com.qihoo.safe.remotecontrol.events.RxBus;
import com.qihoo.safe.remotecontrol.receiver.IncomingCall.PhonecallReceiver;
import com.qihoo.safe.remotecontrol.receiver.UserPresentReceiver;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.NotificationTracker;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.safe.remotecontrol.util.PrefUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class PhoneStateService extends Service implements AccountApi.AccountListener {
	private static Context appContext = null;
	/**
	 * One static receiver instance is shared by every service instance and by isCallInProgress.
	 */
	private static PhonecallReceiver phonecallReceiver = new PhonecallReceiver();
	private static UserPresentReceiver userPresentReceiver = new UserPresentReceiver();;
	/**
	 * Set through restoreSession. checkCallRequest opens the answer screen only for a call whose
	 * callId matches this request.
	 */
	private static CallRequest pendingCallRequest = null;
	private static Profile currentProfile = null;

	private static boolean sessionActive = false;

	AccountApi account;
	protected AccountApiClient accountManager;
	protected RoomClient apiService;
	private Subscription pingSubscription;
	private Subscription networkSubscription;
	private Subscription callRequestSubscription;

	/**
	 * Last result of NetUtil.getNetworkType. It starts at 99, the same value the listeners check
	 * for before doing network work.
	 */
	private int networkState = 99;
	private NotificationTracker notificationHelper;

	public PhoneStateService() {
		accountManager = AccountApiClient.getInstance(this);
	}

	public void restoreSession(CallRequest requestCall, Profile profile, boolean isActive) {
		setPendingRequest(requestCall);
		setProfile(profile);
		setSessionActive(isActive);
	}

	public void clearSession() {
		setPendingRequest(null);
		setProfile(null);
		setSessionActive(false);
	}

	public void setPendingRequest(CallRequest pendingRequest) {
		PhoneStateService.pendingCallRequest = pendingRequest;
	}

	public void setProfile(Profile profile) {
		PhoneStateService.currentProfile = profile;
	}

	public Profile getProfile() {
		return PhoneStateService.currentProfile;
	}

	public void setSessionActive(boolean active) {
		PhoneStateService.sessionActive = active;
	}

	public boolean isSessionActive() {
		return PhoneStateService.sessionActive;
	}

	private void checkCallRequest() {
		if (account != null && account.isLoggedIn()) {
			try {
				LogUtil.logWarning("PhoneStateService", "start to checkCallRequest");
				// Needs a logged-in account. flatMapIterable sends each request in the response to
				// onNext one at a time.
				apiService.queryCalls(account.getToken())
					.flatMapIterable(new Func1<CallRequestList, List<CallRequest>>() {
						@Override
						public List<CallRequest> call(CallRequestList responseData) {
							// An empty list means the pending call is no longer on the server, so
							// a missed-call notice is scheduled.
							if (responseData.requests.size() == 0) {
								scheduleMissedCallNotice();
							}
							return responseData.requests;
						}
					})
					.subscribe(new Observer() {
						@Override
						public void onNext(Object o) {
							handleCallRequest((CallRequest) o);
						}
						@Override
						public void onCompleted() {
						}
						@Override
						public void onError(Throwable throwable) {
							LogUtil.logWarning("PhoneStateService", "checkCallRequest with error " + throwable.toString());
							// A failed query also ends in a missed-call notice instead of leaving
							// the pending call unresolved.
							scheduleMissedCallNotice();
						}
						public void handleCallRequest(CallRequest requestCall) {
							//find pending requests
							if (pendingCallRequest != null && pendingCallRequest.callId == requestCall.callId) {
								//start the activity
								Intent intent = new Intent(PhoneStateService.this, AnswerCallActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("requestcall",pendingCallRequest);
								intent.putExtra("profile",currentProfile);
								// The answer screen is told it needs no extra permission step.
								intent.putExtra("needpermission",false);
								startActivity(intent);
							}
						}
					});
			} catch (AuthException2 ex) {
				ex.printStackTrace();
			} catch (ApiException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void scheduleMissedCallNotice() {
		// Send notification delayed
		final PhoneStateService serv = (PhoneStateService) getAppContext();
		Handler h = serv.getMessageHandler();
		Message m = h.obtainMessage();
		m.what = 1;
		m.obj = ((PhoneStateService)getAppContext()).getProfile();
		h.sendMessageDelayed(m, 500);
	}

	public void onSessionStart() {
		// The session flag is cleared right after the query starts.
		checkCallRequest();
		setSessionActive(false);
	}

	public Handler getMessageHandler() {
		return messageHandler;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RemoteControlApplication.component(this).inject(this);
		appContext = this;
		networkState = NetUtil.getNetworkType(appContext);
		TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE ));
		int callState = telephonyManager.getCallState();
		// The receiver learns only from future broadcasts, so inCall is seeded from the current
		// call state. Any state other than IDLE counts as in a call.
		phonecallReceiver.setInCall(callState != TelephonyManager.CALL_STATE_IDLE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		registerReceiver(phonecallReceiver, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(userPresentReceiver, filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter2.addCategory(Intent.CATEGORY_DEFAULT);
		// Priority 1000 asks to receive connectivity changes ahead of lower-priority receivers.
		filter2.setPriority(1000);
		registerReceiver(networkReceiver, filter2);
		subscribeEvents();
		// Registers for login callbacks; onLoggedIn then starts a ping test.
		account.addListener(this);

		try {
			Intent intent = new Intent(PhoneStateService.this, ForegroundService.class);
			startService(intent);
		} catch (Throwable ignored) {
		}
	}

	private void subscribeEvents() {
		// debounce(3000) collapses bursts of events. Example: three Marker posts within one second
		// give a single handler call 3 s after the last one, run on the main thread.
		callRequestSubscription = RxBus.getInstance()
			.observe(Marker.class)
			.debounce(3000, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(createNetworkListener());

		pingSubscription = RxBus.getInstance()
			.observe(EmptyEvent.class)
			.debounce(3000, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(createPingListener());
	}

	private void unsubscribeEvents() {
		if (callRequestSubscription != null) {
			callRequestSubscription.unsubscribe();
		}
		if (pingSubscription != null) {
			pingSubscription.unsubscribe();
		}
		if (networkSubscription != null) {
			networkSubscription.unsubscribe();
		}
	}

	private Action1 createPingListener() {
		return new Action1() {
			@Override
			public void call(Object o) {
				handlePing((EmptyEvent) o);
			}

			public void handlePing(EmptyEvent e) {
				// The test is skipped while the network type is 99. It runs on its own thread
				// because the server-list request blocks.
				if (NetUtil.getNetworkType(appContext) != 99) {
					LogUtil.logDebug("PhoneStateService", "Start ping test");
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (account.isLoggedIn()) {
								try {
									QihooRetrofit.ServerList ipList = accountManager.getIpList(account.getToken());
									// Pings every server in the account's server list; any failure
									// is only logged.
									PingTester.getInstance().pingAll(1, ipList, null);
								} catch (Exception e) {
									LogUtil.logError("PhoneStateService", "Exception: " + e);
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
			}
		};
	}

	private Action1 createNetworkListener() {
		return new Action1() {
			@Override
			public void call(Object o) {
				handleNetworkChange((Marker) o);
			}

			public void handleNetworkChange(Marker m) {
				int preState = networkState;
				networkState = NetUtil.getNetworkType(appContext);
				Logger.debug("PhoneStateService", "current network state: " + networkState);
				// Any network type other than 99 stops and restarts PushMessageService, so it
				// comes up on the current connection.
				if (networkState != 99) {
					// Restart the push service once a network is available
					Intent intent = new Intent(PhoneStateService.this, PushMessageService.class);
					PhoneStateService.this.stopService(intent);
					Intent intent1 = new Intent(PhoneStateService.this, PushMessageService.class);
					PhoneStateService.this.startService(intent1);
				}
			}
		};
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("PhoneStateService", "receive " + intent.getAction());
			// Marker drives the push restart and EmptyEvent drives the ping. The ping cache is
			// cleared first so the test does not reuse results from the old network.
			RxBus.getInstance().post(new Marker());
			PingTester.clearCache();
			RxBus.getInstance().post(new EmptyEvent());
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(phonecallReceiver);
		unregisterReceiver(userPresentReceiver);
		unregisterReceiver(networkReceiver);
		// Receivers and RxBus subscriptions are undone in onDestroy, so events stop reaching this
		// destroyed instance.
		unsubscribeEvents();
		account.removeListener(this);
	}


	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 909) {
			}
			else if (msg.what == 1) {
				// Code 1 comes from scheduleMissedCallNotice; a null profile means there is
				// nothing to show.
				Profile profile = (Profile)msg.obj;
				if (profile == null) {
					return;
				}
				String callerName = profile.getDisplayName();
				// Joins country code and national number behind a plus sign, e.g. 44 and 2000 give
				// "+442000". The result is the tag passed to the tracker.
				String phoneNumber = String.format("+%d%d", profile.countryCode, profile.nationalNumber);
				LogUtil.logDebugf("PhoneStateService", "missed call tag: %s", phoneNumber);
				// The push, vibration and sound settings each default to true when not yet stored.
				boolean pushNotice = (boolean) PrefUtils.getBooleanPref(PhoneStateService.this, "pref_b_enable_push", true);
				if (pushNotice) {
					NotificationManager manager = (NotificationManager)PhoneStateService.this.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent intent = new Intent(PhoneStateService.this, RemoteControlActivity.class);
					intent.putExtra("GotoHistory", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// FLAG_ONE_SHOT makes the tap intent usable once. 410388 is used both as this
					// request code and as the tracker's id.
					PendingIntent pendingIntent = PendingIntent.getActivity(PhoneStateService.this, 410388, intent, PendingIntent.FLAG_ONE_SHOT);
					Notification.Builder builder = new Notification
							.Builder(PhoneStateService.this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pendingIntent)
							.setAutoCancel(true)
							.setContentTitle(getString(R.string.app_name))
							.setContentIntent(pendingIntent);
					boolean enableVibration = (boolean)PrefUtils.getBooleanPref(PhoneStateService.this, "pref_b_enable_vibration", true);
					if (enableVibration) {
						// Android vibrate pattern: start after 0 ms and vibrate for 200 ms.
						long[] vs = {0, 200};
						builder.setVibrate(vs);
					}
					boolean enableVoice = (boolean)PrefUtils.getBooleanPref(PhoneStateService.this, "pref_b_enable_voice", true);
					if (enableVoice) {
						builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					builder.setContentText(getString(R.string.missed_call, callerName));
					if (notificationHelper == null) {
						// The tracker is created lazily on the first missed call and reused after
						// that, so onStartCommand can pass it dismiss intents.
						notificationHelper = new NotificationTracker(PhoneStateService.this, 410388, 10);
					}
					notificationHelper.showNotification(builder, phoneNumber, PhoneStateService.this);
				}
			}
			else if(msg.what == 2){
				Notification notification = new Notification();
				// The priority field is set only when the SDK is above JELLY_BEAN.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notification.priority = Notification.PRIORITY_MIN;
				}
				// The service enters the foreground with an empty low-priority notification, then
				// stops the helper ForegroundService started in onCreate.
				PhoneStateService.this.startForeground(410385, notification);
				Intent intent = new Intent(PhoneStateService.this, ForegroundService.class);
				PhoneStateService.this.stopService(intent);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.logDebugf("PhoneStateService", "onStartCommand: %s", intent);
		if (notificationHelper != null) {
			// Every start intent goes to the tracker, which handles dismiss intents, but only
			// after a notification has created it.
			notificationHelper.handleDismissIntent(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static boolean isCallInProgress() {
		// Reads the static inCall flag that PhonecallReceiver keeps across all its instances.
		return phonecallReceiver.isInCall();
	}

	public static Context getAppContext() {
		return PhoneStateService.appContext;
	}

	@Override
	public void onLoggedIn(AccountApi sender) {
		LogUtil.logDebug("PhoneStateService", "start ping test when logged in");
		// On login, the ping cache is cleared off the main thread and EmptyEvent is posted; the
		// debounced ping listener then runs the test.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PingTester.clearCache();
				RxBus.getInstance().post(new EmptyEvent());
			}
		}).start();
	}

	@Override
	public void onLoggedOut(AccountApi sender) {
	}

	@Override
	public void onProfileChanged(AccountApi sender) {
	}
}
