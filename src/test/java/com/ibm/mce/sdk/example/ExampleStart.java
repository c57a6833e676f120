/*
 * Boots the example app under Robolectric through @Config, so ExampleApplication.onCreate starts
 * the SDK before the test runs, and then drives ExampleActivity through setup and one pause. After
 * each step, deliver waits for the SDK's lifecycle executor and drains the main looper, so the
 * broadcasts that ExampleReceiver prints arrive in order.
 */
package com.ibm.mce.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ibm.mce.sdk.api.MceSdk;

import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example host app under Robolectric, which stands in for the device: the app starts,
 * its activity resumes and pauses once, and its receiver prints the SDK's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleStart {

    @Test
    public void resumeAndPause() throws Exception {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        deliver();
        activity.pause();
        deliver();
    }

    /**
     * Lets the SDK's lifecycle worker finish, then delivers its broadcasts on the main thread.
     */
    private static void deliver() throws Exception {
        // An empty task is submitted last and waited on, so the lifecycle work queued before it
        // gets its turn first; the executor is read by reflection from its static field.
        ReflectionHelpers.<ExecutorService>getStaticField(MceSdk.class, "LIFECYCLE_EVENTS_EXECUTOR").submit(() -> { }).get();
        // Runs what was posted to the main looper, which includes the broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
