/*
 * Wires the app's dependency graph and fills injected fields of activities, fragments, services
 * and helpers. The Builder collects modules, build checks the two required ones, and the
 * constructor calls initialize once to create every provider and injector in dependency order.
 * Providers wrapped in DoubleCheck create their object on the first get() and hand back that same
 * object afterwards, so all injectors sharing one see a single instance. Each inject method
 * forwards its target to the injector built for that type. okHttpClient and imageCache expose the
 * shared intercepted client and the bitmap cache.
 */
package com.qihoo.safe.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.ui.AccountActivity;
import com.qihoo.safe.common.account.ui.AccountActivity_MembersInjector;
import com.qihoo.safe.common.account.ui.PhoneRegisterFragment;
import com.qihoo.safe.common.account.ui.PhoneRegisterFragment_MembersInjector;
import com.qihoo.safe.remotecontrol.activity.BaseAccountActivity;
import com.qihoo.safe.remotecontrol.activity.BaseAccountActivity_MembersInjector;
import com.qihoo.safe.remotecontrol.activity.BaseCallActivity;
import com.qihoo.safe.remotecontrol.activity.BaseCallActivity_MembersInjector;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.webrtc.CallController;
import com.qihoo.safe.remotecontrol.webrtc.CallManager;
import com.qihoo.safe.remotecontrol.webrtc.CallManagerMembersInjector;
import com.qihoo.safe.remotecontrol.webrtc.HttpClientMembersInjector;
import com.qihoo.safe.remotecontrol.webrtc.SignalingClient;
import com.qihoo.safe.remotecontrol.contact.PhoneContactSelectActivity;
import com.qihoo.safe.remotecontrol.contact.PhoneContactSelectActivityInjector;
import com.qihoo.safe.remotecontrol.data.net.DefaultClientFactory;
import com.qihoo.safe.remotecontrol.data.net.InterceptedClientFactory;
import com.qihoo.safe.remotecontrol.data.net.RoomClient;
import com.qihoo.safe.remotecontrol.data.net.RoomClientFactory;
import com.qihoo.safe.remotecontrol.data.net.StreamClientFactory;
import com.qihoo.safe.remotecontrol.history.CallRecorder;
import com.qihoo.safe.remotecontrol.receiver.IncomingCall.PhonecallReceiver;
import com.qihoo.safe.remotecontrol.receiver.IncomingCall.PhonecallReceiverMembersInjector;
import com.qihoo.safe.remotecontrol.service.PhoneStateService;
import com.qihoo.safe.remotecontrol.service.PhoneStateServiceInjector;
import com.qihoo.safe.remotecontrol.service.PushMessageService;
import com.qihoo.safe.remotecontrol.service.PushMessageServiceInjector;
import com.qihoo.safe.remotecontrol.ui.AccountDialogInjector;
import com.qihoo.safe.remotecontrol.ui.AssistantFragment;
import com.qihoo.safe.remotecontrol.ui.AssistantFragmentMembersInjector;
import com.qihoo.safe.remotecontrol.ui.BaseInviteFragment;
import com.qihoo.safe.remotecontrol.ui.BaseInviteFragmentInjector;
import com.qihoo.safe.remotecontrol.ui.BlacklistFragment;
import com.qihoo.safe.remotecontrol.ui.BlacklistFragmentMembersInjector;
import com.qihoo.safe.remotecontrol.ui.FeedbackFragment;
import com.qihoo.safe.remotecontrol.ui.FeedbackFragment_MembersInjector;
import com.qihoo.safe.remotecontrol.ui.HistoryFragment;
import com.qihoo.safe.remotecontrol.ui.PingFragment;
import com.qihoo.safe.remotecontrol.ui.PingFragmentInjector;
import com.qihoo.safe.remotecontrol.ui.ProfileFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileFragment_MembersInjector;
import com.qihoo.safe.remotecontrol.ui.ProfileSettingsFragment;
import com.qihoo.safe.remotecontrol.ui.ProfileSettingsFragment_MembersInjector;
import com.qihoo.safe.remotecontrol.ui.RemoteFragmentInjector;
import com.qihoo.safe.remotecontrol.ui.UserProfileFragment;
import com.qihoo.safe.remotecontrol.ui.UserProfileFragmentInjector;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import javax.inject.Provider;

public final class RemoteControlComponentImpl implements AppComponent {
  /**
   * All injector and provider fields are assigned only in initialize and are not changed
   * afterwards.
   */
  private MembersInjector<RemoteControlActivity> remoteControlActivityInjector;

