/*
 * Builds contact avatar images and places a call to a contact. Both loaders chain sources with
 * Observable.concat in a fixed order: the in-memory image cache, then the on-disk ContactsCache,
 * then a download through AccountApiClient. takeFirst keeps the first non-null result, so a later
 * source is subscribed only when every earlier one came up empty. Bitmaps from disk or the network
 * are written into the memory cache before they are reshaped, so the caches hold the unmodified
 * image. loadAvatarWithFallback crops to a circle and tracks its subscription in the view tag,
 * loadBlurAvatar blurs without tracking, and createLetterAvatar supplies an offline letter icon.
 */
package com.qihoo.safe.remotecontrol.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.AvatarColors;
import com.qihoo.safe.remotecontrol.util.LetterIconBuilder;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class ContactsUtils {

    private static final String LOG_TAG = "ContactsUtils";
    private static final String[] contactProjection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

    /**
     * Reshapes a bitmap into a new one; used by circleTransform and RenderScriptBlur inside the
     * loaders' map steps.
     */
    private interface Transformation {
        Bitmap transform(Bitmap source);
    }

    /**
     * A single instance with one Paint serves every call, which is why transform resets the
     * paint's xfermode and colour before drawing the mask.
     */
    private static Transformation circleTransform = new Transformation() {
        private Paint paint = new Paint();
        private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        @Override
        public Bitmap transform(Bitmap source) {
            final int width = source.getWidth();
            final int height = source.getHeight();
            // The output is a square as wide as the shorter side, e.g. a 200x120 source gives a
            // 120x120 output.
            final int outputSize = Math.min(width, height);

            final Bitmap output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(output);
            // Starts from a fully transparent canvas so pixels outside the circle stay
            // transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setXfermode(null);
            // The mask colour only needs to be opaque; SRC_IN later keeps the bitmap's own colours
            // wherever the mask has alpha.
            paint.setColor(Color.RED);
            int s = outputSize / 2;
            // A circle centred at (s, s) with radius s touches all four edges of the square.
            canvas.drawCircle(s, s, s, paint);

            int cropSize = Math.min(width, height);

            // Centres the crop on the source. For 200x120, cropSize is 120 and the source rect is
            // (40, 0, 160, 120), trimming 40 pixels from the left and right.
            int rectLeft = (width - cropSize) / 2;
            int rectTop = (height - cropSize) / 2;
            int rectRight = (cropSize + width) / 2;
            int rectBottom = (cropSize + height) / 2;

            final Rect src = new Rect(rectLeft, rectTop, rectRight, rectBottom);
            final Rect dst = new Rect(0, 0, outputSize, outputSize);

            // SRC_IN draws the bitmap only inside the circle, so the corners stay transparent. The
            // paint stays in this mode until the next call resets it.
            paint.setXfermode(xfermode);
            canvas.drawBitmap(source, src, dst, paint);

            return output;
        }
    };

    /**
     * Blurs with the support RenderScript blur intrinsic; each call creates its own RenderScript
     * context and destroys it before returning.
     */
    private static class RenderScriptBlur implements Transformation {
        private Context activityContext;

        private RenderScriptBlur(Context context) {
            this.activityContext = context;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            RenderScript renderScript = RenderScript.create(activityContext);

            Allocation allocationIn = Allocation.createFromBitmap(renderScript, source);

            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, allocationIn.getElement());
            // Radius in pixels; the intrinsic accepts values above 0 and up to 25.
            scriptIntrinsicBlur.setRadius(12f);
            scriptIntrinsicBlur.setInput(allocationIn);

            // The output has the same size and config as the source, so it fits the element the
            // blur script was created with.
            Bitmap outputBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
            scriptIntrinsicBlur.forEach(tmpOut);
            // forEach writes into the allocation, and copyTo moves those pixels back into the Java
            // bitmap before the context is destroyed.
            tmpOut.copyTo(outputBitmap);

            renderScript.destroy();
            return outputBitmap;
        }

        static Transformation create(Context context) {
            return new RenderScriptBlur(context);
        }
    }

    private static final long loadTime = SystemClock.uptimeMillis();

    /**
     * Delegates to ContactsCache.fillProfileFromCache and returns its result unchanged.
     */
    public static boolean isCached(Context context, Profile profile) {
        return ContactsCache.fillProfileFromCache(context, profile);
    }

    /**
     * Shows a blurred avatar for profile in imageView, or does nothing when the profile has no
     * avatarHash. Unlike loadAvatarWithFallback, it neither cancels an earlier load for the same
     * view nor shows a placeholder, so the view keeps its current image until a bitmap arrives.
     */
    public static void loadBlurAvatar(final Profile profile, final ImageView imageView, final AccountApi accountApi) {
        try {
            LogUtil.logDebugf(LOG_TAG, "fetchBlurAvatar: %s, '%s'", profile.getDisplayName(), profile.avatarHash);

            if (profile == null || Strings.isNullOrEmpty(profile.avatarHash)) {
                return;
            }

            final Context context = imageView.getContext();
            final Func1<Bitmap, Bitmap> blurBitmap = new Func1<Bitmap, Bitmap>() {
                @Override
                public Bitmap call(Bitmap bitmap) {
                    // A null bitmap passes through unblurred so takeFirst can skip an empty
                    // source; RxJava 1 allows null items.
                    return bitmap != null ? RenderScriptBlur.create(context).transform(bitmap) : bitmap;
                }
            };
            // observeOn puts the cache lookup, and the blur mapped after it, on the main thread.
            final Observable<Bitmap> memorySource = Observable
                    .just(profile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<Profile, Bitmap>() {
                        @Override
                        public Bitmap call(Profile profile) {
                            Bitmap bitmap = (Bitmap) RemoteControlApplication.component(context)
                                    .imageCache()
                                    .get(profile.avatarHash);
                            if (bitmap != null) {
                                LogUtil.logDebugf(LOG_TAG, " hit memory cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                            } else {
                                LogUtil.logWarningf(LOG_TAG, " miss memory cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                            }
                            return bitmap;
                        }
                    })
                    .map(blurBitmap);

            final Observable<Bitmap> diskSource = Observable
                    .just(profile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<Profile, Bitmap>() {
                        @Override
                        public Bitmap call(Profile profile) {
                            Bitmap avatarBitmap = ContactsCache.getCachedAvatar(context, profile);
                            if (avatarBitmap != null) {
                                LogUtil.logDebugf(LOG_TAG, " hit disk cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                                // A disk hit is promoted into the memory cache unblurred and keyed
                                // by avatarHash, so a later call is answered by memorySource.
                                RemoteControlApplication.component(context)
                                        .imageCache()
                                        .put(profile.avatarHash, avatarBitmap);
                            } else {
                                LogUtil.logWarningf(LOG_TAG, " miss disk cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                            }
                            return avatarBitmap;
                        }
                    })
                    .map(blurBitmap);

            // Subscribed only when both caches miss. doOnNext and the blur run on whatever thread
            // getSnapshot emits on.
            Observable<Bitmap> remoteSource = AccountApiClient.getInstance(context)
                    .getSnapshot(accountApi.getToken(), profile)
                    .doOnNext(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            LogUtil.logDebugf(LOG_TAG, " download avatar: %s, %s, %s",
                                    profile.getDisplayName(), profile.avatarHash, bitmap);
                            if (!Strings.isNullOrEmpty(profile.avatarHash)) {
                                RemoteControlApplication.component(context)
                                        .imageCache()
                                        .put(profile.avatarHash, bitmap);

                                ContactsCache.updateAvatar(context, profile, bitmap);
                            }
                        }
                    })
                    .map(blurBitmap);

            // concat subscribes to the next source only after the previous one completes, and
            // takeFirst unsubscribes as soon as a non-null bitmap passes, so a memory hit never
            // touches disk or the network. If all three sources give null, the stream completes
            // without setting an image.
            Observable.concat(
                    memorySource,
                    diskSource,
                    remoteSource)
                    .takeFirst(new Func1<Bitmap, Boolean>() {
                        @Override
                        public Boolean call(Bitmap bitmap) {
                            return bitmap != null;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            setBlurred(bitmap);
                        }

                        public void setBlurred(Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }, RxUtils.logErrorAction());
        } catch (Exception e) {
            // Failures while building the chain, such as a null profile or imageView, are only
            // logged here; errors inside the stream go to RxUtils.logErrorAction().
            LogUtil.logDebugf(LOG_TAG, "fetchBlurAvatar failed", e);
        }
    }

    public static void loadAvatar(Profile profile, ImageView imageView, AccountApi accountApi) {
        // The letter icon built from the nickname is the fallback for profiles without an
        // avatarHash.
        loadAvatarWithFallback(profile, imageView, accountApi, createLetterAvatar(imageView.getContext(), profile));
    }

    /**
     * Shows a circular avatar in imageView: fallback when the profile has no avatarHash, otherwise
     * the first bitmap found in the memory cache, the disk cache or a download. The subscription
     * is stored as the view's tag, so the tag must hold nothing else. A later call on the same
     * recycled view unsubscribes it, so a stale image can no longer land there.
     */
    public static void loadAvatarWithFallback(final Profile profile, final ImageView imageView, final AccountApi accountApi, final Drawable fallback) {
        try {
            LogUtil.logDebugf(LOG_TAG, "fetchAvatar: %s, %s", profile.getDisplayName(), profile.avatarHash);

            final Context context = imageView.getContext();
            // Cancel the load still running for a recycled view
            Subscription oldSubscription = (Subscription) imageView.getTag();
            if (oldSubscription != null) {
                oldSubscription.unsubscribe();
            }
            final Func1<Bitmap, Bitmap> circleBitmap = new Func1<Bitmap, Bitmap>() {
                @Override
                public Bitmap call(Bitmap bitmap) {
                    return bitmap != null ? circleTransform.transform(bitmap) : bitmap;
                }
            };
            final Func1<Bitmap, Drawable> toDrawable = new Func1<Bitmap, Drawable>() {
                @Override
                public Drawable call(Bitmap bitmap) {
                    return bitmap != null ? new BitmapDrawable(bitmap) : null;
                }
            };
            final Observable<Drawable> fallbackSource = Observable
                    .just(profile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<Profile, Drawable>() {
                        @Override
                        public Drawable call(Profile profile) {
                            // Emits fallback only when there is no hash, otherwise null, which
                            // takeFirst drops so the caches are tried. A null fallback for a
                            // hash-less profile also lets the search go on.
                            return Strings.isNullOrEmpty(profile.avatarHash) ? fallback : null;
                        }
                    });
            final Observable<Drawable> memorySource = Observable
                    .just(profile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<Profile, Bitmap>() {
                        @Override
                        public Bitmap call(Profile profile) {
                            Bitmap bitmap = (Bitmap) RemoteControlApplication.component(imageView.getContext())
                                    .imageCache()
                                    .get(profile.avatarHash);
                            if (bitmap != null) {
                                LogUtil.logDebugf(LOG_TAG, " hit memory cache: %s, %s",
                                        profile.getDisplayName(), profile.avatarHash);
                            } else {
                                LogUtil.logWarningf(LOG_TAG, " miss memory cache: %s, %s",
                                        profile.getDisplayName(), profile.avatarHash);
                                // On a memory miss, the default portrait is shown at once as a
                                // placeholder while disk and network are tried. This is possible
                                // because observeOn puts this step on the main thread.
                                imageView.setImageResource(R.drawable.ic_portrait_default);
                            }
                            return bitmap;
                        }
                    })
                    .map(circleBitmap)
                    .map(toDrawable);

            final Observable<Drawable> diskSource = Observable
                    .just(profile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<Profile, Bitmap>() {
                        @Override
                        public Bitmap call(Profile profile) {
                            Bitmap avatarBitmap = ContactsCache.getCachedAvatar(context, profile);
                            if (avatarBitmap != null) {
                                LogUtil.logDebugf(LOG_TAG, " hit disk cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                                // A disk hit is promoted into the memory cache in its unshaped
                                // form, keyed by avatarHash.
                                RemoteControlApplication.component(imageView.getContext())
                                        .imageCache()
                                        .put(profile.avatarHash, avatarBitmap);
                            } else {
                                LogUtil.logWarningf(LOG_TAG, " miss disk cache: %s, %s", profile.getDisplayName(), profile.avatarHash);
                            }
                            return avatarBitmap;
                        }
                    })
                    .map(circleBitmap)
                    .map(toDrawable);

            Observable<Drawable> remoteSource = AccountApiClient.getInstance(imageView.getContext())
                    .getSnapshot(accountApi.getToken(), profile)
                    .doOnNext(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            LogUtil.logDebugf(LOG_TAG, " download avatar: %s, %s, %s",
                                    profile.getDisplayName(), profile.avatarHash, bitmap);
                            if (!Strings.isNullOrEmpty(profile.avatarHash)) {
                                RemoteControlApplication.component(imageView.getContext())
                                        .imageCache()
                                        .put(profile.avatarHash, bitmap);

                                ContactsCache.updateAvatar(context, profile, bitmap);
                            }
                        }
                    })
                    .map(circleBitmap)
                    .map(toDrawable);

            // A profile without a hash is answered by fallbackSource alone. Otherwise the first
            // cache or the download to give a non-null drawable wins, and the stored subscription
            // lets a newer call stop this chain at any point.
            final Subscription subscription = Observable.concat(
                    fallbackSource,
                    memorySource,
                    diskSource,
                    remoteSource)
                    .takeFirst(new Func1<Drawable, Boolean>() {
                        @Override
                        public Boolean call(Drawable drawable) {
                            return drawable != null;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Drawable>() {
                        @Override
                        public void call(Drawable drawable) {
                            setDrawable(drawable);
                        }

                        public void setDrawable(Drawable drawable) {
                            imageView.setImageDrawable(drawable);
                        }
                    }, RxUtils.logErrorAction());

            // Kept on the view so the next load into it can cancel this one.
            imageView.setTag(subscription);
        } catch (Exception e) {
            LogUtil.logDebugf(LOG_TAG, "fetchAvatar failed", e);
        }
    }

    /**
     * Returns only the letter icon, with no cache or network lookup; ContactsAdapter uses it for
     * every row.
     */
    public static Drawable getAvatarDrawable(Context context, Profile profile) {
        return createLetterAvatar(context, profile);
    }

    public static Drawable createLetterAvatar(Context context, Profile profile) {
        final String displayName = profile.nickname;
        // A null or empty nickname falls back to the default portrait drawable.
        if (Strings.isNullOrEmpty(displayName)) {
            return context.getResources().getDrawable(R.drawable.ic_portrait_default);
        } else {
            // The icon shows the nickname's first char in a colour picked by AvatarColors.DEFAULT
            // from the whole nickname, e.g. the nickname "Lee" draws "L".
            return LetterIconBuilder.builder().beginConfig()
                    .endConfig()
                    .build(String.valueOf(displayName.charAt(0)), AvatarColors.DEFAULT.getColor(displayName));
        }
    }

    /**
     * 拨打电话
     */
    public static void dialContact(Context context, Profile profile) {
        try {
            // ACTION_CALL starts the call directly instead of opening the dialer and needs the
            // CALL_PHONE permission. A SecurityException or a missing handler is caught and only
            // printed.
            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + profile.getFormattedPhoneNumber()));
            context.startActivity(dialIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
