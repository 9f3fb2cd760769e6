/*
 * Waiting indicator with three pulsing dots and a tip line that changes every few seconds. The
 * dots run as one AnimatorSet of three endless alpha fades; the tips run as a fade-out then
 * fade-in sequence whose fade-in pulls the next tip and icon and whose end posts the next round.
 * Attaching, detaching and setVisibility start or stop both animations together. The role chooses
 * which tip arrays are used, and it is read only when the tips animation is first built.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;

import java.util.Iterator;

/**
 * View shows up when waiting for the connection
 * 等待视图
 *
 */
public class WaitingForConnectionView extends LinearLayout {

    /**
     * Read once, when tipsAnimator is first created; ACTIVE until setRole changes it.
     */
    private CallDirection2 role = CallDirection2.ACTIVE;

    /*
	等待视图 中。。。
	 */
    private ImageView dot1, dot2, dot3;

    /*
    提示语视图
    */
    private TextView tipsView;

    /**
     * Replaced on each start; the old set is cancelled first.
     */
    private AnimatorSet dotsAnimator;

    /**
     * Built lazily on the first start and reused afterwards, including after a detach and
     * reattach.
     */
    private Animator tipsAnimator;

    public WaitingForConnectionView(Context context) {
        // Delegates with null attributes; all three constructors end in initViews.
        super(context, null);
        initViews();
    }

    public WaitingForConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaitingForConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates the layout into this view, so the ids below are found among its own children.
        inflate(getContext(), R.layout.waiting_for_connection, this);
        //等待视图（加载到一层）
        dot1 = (ImageView) this.findViewById(R.id.image_dot_1);
        dot2 = (ImageView) this.findViewById(R.id.image_dot_2);
        dot3 = (ImageView) this.findViewById(R.id.image_dot_3);
        //提示语视图
        tipsView = (TextView) this.findViewById(R.id.tips);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startDotsAnimation();
        // Tips only start if the view is visible when attached.
        updateTipsAnimation(getVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both animators are cancelled here. onAttachedToWindow starts them again.
        stopDotsAnimation();
        updateTipsAnimation(false);
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        // Any state other than VISIBLE, INVISIBLE or GONE, stops both; VISIBLE restarts both.
        if (v != View.VISIBLE) {
            stopDotsAnimation();
            updateTipsAnimation(false);
        } else {
            startDotsAnimation();
            updateTipsAnimation(true);
        }
    }

    private void startDotsAnimation() {
        // In the layout editor no animators are started.
        if (isInEditMode()) {
            return;
        }

        // Cancelling the old set keeps a single dot animation running after repeated starts.
        if (null != dotsAnimator) {
            dotsAnimator.cancel();
        }

        // Each dot fades in over 1500 ms and repeats; delays of 400 and 800 ms stagger dot 2 and
        // dot 3, so dot 2 peaks at 1900 ms, 3400 ms and so on.
        ObjectAnimator dot1Animator = ObjectAnimator.ofFloat(dot1, "alpha", 0.f, 1.f);
        dot1Animator.setDuration(1500);
        dot1Animator.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator dot2Animator = ObjectAnimator.ofFloat(dot2, "alpha", 0.f, 1.f);
        dot2Animator.setDuration(1500);
        dot2Animator.setRepeatCount(ValueAnimator.INFINITE);
        dot2Animator.setStartDelay(400);
        ObjectAnimator dot3Animator = ObjectAnimator.ofFloat(dot3, "alpha", 0.f, 1.f);
        dot3Animator.setDuration(1500);
        dot3Animator.setRepeatCount(ValueAnimator.INFINITE);
        dot3Animator.setStartDelay(800);
        dotsAnimator = new AnimatorSet();
        dotsAnimator.playTogether(dot1Animator, dot2Animator, dot3Animator);
        dotsAnimator.start();
    }

    private void stopDotsAnimation(){
        if(dotsAnimator != null) {
            dotsAnimator.cancel();
        }
    }

    private void updateTipsAnimation(boolean start) {
        if (start) {
            if (null == tipsAnimator) {
                // Everything below runs once; later calls reuse the finished sequence.
                final int iconSize = getResources().getDimensionPixelSize(R.dimen.connecting_tips_icon_size);
                final boolean isActive = role == CallDirection2.ACTIVE;
                // Cycled iterators never run out; tips and icons advance one step together,
                // wrapping around at the end of their arrays.
                final Iterator<String> tips =
                        Iterables.cycle(getResources().getStringArray(isActive ? R.array.connectingTipsActive : R.array.connectingTipsPassive)).iterator();
                final Iterator<String> tipImages =
                        Iterables.cycle(getResources().getStringArray(isActive ? R.array.connectingTipsIconActive : R.array.connectingTipsIconPassive)).iterator();

                ValueAnimator animator1 = ObjectAnimator.ofFloat(tipsView, "alpha", 0.f, 1.f);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(tipsView, "alpha", 1.f, 0.f);
                final AnimatorSet sequence = new AnimatorSet();
                // Fades the current tip out, then the new one in.
                sequence.playSequentially(animator2, animator1);

                animator1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Cleared at each fade-in start, so a sequence restarted after a cancel
                        // keeps scheduling rounds.
                        cancelled = false;
                        // The text and icon change while the tip is fully transparent, between the
                        // two fades.
                        String tip = tips.next();
                        TextDrawable tipIcon =
                                IconFontUtil.createIconDrawableFromText(getContext(), tipImages.next(), iconSize, Color.WHITE);
                        tipsView.setText(tip);
                        tipsView.setCompoundDrawablesWithIntrinsicBounds(null, tipIcon, null, null);
                    }

                    boolean cancelled = false;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Waits 5000 ms before the next round, then restarts only if not
                        // cancelled, still visible, still attached and not already running.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!cancelled && getVisibility() == VISIBLE && getWindowToken() != null
                                        && !sequence.isStarted()) {
                                    sequence.start();
                                }
                            }
                        }, 5000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Reset when the next fade-in starts, so the sequence cycles again after a
                        // restart.
                        cancelled = true;
                    }
                });

                tipsAnimator = sequence;
            }
            // Starts the sequence, whether it was just built or reused.
            tipsAnimator.start();
        } else {
            if (null != tipsAnimator) {
                // Cancelling sets the listener's cancelled flag, so a pending delayed restart does
                // nothing.
                tipsAnimator.cancel();
            }
        }
    }

    //设置请求的角色是主动还是被动
    public void setRole(CallDirection2 role) {
        // Only affects the tips if called before the tips animation is first started.
        this.role = role;
    }
}