  /**
   * Single account instance fed into nearly every injector below.
   */
  private Provider<AccountApi> accountProvider;

  private MembersInjector<AccountActivity> accountActivityInjector;

  private MembersInjector<BaseAccountActivity> remoteActivityInjector;

  private MembersInjector<PhoneRegisterFragment> phoneRegisterFragmentInjector;

  private MembersInjector<PhoneContactSelectActivity> phoneContactSelectInjector;

  private Provider<Blacklist> blacklistProvider;

  private MembersInjector<BlacklistFragment> blacklistFragmentInjector;

  private MembersInjector<FeedbackFragment> feedbackFragmentInjector;

  private MembersInjector<ProfileFragment> profileFragmentInjector;

  private MembersInjector<ProfileSettingsFragment> profileSettingsFragmentInjector;

  private MembersInjector<UserProfileFragment> userProfileFragmentInjector;

  private MembersInjector<HistoryFragment.MoreActionsDialog> accountDialogInjector;

  private MembersInjector<PingFragment> pingFragmentInjector;

  private MembersInjector<RemoteControlApplication> applicationInjector;

  /**
   * Shared room client built from netModule2, the context and the intercepted client. It goes to
   * the main activity, the call and invite screens and both services.
   */
  private Provider<RoomClient> netServiceProvider;

  /**
   * Repository provider; historyProvider is built on top of it, so it must be assigned first.
   */
  private Provider<CallController> dataProvider;

  private Provider<CallRecorder> historyProvider;

  private MembersInjector<BaseCallActivity> baseCallInjector;

  private MembersInjector<AssistantFragment> assistantFragmentInjector;

  private MembersInjector<HistoryFragment> historyFragmentInjector;

  private MembersInjector<PhonecallReceiver> phonecallReceiverInjector;

  private MembersInjector<PushMessageService> pushMessageServiceInjector;

  private MembersInjector<PhoneStateService> phoneStateServiceInjector;

  private MembersInjector<CallManager> remoteDeviceInjector;

  /**
   * The stream and default clients are used only to build the SignalingClient injector.
   */
  private Provider<OkHttpClient> primaryHttpClientProvider;

  private Provider<OkHttpClient> secondaryHttpClientProvider;

  private MembersInjector<SignalingClient> sessionManagerProvider;

  private MembersInjector<BaseInviteFragment> baseInviteFragmentInjector;

  private Provider<Context> contextProvider;

  /**
   * Intercepted client. The same instance is given to RoomClient and returned by okHttpClient().
   */
  private Provider<OkHttpClient> tertiaryHttpClientProvider;

  private Provider<LruCache<String, Bitmap>> bitmapCacheProvider;

