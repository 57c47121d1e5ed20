package com.dravodex.sdk.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dravodex.sdk.Libraries.CBUtility;

/**
 * A view that animates in & out from the sides of the screen
 */
public abstract class z extends RelativeLayout {

    protected v a;

    private int position;

    private aa backdrop;

    /**
     * Builds the backdrop and content views right away, and the default position is bottom.
     */
    public z(Context context, v host) {
        super(context);
        this.a = host;
        // This is the default position. It slides in from the bottom.
        this.position = 1;
        buildViews(context);
    }

    /**
     * Position the view will be situated at
     *  0 = top
     *  1 = bottom
     *  2 = left
     *  3 = right
     */
    public void a(final int position) {
        // Position must be 0 to 3. The switch builds layout params only for those values.
        this.position = position;
        setClickable(false);
        final int h = b();
        RelativeLayout.LayoutParams layout = null;
        switch(this.position) {
            case 0: //TOP
                layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CBUtility.a(h, getContext()));
                layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                this.backdrop.b(1 << 0);
                break;

            case 1: //BOTTOM
                layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CBUtility.a(h, getContext()));
                layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                this.backdrop.b(1 << 2);
                break;

            case 2: //LEFT
                layout = new RelativeLayout.LayoutParams(CBUtility.a(h, getContext()), RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The flag values do not follow position order: left passes 1 << 3 and right
                // passes 1 << 1.
                this.backdrop.b(1 << 3);
                break;

            case 3: //RIGHT
                layout = new RelativeLayout.LayoutParams(CBUtility.a(h, getContext()), RelativeLayout.LayoutParams.MATCH_PARENT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                this.backdrop.b(1 << 1);
                break;

            default:
                break;
        }
        this.setLayoutParams(layout);
    }

    private void buildViews(Context context) {
        this.setGravity(Gravity.CENTER);

        // The backdrop is added before the content, so it draws underneath it. The 0xCC alpha makes the white
        // backdrop about 80% opaque.
        this.backdrop = new aa(context);
        backdrop.a(0xFFFFFFFF);
        backdrop.setBackgroundColor(0xCCFFFFFF);
        addView(backdrop, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // a() is abstract and runs during construction, before any subclass field initializers, so
        // implementations must not depend on those fields.
        addView(a(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Set visibility of the view. Also animates the view moving in the visible state
     */
    public void a(final boolean visible) {
        // Default slide duration is 500 ms.
        slide(visible, 500L);
    }

    private void slide(final boolean visible, long time) {
        // The requested state is recorded on the host even when the early return below skips the
        // animation.
        a.shown = visible;
        // Already in the target state, so there is nothing to animate. INVISIBLE matches neither
        // check, so it still animates.
        if ((visible && getVisibility() == View.VISIBLE) || (!visible && getVisibility() == View.GONE))
            return;
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (!visible) {
                    setVisibility(View.GONE);
                    clearAnimation();
                }
                // Removes the pending entry under the same lock used when it was stored.
                synchronized (a.pendingHides) {
                    a.pendingHides.remove(z.this);
                }
            }
        };
        // The view must be visible before the slide-in starts, or the animation would not be
        // drawn.
        if (visible)
            setVisibility(View.VISIBLE);

        Animation anim = null;
        // The offset equals the content size, so the view starts or ends fully past its edge. With
        // h = 120, showing from the bottom moves Y from 120 to 0.
        float h = CBUtility.a((float) b(), getContext()); // for our content

        switch(this.position) {
            case 0: //From Top
                anim = new TranslateAnimation(0.0F, 0.0F, visible ? -h : 0.0F, visible ? 0.0F : -h);
                break;

            case 1: //From Bottom
                anim = new TranslateAnimation(0.0F, 0.0F, visible ? h : 0.0F, visible ? 0.0F : h);
                break;

            case 2: //From Left
                anim = new TranslateAnimation(visible ? -h : 0.0F, visible ? 0.0F : -h, 0.0F, 0.0F);
                break;

            case 3: //From Right
                anim = new TranslateAnimation(visible ? h : 0.0F, visible ? 0.0F : h, 0.0F, 0.0F);
                break;

            default:
                break;
        }

        anim.setDuration(time);
        // Only when hiding, this keeps the view at the off-screen offset until hide sets it GONE,
        // so it does not jump back first.
        anim.setFillAfter(!visible);
        startAnimation(anim);
        synchronized (a.pendingHides) {
            a.pendingHides.put(this, hide);
        }
        // hide runs once the animation's duration has elapsed.
        a.handler.postDelayed(hide, time);
    }

    /**
     * Creates the content view placed over the backdrop.
     */
    protected abstract View a();

    /**
     * Size of the content along the slide axis.
     */
    protected abstract int b();
}
