package com.minotro.magicaca.start;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.minotro.magicaca.R;
import com.minotro.magicaca.standin.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app as Android would, under Robolectric, with one iShutter stand-in advertising, and
 * prints each screen it shows: the guide, then, after Begin, the scan screen listing the device.
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {
    @Test
    public void start() {
        Host.boot();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:55", "iShutter-01");
        Activity guide = Host.launch();
        System.out.println(Host.describe(guide));

        ViewPager pages = guide.findViewById(R.id.index_list_view);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        System.out.println(Host.describe(guide));
        guide.findViewById(R.id.index_btn_begin).performClick();
        Activity scan = Host.next();
        shutter.advertise();
        Host.idle();
        System.out.println(Host.describe(scan));
    }
}