  /**
   * Private, so instances come only from Builder.build after its module checks.
   */
  private RemoteControlComponentImpl(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Order matters because each factory or injector takes provider fields as they are at that
    // moment. A provider must be assigned above every line that passes it. For example,
    // accountProvider (424) precedes its users, dataProvider (467) precedes historyProvider, and
    // contextProvider and tertiaryHttpClientProvider precede netServiceProvider.
    this.primaryHttpClientProvider =
        DoubleCheck.provider(StreamClientFactory.create(builder.netModule));
    this.secondaryHttpClientProvider =
        DoubleCheck.provider(DefaultClientFactory.create(builder.netModule));
    this.sessionManagerProvider =
        HttpClientMembersInjector.create(primaryHttpClientProvider, secondaryHttpClientProvider);
    // accountModule backs the account and blacklist providers; appModule backs the context,
    // repository, history and bitmap-cache providers.
    this.accountProvider = DoubleCheck.provider(AccountManagerFactory.create(builder.accountModule));
    // A noOp base injects nothing for the supertype; only the listed providers are applied to the
    // target.
    this.accountActivityInjector =
        AccountActivity_MembersInjector.create(MembersInjectors.noOp(), accountProvider);
    this.remoteActivityInjector =
        BaseAccountActivity_MembersInjector.create(
            MembersInjectors.noOp(),         accountProvider);
    this.phoneRegisterFragmentInjector =
        PhoneRegisterFragment_MembersInjector.create(
            MembersInjectors.noOp(),             accountProvider);
    this.phoneContactSelectInjector =
        PhoneContactSelectActivityInjector.create(
            MembersInjectors.noOp(),             accountProvider);
    this.blacklistProvider =
        DoubleCheck.provider(BlacklistManagerFactory.create(builder.accountModule));
    this.blacklistFragmentInjector =
        BlacklistFragmentMembersInjector.create(
            MembersInjectors.noOp(),             accountProvider,             blacklistProvider);
    this.feedbackFragmentInjector =
        FeedbackFragment_MembersInjector.create(
                MembersInjectors.noOp(),             accountProvider);
    this.profileFragmentInjector =
        ProfileFragment_MembersInjector.create(
                MembersInjectors.noOp(),             accountProvider);
    this.profileSettingsFragmentInjector =
        ProfileSettingsFragment_MembersInjector.create(
            MembersInjectors.noOp(),             accountProvider);
    this.userProfileFragmentInjector =
        UserProfileFragmentInjector.create(
                MembersInjectors.noOp(),             accountProvider);
    this.accountDialogInjector =
        AccountDialogInjector.create(MembersInjectors.noOp(),             accountProvider);
    this.pingFragmentInjector =
        PingFragmentInjector.create(MembersInjectors.noOp(),             accountProvider);
    this.applicationInjector =
        RemoteControlApplicationMembersInjector.create(
                MembersInjectors.noOp(),             accountProvider);
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.appModule));
    this.tertiaryHttpClientProvider =
        DoubleCheck.provider(InterceptedClientFactory.create(builder.netModule));
    // The RoomClient factory takes its module plus the context and intercepted-client providers.
    // Those two are wrapped too, so RoomClient and okHttpClient() share one client.
    this.netServiceProvider =
        DoubleCheck.provider(
            RoomClientFactory.create(
                builder.netModule2,                 contextProvider,                 tertiaryHttpClientProvider));
    this.dataProvider =
        DoubleCheck.provider(RepositoryFactory.create(builder.appModule, accountProvider));
    // History depends on the repository provider, so both resolve to one shared repository.
    this.historyProvider =
        DoubleCheck.provider(HistoryManagerFactory.create(builder.appModule, dataProvider));
    // The only injector here built on a non-noOp base: remoteActivityInjector runs first and sets
    // the BaseAccountActivity account field, then the network, history and data fields follow.
    this.baseCallInjector =
        BaseCallActivity_MembersInjector.create(
            remoteActivityInjector,
            netServiceProvider,
            historyProvider,
            dataProvider);
    this.assistantFragmentInjector =
        AssistantFragmentMembersInjector.create(
            MembersInjectors.noOp(),            dataProvider);
    // HistoryFragment's injector is built by RemoteFragmentInjector with the account, blacklist
    // and data providers.
    this.historyFragmentInjector =
        RemoteFragmentInjector.create(
            MembersInjectors.noOp(),
            accountProvider,
            blacklistProvider,
            dataProvider);
    this.phonecallReceiverInjector =
        PhonecallReceiverMembersInjector.create(
            MembersInjectors.noOp(),                    dataProvider);
    this.pushMessageServiceInjector =
        PushMessageServiceInjector.create(
                MembersInjectors.noOp(),
                accountProvider,
                historyProvider,
                netServiceProvider);
    this.phoneStateServiceInjector =
        PhoneStateServiceInjector.create(
                MembersInjectors.noOp(),                accountProvider,                netServiceProvider);
    // This injector gets no base injector argument, only the account and room-client providers.
    this.remoteDeviceInjector =
        CallManagerMembersInjector.create(
            accountProvider,
            netServiceProvider);
    this.remoteControlActivityInjector =
        RemoteControlActivityMembersInjector.create(
                MembersInjectors.noOp(),
                accountProvider,
                blacklistProvider,
                netServiceProvider);
    this.baseInviteFragmentInjector =
        BaseInviteFragmentInjector.create(
            MembersInjectors.noOp(),
            accountProvider,
            blacklistProvider,
            netServiceProvider,
            dataProvider);
    this.bitmapCacheProvider =
        DoubleCheck.provider(BitmapCacheFactory.create(builder.appModule));
  }

  @Override
  public void inject(RoomClient netService) {
    // Uses a no-op injector, so this call leaves the RoomClient unchanged.
    MembersInjectors.<RoomClient>noOp().injectMembers(netService);
  }

  @Override
  public void inject(SignalingClient sessionManager) {
    // Fills the SignalingClient from the stream and default HTTP client providers built first in
    // initialize.
    sessionManagerProvider.injectMembers(sessionManager);
  }

  @Override
  public void inject(AccountActivity activity) {
    accountActivityInjector.injectMembers(activity);
  }

  @Override
  public void inject(BaseAccountActivity account) {
    remoteActivityInjector.injectMembers(account);
  }

  @Override
  public void inject(PhoneRegisterFragment fragment) {
    phoneRegisterFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(PhoneContactSelectActivity activity) {
    phoneContactSelectInjector.injectMembers(activity);
  }

  @Override
  public void inject(BlacklistFragment fragment) {
    blacklistFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(FeedbackFragment feedbackFragment) {
    feedbackFragmentInjector.injectMembers(feedbackFragment);
  }

  @Override
  public void inject(ProfileFragment profileFragment) {
    profileFragmentInjector.injectMembers(profileFragment);
  }

  @Override
  public void inject(ProfileSettingsFragment fragment) {
    profileSettingsFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(UserProfileFragment fragment) {
    userProfileFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(HistoryFragment.MoreActionsDialog dialog) {
    accountDialogInjector.injectMembers(dialog);
  }

  @Override
  public void inject(PingFragment fragment) {
    pingFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(RemoteControlApplication application) {
    applicationInjector.injectMembers(application);
  }

  @Override
  public void inject(BaseCallActivity activity) {
    // Runs the BaseAccountActivity injection first, then the call-specific fields (see
    // initialize).
    baseCallInjector.injectMembers(activity);
  }

  @Override
  public void inject(AssistantFragment fragment) {
    assistantFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(HistoryFragment fragment) {
    historyFragmentInjector.injectMembers(fragment);
  }

  @Override
  public void inject(PhonecallReceiver receiver) {
    phonecallReceiverInjector.injectMembers(receiver);
  }

  @Override
  public void inject(PushMessageService service) {
    pushMessageServiceInjector.injectMembers(service);
  }

  @Override
  public void inject(PhoneStateService service) {
    phoneStateServiceInjector.injectMembers(service);
  }

  @Override
  public void inject(CallManager callManager) {
    remoteDeviceInjector.injectMembers(callManager);
  }

  @Override
  public void inject(RemoteControlActivity activity) {
    remoteControlActivityInjector.injectMembers(activity);
  }

  @Override
  public void inject(BaseInviteFragment fragment) {
    baseInviteFragmentInjector.injectMembers(fragment);
  }

  @Override
  public OkHttpClient okHttpClient() {
    // Returns the DoubleCheck-held intercepted client, the same object RoomClient was built with.
    return tertiaryHttpClientProvider.get();
  }

  @Override
  public LruCache<String, Bitmap> imageCache() {
    // Bitmap cache from appModule, created on the first call and returned again on later calls.
    return bitmapCacheProvider.get();
  }

  /**
   * Collects modules for build. appModule and accountModule are required; the two network modules
   * fall back to default instances.
   */
  public static final class Builder {
    private com.qihoo.safe.remotecontrol.data.net.NetworkModule netModule2;
    private com.qihoo.safe.remotecontrol.data.net.HttpClientModule netModule;
    private AppProviders appModule;
    private AppModule accountModule;

    private Builder() {
    }

    public AppComponent build() {
      // appModule is checked before accountModule, so with both missing only the appModule error
      // is seen. netModule2 has no setter, so build always creates a default NetworkModule.
      if (appModule == null) {
        throw new IllegalStateException("appModule must be set");
      }
      if (netModule == null) {
        this.netModule = new com.qihoo.safe.remotecontrol.data.net.HttpClientModule();
      }
      if (accountModule == null) {
        throw new IllegalStateException("accountModule must be set");
      }
      if (netModule2 == null) {
        this.netModule2 = new com.qihoo.safe.remotecontrol.data.net.NetworkModule();
      }
      return new RemoteControlComponentImpl(this);
    }

    /**
     * Setters reject null at once, so build's null checks only catch modules that were never set.
     */
    public Builder setAppModule(AppProviders appModule) {
      if (appModule == null) {
        throw new NullPointerException("appModule");
      }
      this.appModule = appModule;
      return this;
    }

    public Builder setNetModule(com.qihoo.safe.remotecontrol.data.net.HttpClientModule netModule) {
      if (netModule == null) {
        throw new NullPointerException("netModule");
      }
      this.netModule = netModule;
      return this;
    }

    public Builder setAccountModule(AppModule accountModule) {
      if (accountModule == null) {
        throw new NullPointerException("accountModule");
      }
      this.accountModule = accountModule;
      return this;
    }
  }
}
