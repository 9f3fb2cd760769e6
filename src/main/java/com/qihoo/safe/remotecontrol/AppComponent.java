/*
 * Dagger component contract for the application graph. It combines the Injector targets with the
 * network component and exposes the shared HTTP client and the bitmap cache. It also adds
 * member-injection methods for activities, services, a call receiver, fragments, the call manager
 * and the application itself. Each inject overload fills the injectable fields of the object
 * passed in, and RemoteControlApplication calls inject on itself right after building the
 * component.
 */
package com.qihoo.safe.remotecontrol;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.qihoo.safe.remotecontrol.activity.BaseCallActivity;
import com.qihoo.safe.remotecontrol.data.net.NetComponent;
import com.qihoo.safe.remotecontrol.receiver.IncomingCall.PhonecallReceiver;
import com.qihoo.safe.remotecontrol.service.PhoneStateService;
import com.qihoo.safe.remotecontrol.service.PushMessageService;
import com.qihoo.safe.remotecontrol.ui.AssistantFragment;
import com.qihoo.safe.remotecontrol.ui.BaseInviteFragment;
import com.qihoo.safe.remotecontrol.ui.HistoryFragment;
import com.qihoo.safe.remotecontrol.webrtc.CallManager;
import com.squareup.okhttp.OkHttpClient;

public interface AppComponent extends Injector, NetComponent{
    OkHttpClient okHttpClient();

    LruCache<String, Bitmap> imageCache();

    void inject(RemoteControlActivity baseCallActivity);

    void inject(RemoteControlApplication remoteControlApplication);

    void inject(BaseCallActivity baseInviteActivity);

    void inject(CallManager callManager);

    void inject(PhonecallReceiver phoneIncomingCallReceiver);

    void inject(PhoneStateService phoneStateService);

    void inject(PushMessageService pushMessageService);

    void inject(AssistantFragment assistantFragment);

    void inject(HistoryFragment historyFragment);

    void inject(BaseInviteFragment baseInviteFragment);

}
