/*
 * Checks the first-run guide and the start-up redirect under Robolectric. Each test boots the host
 * in setUp, launches the start screen and checks which activity comes next. The first test walks
 * the two-page guide, whose begin button shows only on the last page, and follows it into the scan
 * screen. The second test completes the guide once, so that a second launch goes straight to the
 * scan screen and the "isFirstOpen" preference reads "false".
 */
package com.minotro.magicaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.minotro.magicaca.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IndexActivityTest {

    @Before
    public void setUp() {
        // Runs before each test. The second test depends on its first launch still showing the
        // guide, which it pages through and dismisses.
        Host.boot();
    }

    @Test
    public void firstStartShowsTheTwoPageGuideAndBeginOpensTheScanScreen() {
        Activity index = Host.launch();
        assertTrue(index instanceof IndexActivity);
        ViewPager pages = index.findViewById(R.id.index_list_view);
        View begin = index.findViewById(R.id.index_btn_begin);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.GONE, begin.getVisibility());

        // The begin button's visibility follows the current page in both directions: it shows on
        // page 1 and hides again on page 0, not only the first time it appears.
        pages.setCurrentItem(1);
        assertEquals(View.VISIBLE, begin.getVisibility());
        pages.setCurrentItem(0);
        assertEquals(View.GONE, begin.getVisibility());
        pages.setCurrentItem(1);

        begin.performClick();
        assertTrue(index.isFinishing());
        assertTrue(Host.next() instanceof ScanActivity);
    }

    @Test
    public void laterStartGoesStraightToTheScanScreen() {
        Activity first = Host.launch();
        ((ViewPager) first.findViewById(R.id.index_list_view)).setCurrentItem(1);
        first.findViewById(R.id.index_btn_begin).performClick();
        Host.next();

        Activity again = Host.launch();
        assertTrue(again.isFinishing());
        assertTrue(Host.next() instanceof ScanActivity);
        assertEquals("false", again.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("isFirstOpen", ""));
    }
}
