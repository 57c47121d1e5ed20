/*
 * Robolectric tests that drive Panel, a minimal subclass of z, through the calls a(boolean) and
 * a(int). They check the panel's visibility and animation, the shown flag and pendingHides map on
 * its v host, the panel's RelativeLayout rules, and the edges field of its first child. The main
 * looper's clock is moved on by hand, so posted work runs between steps.
 */
package com.dravodex.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private final v host = new v();

    private final Panel panel = new Panel(RuntimeEnvironment.getApplication(), host);

    /**
     * Overrides a() to give a bare View and b() to give 120, the two members these tests supply to
     * build a z.
     */
    static class Panel extends z {
        Panel(Context context, v host) {
            super(context, host);
        }

        @Override
        protected View a() {
            return new View(getContext());
        }

        @Override
        protected int b() {
            return 120;
        }
    }

    @Test
    public void showThenHideEndsGoneAndLeavesNoPendingHide() {
        panel.setVisibility(View.GONE);
        panel.a(true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(host.shown);
        // Moves the clock on 500 ms so the work the show posted runs before the hide begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The test expects the panel to stay VISIBLE and queued in pendingHides right after
        // a(false). Only after 500 ms on the main looper must it be GONE, with no animation left
        // and the queue empty.
        panel.a(false);
        assertFalse(host.shown);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(host.pendingHides.containsKey(panel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(panel.getAnimation());
        assertTrue(host.pendingHides.isEmpty());
    }

    @Test
    public void eachPositionSetsItsLayoutRuleAndBackdropEdge() {
        int[] rules = {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT};
        // Expected edges value for each position, as bit flags: position 0 (top) gives bit 0 = 1,
        // 1 (bottom) bit 2 = 4, 2 (left) bit 3 = 8, 3 (right) bit 1 = 2.
        int[] edges = {1 << 0, 1 << 2, 1 << 3, 1 << 1};
        aa backdrop = (aa) panel.getChildAt(0);
        for (int position = 0; position < 4; position++) {
            panel.a(position);
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            // Only the current position's rule may be TRUE and the other three must be 0, so a
            // rule set by an earlier position must have been cleared.
            for (int rule : rules)
                assertEquals("position " + position, rule == rules[position] ? RelativeLayout.TRUE : 0,
                        layout.getRules()[rule]);
            assertEquals("position " + position, edges[position], backdrop.edges);
        }
    }

    @Test
    public void showingAVisiblePanelDoesNothing() {
        // A new View starts VISIBLE, so a(true) here must start no animation and queue no hide.
        panel.a(true);
        assertTrue(host.shown);
        assertNull(panel.getAnimation());
        assertTrue(host.pendingHides.isEmpty());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
