/*
 * Robolectric tests of the Dashboard activity as built by setup: its three tabs, the drawer's
 * share and rate items, and how back behaves while the drawer is open. Each test gets a fresh
 * activity from the field initializer. The helpers open the drawer without animation and confirm
 * it has closed by advancing the main looper's clock.
 */
package com.teltetix.teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Both drawer items must carry this link. The share text only has to end with it, so leading
     * text is allowed.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.teltetix.teltetix";
    private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    private final DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);

    @Test
    public void opensWithItsThreePages() {
        TabLayout tabs = dashboard.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Facebook", tabs.getTabAt(0).getText().toString());
        assertEquals("Instagram", tabs.getTabAt(1).getText().toString());
        assertEquals("WhatsApp", tabs.getTabAt(2).getText().toString());
        // The download button of a link page must be visible as soon as setup returns.
        assertTrue(dashboard.findViewById(R.id.download).isShown());
    }

    @Test
    public void drawerSharesAndOpensTheStoreLinkThenCloses() {
        NavigationView navigation = dashboard.findViewById(R.id.nav_view);

        openDrawer();
        // performIdentifierAction runs the item as if it were tapped. The intent it started is
        // then taken from the shadow's queue of started activities.
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE_LINK));
        assertDrawerClosed();

        openDrawer();
        navigation.getMenu().performIdentifierAction(R.id.nav_send, 0);
        Intent rate = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE_LINK, rate.getDataString());
        assertDrawerClosed();
    }

    @Test
    public void backClosesTheDrawerFirstThenLeaves() {
        openDrawer();
        // With the drawer open, the first back only closes it and the activity stays; the second
        // back, with the drawer shut, finishes the activity.
        dashboard.onBackPressed();
        assertDrawerClosed();
        assertFalse(dashboard.isFinishing());

        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    private void openDrawer() {
        // Passing false opens the drawer without animation, so isDrawerOpen holds at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    private void assertDrawerClosed() {
        // the drawer slides shut as it is drawn: let the slide's time pass, then draw once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        // Runs anything the settle step posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
