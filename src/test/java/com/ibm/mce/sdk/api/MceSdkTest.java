/*
 * Robolectric tests of session tracking and of stopping and restarting the SDK, driven through
 * MceSdk's resume and pause handlers. setUp resets static database and registry state by
 * reflection and registers a receiver for NOTIFIER broadcasts that turns each
 * EventBroadcastHandler callback into one text line in calls, which tests compare with the exact
 * sequence expected. idle makes work visible in two steps, the lifecycle executor then the main
 * looper, and idleFor on the main looper advances the clock so timeouts pass without real waiting.
 */
package com.ibm.mce.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.notification.DataMceNotificationAction;
import com.ibm.mce.sdk.api.notification.MceNotificationActionRegistry;
import com.ibm.mce.sdk.db.DbAdapter;
import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.plugin.Plugin;
import com.ibm.mce.sdk.plugin.PluginRegistry;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.session.SessionManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MceSdkTest {

    private static final long TIMEOUT = 60000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<String> cleared = new ArrayList<>();

    @Before
    public void setUp() {
        // Nulling the cached helpers makes this test's init open a fresh database instead of
        // reusing an earlier test's; the registries are emptied so only what this test registers
        // is called on stop.
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "sdkDatabaseImplInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(PluginRegistry.class, "PLUGINS").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(MceNotificationActionRegistry.class, "ACTIONS").clear();
        // Records each callback with its arguments after the context, dates in milliseconds
        final EventBroadcastHandler handler = (EventBroadcastHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventBroadcastHandler.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // E.g. onSessionEnd(context, new Date(5000), 4000L) is recorded as
                    // onSessionEnd 5000 4000.
                    for (int i = 1; i < args.length; i++) {
                        call.append(' ').append(args[i] instanceof Date ? ((Date) args[i]).getTime() : args[i]);
                    }
                    calls.add(call.toString());
                    return null;
                });
        // Not exported, so only broadcasts from this app reach the recording handler.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBroadcastUtil.handleBroadcast(context, intent, handler);
            }
        }, new IntentFilter("com.ibm.mce.sdk.NOTIFIER"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void closeDatabase() {
        // Closes the helper this test opened, since setUp of the next test only drops the
        // reference.
        SdkDatabaseOpenHelper helper = ReflectionHelpers.getStaticField(DbAdapter.class, "instance");
        if (helper != null) {
            helper.close();
        }
    }

    private void init(boolean sessionsEnabled) {
        MceSdkConfiguration configuration = new MceSdkConfiguration("appKey", "senderId");
        // A timeout of 1 is what the tests measure as TIMEOUT, 60000 ms, in every expected end
        // time.
        configuration.setSessionTimeout(1);
        configuration.setSessionsEnabled(sessionsEnabled);
        MceApplication.init(RuntimeEnvironment.getApplication(), configuration);
    }

    /**
     * Waits for the lifecycle worker, then delivers the broadcasts it sent.
     */
    private void idle() throws Exception {
        // The empty task is submitted after whatever the handler queued and get() blocks until it
        // has run, so with tasks run in order the handler's work is done; the broadcasts it sent
        // then wait on the main looper until it is idled.
        ReflectionHelpers.<ExecutorService>getStaticField(MceSdk.class, "LIFECYCLE_EVENTS_EXECUTOR").submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume() throws Exception {
        MceSdk.handleOnResume(context);
        idle();
    }

    private void pause() throws Exception {
        MceSdk.handleOnPause(context);
        idle();
    }

    private long lastResume() {
        return SdkPreferences.getLastResumeTime(context).getTime();
    }

    @Test
    public void sessionStartsIsKeptAndEndsOneTimeoutAfterPause() throws Exception {
        init(true);
        resume();
        long start = lastResume();
        pause();
        // Half a timeout after the pause is still inside the session, so the resume below must
        // neither end it nor start another: only the first onSessionStart, at the first resume
        // time, is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TIMEOUT / 2));
        resume();
        assertEquals(List.of("onSessionStart " + start), calls);

        pause();
        // The end is stamped one timeout after the last pause, not when it is noticed; e.g.
        // started at S and paused at P, it ends at P + 60000 with length P + 60000 - S, and the
        // resume after the extra 1000 ms starts a new session at its own time.
        long end = SdkPreferences.getLastPauseTime(context).getTime() + TIMEOUT;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TIMEOUT + 1000));
        resume();
        assertEquals(List.of("onSessionStart " + start, "onSessionEnd " + end + " " + (end - start),
                "onSessionStart " + lastResume()), calls);
    }

    @Test
    public void crashEndsSessionOneTimeoutAfterLastResume() throws Exception {
        init(true);
        // Start three timeouts back; with the last resume at start + TIMEOUT and no pause after
        // it, the next resume must treat the session as abandoned.
        long start = System.currentTimeMillis() - 3 * TIMEOUT;
        SessionManager.startSession(context, new Date(start));
        // Resumed two timeouts ago and never paused
        SdkPreferences.setLastResumeTime(context, new Date(start + TIMEOUT));
        resume();
        // The end is the last resume plus one timeout, start + 60000 + 60000, giving length
        // 120000; a new session then starts at the current resume.
        assertEquals(List.of("onSessionStart " + start, "onSessionEnd " + (start + 2 * TIMEOUT) + " " + 2 * TIMEOUT,
                "onSessionStart " + lastResume()), calls);
    }

    @Test
    public void noSessionsBeforeInitOrWhenDisabled() throws Exception {
        resume();
        pause();
        assertNull(SessionManager.getSessionState(context).getSessionStartDate());
        assertNull(SdkPreferences.getLastPauseTime(context));

        init(false);
        resume();
        pause();
        // Even past a full timeout, disabled sessions give no callbacks, and the empty list also
        // covers the steps before init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TIMEOUT + 1000));
        resume();
        assertEquals(List.of(), calls);
    }

    /**
     * The three queue tables stopping is checked against; fillQueues puts one row in each, so a
     * full set counts 3.
     */
    private Uri[] queues() {
        Provider.ContentUriData uris = new Provider.ContentUriData(context);
        return new Uri[] {uris.getRegistrationTasksContentURI(), uris.getAttributesTasksContentURI(), uris.getLocationEventsContentURI()};
    }

    private void fillQueues() {
        ContentValues values = new ContentValues();
        values.put("json", "{}");
        for (Uri queue : queues()) {
            context.getContentResolver().insert(queue, values);
        }
    }

    private int queuedRows() {
        int rows = 0;
        for (Uri queue : queues()) {
            try (Cursor cursor = context.getContentResolver().query(queue, null, null, null, null)) {
                rows += cursor.getCount();
            }
        }
        return rows;
    }

    @Test
    public void stopWithClearingEmptiesTheSdk() throws Exception {
        init(true);
        fillQueues();
        // An empty database under this name, so the test can see that stopping with clearing
        // deletes it.
        context.openOrCreateDatabase("mceAttributes", Context.MODE_PRIVATE, null).close();
        // Both registrations record into cleared, which shows each was called on stop and in which
        // order: action before plugin.
        MceNotificationActionRegistry.registerNotificationAction("data", (DataMceNotificationAction) c -> cleared.add("action"));
        PluginRegistry.registerPlugin("inApp", (Plugin) c -> cleared.add("inApp"));
        long before = System.currentTimeMillis();

        MceSdk.stopSdk(context, true);
        idle();

        assertEquals(0, queuedRows());
        assertFalse(context.getDatabasePath("mceAttributes").exists());
        assertNull(SdkPreferences.getAppKey(context));
        assertTrue(QueueManger.getLastClearTime(context) >= before);
        assertEquals(List.of("action", "inApp"), cleared);
        assertEquals(List.of("onSdkRegistrationChanged"), calls);
        assertTrue(MceSdk.isSdkStopped(context));
    }

    @Test
    public void stopKeepingDataThenRestartWithoutPlugin() throws Exception {
        init(true);
        fillQueues();

        MceSdk.stopSdk(context, false);
        idle();
        assertEquals(3, queuedRows());
        assertEquals(List.of(), calls);
        assertTrue(MceSdk.isSdkStopped(context));

        // Here restart, not the earlier stop, empties the queues and broadcasts the registration
        // change, while the app key and session tracking from init survive the stop.
        MceSdk.restart(context);
        idle();
        assertEquals(0, queuedRows());
        assertEquals(List.of("onSdkRegistrationChanged"), calls);
        assertFalse(MceSdk.isSdkStopped(context));
        assertEquals("appKey", SdkPreferences.getAppKey(context));
        assertTrue(SdkPreferences.isSessionTrackingEnabled(context));
    }
}
