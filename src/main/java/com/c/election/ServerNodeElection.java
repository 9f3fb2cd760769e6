/*
 * Runs a broadcast-based election among apps on the device that hold the election permission, so
 * that one package becomes the primary app and is reported through PrimaryAppListener. start()
 * posts message 0, and ElectionHandler then drives four timed stages. Stage 0 clears state and
 * queries for an existing primary. After 3 s, stage 1 either adopts the first sorted reply or
 * broadcasts this app's random vote. After another 3 s, stage 2 takes the lowest-average vote as
 * temporary primary and queries again, and 2 s later stage 3 settles on a confirmed primary or,
 * failing that, a temporary one. Between stages the receiver registered in the constructor answers
 * other apps' queries and fills the shared vote and candidate lists.
 */
package com.c.election;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.net.common.Logger;
import com.net.common.SessionStat;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class ServerNodeElection {

	private static final String TAG = "ServerNodeElectionHandler";
	/** Held only by apps signed like this one, so that only they take part in the election. */
	private static final String PERMISSION = "com.qihoo360.pushsdk.permission.ELECTION";

	public interface PrimaryAppListener {
		public void onPrimaryAppChanged(String primaryApp);
	}

	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * this object; all stages and callbacks run there.
	 */
	private final ElectionHandler handler = new ElectionHandler(
	        new WeakReference<ServerNodeElection>(this));
	/**
	 * Package this app currently considers primary; besides being reported, it decides whether
	 * this app answers other apps' queries.
	 */
	private String primaryApp;
	/**
	 * Package picked in stage 2 as the lowest-average voter; it stays null when no enabled vote
	 * was collected.
	 */
	private String tempPrimaryApp;
	/**
	 * One merged entry per label, built by onVoteCommand from every vote broadcast received.
	 */
	private final ArrayList<SessionStat> votes = new ArrayList<SessionStat>();
	/**
	 * Primary packages reported in query replies; may hold duplicates, which do not change the
	 * first element after sorting.
	 */
	private final ArrayList<String> primaryCandidates = new ArrayList<String>();
	private final ArrayList<String> tempCandidates = new ArrayList<String>();
	/**
	 * Offset added to this app's random vote before clamping, which shifts its chance of holding
	 * the lowest vote.
	 */
	private final int randomBase;
	private final Context context;
	private final String packageName;
	private PrimaryAppListener listener;
	private boolean started;

	/**
	 * Receives only broadcasts whose sender holds PERMISSION, because the constructor registers it
	 * with that permission.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();

				if (!TextUtils.isEmpty(action)) {

					if (action
					        .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST")) {

						// 普通查询
						onQueryRequest(intent);

					} else if (action
					        .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE")) {

						// 普通查询
						onQueryResponse(intent);

					} else if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_VOTE")) {

						// 被投票人行为
						onVoteCommand(intent);

					} else if (action
					        .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2")) {

						// 投票之后的查询，临时master查询
						onQueryRequest2(intent);

					} else if (action
					        .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2")) {

						// 投票之后的查询，临时master反馈
						onQueryResponse2(intent);

					}
				}
			}
		}
	};

	/**
	 * Holds the owner weakly so that delayed stage messages do not keep the election reachable;
	 * once the owner is collected, pending messages are dropped.
	 */
	private static class ElectionHandler extends Handler {

		final WeakReference<ServerNodeElection> ownerRef;

		public ElectionHandler(WeakReference<ServerNodeElection> owner) {
			this.ownerRef = owner;
		}

		@Override
		public void handleMessage(Message msg) {

			ServerNodeElection owner = ownerRef.get();

			if (owner != null) {

				switch (msg.what) {

					// Message codes 0 to 3 each run the stage of the same number; every stage
					// posts the next code itself, except stage 1 when it adopts a primary
					// directly, and stage 3.
					case 0:
						Logger.debug(TAG, "MSG_CHECK_STAGE0");
						owner.runStage0();
						break;

					case 1:
						Logger.debug(TAG, "MSG_CHECK_STAGE1");
						owner.runStage1();
						break;

					case 2:
						Logger.debug(TAG, "MSG_CHECK_STAGE2");
						owner.runStage2();
						break;

					case 3:
						Logger.debug(TAG, "MSG_CHECK_STAGE3");
						owner.runStage3();
						break;

				}
			}

		}
	}

	/**
	 * Lower-cases both names and compares them with a Chinese-locale Collator, so the order does
	 * not depend on the order in which replies arrived and index 0 is the same for the same set of
	 * names.
	 */
	private final Comparator<String> voteComparator = new Comparator() {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareStrings((String) lhs, (String) rhs);
		}

		public int compareStrings(String lhs, String rhs) {
			Collator instance = Collator.getInstance(Locale.CHINA);
			return instance.getCollationKey(lhs.toLowerCase(Locale.CHINA))
			        .compareTo(
			                instance.getCollationKey(rhs
			                        .toLowerCase(Locale.CHINA)));
		}
	};

	/**
	 * Registers the receiver at once, so this app answers other apps' queries even before start()
	 * is called.
	 */
	public ServerNodeElection(Context context, int randomBase) {
		this.context = context;
		this.randomBase = randomBase;
		this.packageName = context.getPackageName();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_VOTE");
		context.registerReceiver(stateReceiver, filter, PERMISSION, null);
		// Lets stop() unregister only once, because unregisterReceiver throws for a receiver that
		// is no longer registered.
		started = true;
	}

	public void start() {
		Logger.debug(TAG, "start");
		handler.sendEmptyMessage(0);
	}

	public void setListener(PrimaryAppListener listener) {
		this.listener = listener;
	}

	public void stop() {
		Logger.debug(TAG, "stop");
		// Removing all messages cancels whichever stage is pending, so no listener call follows
		// stop().
		handler.removeCallbacksAndMessages(null);
		if (started) {
			context.unregisterReceiver(stateReceiver);
			started = false;
		}
	}

	private void runStage0() {
		Logger.debug(TAG, "checkStage0");
		// Clearing the state means that, until this round decides, this app does not claim to be
		// primary in its replies to other apps' queries.
		primaryApp = null;
		tempPrimaryApp = null;
		votes.clear();
		primaryCandidates.clear();
		tempCandidates.clear();

		Intent query = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
		query.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP", packageName);
		context.sendBroadcast(query);

		// Replies to the query accumulate in primaryCandidates during this 3 s window before stage
		// 1 reads them.
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	private void runStage1() {
		Logger.debug(TAG, "checkStage1");
		// No app answered as primary, so this app joins the vote instead of adopting one.
		if (primaryCandidates.isEmpty()) {
			Logger.debug(TAG, "checkStage1 primary app empty");
			Intent vote = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_VOTE");
			vote.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_FROM_APP", packageName);
			// The value is clamped to 0..999; for example, with randomBase 300 a draw of 850 gives
			// 1150, which becomes 999, and with randomBase -200 a draw of 100 gives -100, which
			// becomes 0.
			int voteValue = new Random().nextInt(1000) + this.randomBase;
			if (voteValue > 999) {
				voteValue = 999;
			} else if (voteValue < 0) {
				voteValue = 0;
			}

			SessionStat voteStat = new SessionStat(packageName, voteValue, 1,
			        true);
			ArrayList<SessionStat> voteStats = new ArrayList<SessionStat>();
			voteStats.add(voteStat);
			vote.putParcelableArrayListExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT",
			        voteStats);
			context.sendBroadcast(vote);

			// Gives votes 3 s to arrive in onVoteCommand before stage 2 tallies them.
			handler.sendEmptyMessageDelayed(2, 3000);

		} else {
			Logger.debug(TAG, "checkStage1 primary app not empty");
			// At least one primary replied; the first in collation order wins and the election
			// ends here without a vote.
			Collections.sort(primaryCandidates, voteComparator);
			primaryApp = primaryCandidates.get(0);
			if (this.listener != null) {
				this.listener.onPrimaryAppChanged(primaryApp);
			}
		}
	}

	private void runStage2() {
		Logger.debug(TAG, "checkStage2");
		SessionStat minVoteStat = null;
		// Keeps the enabled entry with the lowest getAverage(); the first enabled entry seeds the
		// search, and on a tie the earlier entry is kept.
		for (SessionStat voteStat : votes) {
			if (voteStat.enabled) {
				if (minVoteStat == null) {
					minVoteStat = voteStat;
				}

				if (!minVoteStat.label.equals(voteStat.label)) {
					if (voteStat.getAverage() < minVoteStat.getAverage()) {
						minVoteStat = voteStat;
					}
				}
			}
		}

		if (minVoteStat != null) {
			tempPrimaryApp = minVoteStat.label;
		}

		Intent query = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
		query.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP2", packageName);
		context.sendBroadcast(query);

		// Replies to the second query fill primaryCandidates and tempCandidates for 2 s before
		// stage 3 reads them.
		handler.sendEmptyMessageDelayed(3, 2000);
	}

	private void runStage3() {
		Logger.debug(TAG, "checkStage3");
		Collections.sort(primaryCandidates, voteComparator);
		Collections.sort(tempCandidates, voteComparator);

		// A confirmed primary beats a temporary one; if both lists are empty, primaryApp stays
		// null, the listener is not called and no further stage runs.
		if (!primaryCandidates.isEmpty()) {
			// 存在Primary App
			primaryApp = primaryCandidates.get(0);
			if (this.listener != null) {
				this.listener.onPrimaryAppChanged(primaryApp);
			}

		} else if (!tempCandidates.isEmpty()) {
			// 不存永久的Primary App，但是存在临时的Primary App，即投票人
			primaryApp = tempCandidates.get(0);
			if (this.listener != null) {
				this.listener.onPrimaryAppChanged(primaryApp);
			}
		}
	}

	private void onQueryRequest(Intent intent) {
		Logger.debug(TAG, "onQueryRequest");
		if (intent != null) {
			// Only the app that holds the primary role answers, so each reply names its sender as
			// primary.
			if (!TextUtils.isEmpty(primaryApp)
			        && primaryApp.equals(packageName)) {

				Intent response = new Intent(
				        "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP",
				        packageName);
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP",
				        primaryApp);
				context.sendBroadcast(response);
			}
		}
	}

	private void onQueryResponse(Intent intent) {
		Logger.debug(TAG, "onQueryResponse");
		if (intent != null) {
			String fromApp = intent
			        .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP");
			String masterApp = intent
			        .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP");
			// Replies without a primary name are ignored.
			if (!TextUtils.isEmpty(masterApp)) {
				primaryCandidates.add(masterApp);
			}
		}
	}

	private void onVoteCommand(Intent intent) {
		Logger.debug(TAG, "onVoteCommand");
		if (intent != null) {
			ArrayList<SessionStat> voteApps = intent
			        .getParcelableArrayListExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT");

			if (voteApps != null) {
				// Entries are merged by label: time and count are summed, and enabled becomes true
				// once any merged vote is enabled and never reverts.
				for (SessionStat voteApp : voteApps) {

					boolean merged = false;
					for (SessionStat saved : votes) {
						if (saved.label.equals(voteApp.label)) {
							saved.totalTime += voteApp.totalTime;
							saved.count += voteApp.count;
							if (voteApp.enabled) {
								saved.enabled = true;
							}
							merged = true;
							break;
						}
					}

					if (!merged) {
						// The received object itself is stored, so later votes with the same label
						// update it in place.
						votes.add(voteApp);
					}
				}
			}
		}
	}

	private void onQueryRequest2(Intent intent) {
		Logger.debug(TAG, "onQueryRequest2");
		if (intent != null) {
			// An app that is both primary and temporary primary sends two separate replies, each
			// carrying only one of the two extras.
			if (!TextUtils.isEmpty(primaryApp)
			        && primaryApp.equals(packageName)) {

				Intent response = new Intent(
				        "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2",
				        packageName);
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2",
				        primaryApp);
				context.sendBroadcast(response);
			}

			if (!TextUtils.isEmpty(tempPrimaryApp)
			        && tempPrimaryApp.equals(packageName)) {
				Intent response = new Intent(
				        "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2",
				        packageName);
				response.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2",
				        tempPrimaryApp);
				context.sendBroadcast(response);
			}
		}
	}

	private void onQueryResponse2(Intent intent) {
		Logger.debug(TAG, "onQueryResponse2");
		if (intent != null) {
			String fromApp = intent
			        .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2");
			String masterApp = intent
			        .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2");
			// The two extras are read independently, so one reply can add to either list or to
			// both.
			if (!TextUtils.isEmpty(masterApp)) {
				primaryCandidates.add(masterApp);
			}

			String tempMasterApp = intent
			        .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2");
			if (!TextUtils.isEmpty(tempMasterApp)) {
				tempCandidates.add(tempMasterApp);
			}
		}
	}
}
