package com.dralatec.example;

import com.dralatec.highway.HighwayCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example game under Robolectric: the ExampleApp starts the library, then this plays a
 * short session and prints what it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static void play(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void play() throws Exception {
        play(3000);
        System.out.println("uid: " + HighwayCore.getInstance().getUid());
    }
}
