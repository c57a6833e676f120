/*
 * Robolectric tests that drive the SDK's location cycle end to end. start() grants location
 * permissions, enables the listed providers and calls MceApplication.init, which leaves one
 * LocationRetrieveJob pending. runJob() starts that job through MceJobService as JobScheduler
 * would, fix() feeds a simulated location and drains the main looper, and awaitSync() joins the
 * threads that sync the reference area with a local LocationServer. Geofences placed at set
 * distances north of one point let the tests check which ones are fetched, activated and reported.
 * The calls must come in that order, since runJob needs the job that start or the previous cycle
 * scheduled.
 */
package com.ibm.mce.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.ibm.mce.sdk.api.MceApplication;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.job.MceJobManager;
import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.location.cognitive.Place;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import locationserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LocationRetrieveServiceTest {

    private static final double LATITUDE = 52.52;
    private static final double LONGITUDE = 13.405;
    /**
     * Degrees of latitude per metre north, used by north() to place points by distance: north(300)
     * = 52.52 + 300/111195 ≈ 52.52270.
     */
    private static final double DEGREES_PER_METRE = 1 / 111195.0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final ShadowLocationManager locationManager = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Every Location the SDK hands to the handler's onLocationUpdate, in arrival order; filled by
     * the proxy built in setUp.
     */
    private final List<Location> updates = new ArrayList<>();
    private LocationServer server;
    /**
     * The service that ran the latest job; set by runJob and read afterwards to check whether the
     * job was finished.
     */
    private MceJobService jobService;

    @Before
    public void setUp() throws Exception {
        // Wipes the receiver and next activation time an earlier test's cycle may have left in
        // static fields, so they do not carry into this test.
        ReflectionHelpers.setStaticField(LocationRetrieveService.class, "locationUpdateReceiver", null);
        ReflectionHelpers.setStaticField(LocationRetrieveService.class, "nextActivationTime", -1L);
        // Closes and forgets the SDK's singletons so each test builds its own before the server
        // and handler are set up.
        LocationTestSupport.reset();
        // Four geofences at 0, 300, 5000 and 200000 metres north. The first cycle shows which land
        // in the synced area (town but not far) and which become active around a fix at the origin
        // (near and close).
        server = new LocationServer(Arrays.asList(
                new MceGeofence("near", (float) LATITUDE, (float) LONGITUDE, 100, 1),
                new MceGeofence("close", (float) north(300), (float) LONGITUDE, 100, 1),
                new MceGeofence("town", (float) north(5000), (float) LONGITUDE, 100, 1),
                new MceGeofence("far", (float) north(200000), (float) LONGITUDE, 100, 1))).start();
        // A dynamic proxy implements the whole handler interface: onLocationUpdate records its
        // second argument, the Location, and every other callback does nothing and returns null,
        // which suits the interface's void methods.
        final EventBroadcastHandler handler = (EventBroadcastHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventBroadcastHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLocationUpdate")) {
                        updates.add((Location) args[1]);
                    }
                    return null;
                });
        LocationTestSupport.registerHandler(app, handler);
    }

    @After
    public void tearDown() throws Exception {
        // Joins any sync still running before the server stops, so a sync this test started ends
        // before its server goes away.
        awaitSync();
        server.stop();
    }

    @Test
    public void cycleSyncsTheAreaActivatesNearbyGeofencesAndDetectsTransitions() throws Exception {
        start(server.getBaseUrl(), "gps", "network");
        // MceApplication.init leaves the first scan with no delay.
        assertEquals(0, pendingJob().getMinLatencyMillis());

        // First cycle: a fix at the origin triggers the one reference area sync, and awaitSync
        // lets it finish and apply its result.
        runJob();
        fix("gps", 0);
        awaitSync();
        LocationPreferences.ReferenceArea area = LocationPreferences.getCurrentRefArea(app);
        // The area is centred on the fix to within 5% of its radius.
        assertTrue(area.getLocation().distanceTo(at("gps", 0)) <= 0.05 * area.getRadius());
        assertTrue(area.getLastSynched().getTime() > 0);
        assertEquals(1, server.getRequestCount());
        LocationsDatabaseHelper geofences = LocationsDatabaseHelper.getGeofencesDatabaseHelper(app);
        assertNotNull(geofences.getGeofence("town"));
        assertNull(geofences.getGeofence("far"));
        // Only near (0 m) and close (300 m) are active around the origin, while town (5000 m) is
        // stored but inactive.
        assertEquals(Set.of("near", "close"), LocationPreferences.getCurrentLocationsState(app).getActiveGeofenceIds());
        GeofenceState near = GeofenceStateManager.getInstance(app).getGeofenceState("near");
        assertTrue(near.isActive() && !near.isSetOnDevice());
        assertEquals(1, updates.size());
        assertEquals(LATITUDE, updates.get(0).getLatitude(), 1e-9);
        // Once the update is delivered and the sync is done, the job is finished and the next scan
        // waits 300000 ms, five minutes.
        assertTrue(shadowOf(jobService).getIsJobFinished());
        assertEquals(300000, pendingJob().getMinLatencyMillis());

        // Asking for updates again while a scan is pending keeps its five-minute delay instead of
        // scheduling one at once.
        LocationRetrieveService.startLocationUpdates(app);
        assertEquals(300000, pendingJob().getMinLatencyMillis());

        // Later cycles reuse the synced area. The enter for near is checked at once, then a second
        // passes before the further fixes at the origin.
        runJob();
        fix("gps", 0);
        assertTrue(LocationTestSupport.queuedEvents(app).contains("geofence near enter"));
        Thread.sleep(1000);
        runJob();
        fix("gps", 0);
        runJob();
        // At 150 m north the fix is outside near and still 150 m short of close, so two fixes
        // there give a single exit and no event for close.
        fix("gps", 150);
        runJob();
        fix("gps", 150);
        assertEquals(List.of("geofence near enter", "geofence near dwell", "geofence near exit"), LocationTestSupport.queuedEvents(app));
        // Still one request: none of these cycles synced the area again.
        assertEquals(1, server.getRequestCount());

        // A fix 3500 m north, 1500 m short of town, leaves town as the only tracked and active
        // geofence; near and close are also dropped from the state manager.
        runJob();
        fix("gps", 3500);
        assertEquals(List.of("town"), GeofenceStateManager.getInstance(app).geofenceStates.stream().map(GeofenceState::getId).collect(Collectors.toList()));
        assertEquals(Set.of("town"), LocationPreferences.getCurrentLocationsState(app).getActiveGeofenceIds());
    }

    @Test
    public void customLocationDetectedByTheSdkIsQueuedAsCustom() throws Exception {
        CognitiveLocationDatabaseHelper cognitive = CognitiveLocationDatabaseHelper.getInstance(app);
        cognitive.getPlaceAccess().addPlace(new Place("place", (float) LATITUDE, (float) LONGITUDE));
        cognitive.getCustomLocationAccess().addCustomLocation(new CustomLocation("42", "place", 100, 1));
        // Seeds custom_42 as active, a reference area synced now with radius 100000, and a
        // locations state naming it. The fix at the origin then queues its enter with type custom
        // and id 42, without the prefix.
        GeofenceStateManager.getInstance(app).setGeofenceActive("custom_42", true, false);
        LocationPreferences.setCurrentRefArea(app, new LocationPreferences.ReferenceArea(at("gps", 0), at("gps", 0), 100000, new Date()));
        LocationPreferences.setCurrentLocationsState(app, new LocationPreferences.LocationsState(Set.of("custom_42"), at("gps", 0), 2000));
        start(server.getBaseUrl(), "gps");
        runJob();
        fix("gps", 0);

        assertEquals(List.of("custom 42 enter"), LocationTestSupport.queuedEvents(app));
    }

    @Test
    public void networkFixIsHeldForAMinuteAndTheBestFixDelivered() throws Exception {
        start(server.getBaseUrl(), "gps", "network");
        runJob();
        // A network fix comes first, then a gps fix 50 m north; neither is delivered while the
        // minute runs.
        fix("network", 0);
        fix("gps", 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(updates.isEmpty());

        // At 60 s exactly one update arrives: the gps fix at 50 m rather than the earlier network
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, updates.size());
        assertEquals(north(50), updates.get(0).getLatitude(), 1e-9);

        // a held fix outlives its providers going away, and is reported once
        runJob();
        fix("network", 0);
        // Takes the cycle's receiver from the static field and disables both providers through it
        // directly while the network fix is held.
        LocationRetrieveService.LocationUpdateReceiver receiver = ReflectionHelpers.getStaticField(LocationRetrieveService.class, "locationUpdateReceiver");
        receiver.onProviderDisabled("gps");
        receiver.onProviderDisabled("network");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, updates.size());
        assertEquals(LATITUDE, updates.get(1).getLatitude(), 1e-9);
        // Losing the providers still ends with the usual five-minute scan.
        assertEquals(300000, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void locationsDisabledDuringAScanFinishTheJobWithoutANextScan() throws Exception {
        start(server.getBaseUrl(), "gps");
        runJob();
        // Locations are turned off after the job has started but before its fix arrives; the fix
        // then finishes the job and schedules nothing.
        LocationPreferences.setEnableLocations(app, false);
        fix("gps", 0);

        assertTrue(shadowOf(jobService).getIsJobFinished());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void noUsableProviderGivesNoUpdateNorEventButTheNextScan() throws Exception {
        start(server.getBaseUrl(), "gps");
        // Permissions are withdrawn after start, so init has already scheduled the job and only
        // the scan itself finds no usable provider.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        runJob();
        shadowOf(Looper.getMainLooper()).idle();

        // The tracker records the failure with the reason not_enabled, and the cycle still books
        // the next scan.
        assertFalse(LocationAvailabilityTracker.INSTANCE.isAvailable(app));
        assertEquals("not_enabled", LocationAvailabilityTracker.INSTANCE.getReason(app));
        assertTrue(updates.isEmpty());
        assertTrue(LocationTestSupport.queuedEvents(app).isEmpty());
        assertEquals(300000, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void afterStopSdkWithClearingStartDoesNothing() throws Exception {
        start(server.getBaseUrl(), "gps");
        // stopSdk with true is called through reflection. cancelAll then removes whatever was
        // scheduled before, so an empty list shows that startLocationUpdates added nothing.
        ReflectionHelpers.callStaticMethod(MceSdk.class, "stopSdk",
                ClassParameter.from(Context.class, app), ClassParameter.from(boolean.class, true));
        scheduler.cancelAll();

        LocationRetrieveService.startLocationUpdates(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void unreachableServerIsLoggedAndTheNextScanScheduled() throws Exception {
        // The server is stopped before init, so the sync reaches no server and the
        // ConnectException is logged after the message line.
        server.stop();
        start(server.getBaseUrl(), "gps");
        runJob();
        fix("gps", 0);
        awaitSync();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Failed to sync reference area\njava.net.ConnectException")));
        assertEquals(300000, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void validateJobsCancelsPendingJobsTheRegistryDoesNotKnow() throws Exception {
        start(server.getBaseUrl(), "gps");
        int known = pendingJob().getId();
        // Job 42 runs on MceJobService but carries no JOB_CLASS extra. After validateJobs,
        // pendingJob still finds exactly one job, the known one.
        scheduler.schedule(new JobInfo.Builder(42, new ComponentName(app, MceJobService.class)).setMinimumLatency(1000).build());

        MceJobManager.validateJobs(app);
        assertEquals(known, pendingJob().getId());
    }

    @Test
    public void serviceRunsTheSameCycle() throws Exception {
        start(server.getBaseUrl(), "gps");
        // The scheduled job is cancelled, so the directly started service is the only thing
        // running the cycle and the job checked at the end is one it scheduled.
        scheduler.cancelAll();
        LocationRetrieveService service = Robolectric.setupService(LocationRetrieveService.class);
        service.onStartCommand(new Intent(app, LocationRetrieveService.class), 0, 1);
        fix("gps", 0);
        awaitSync();

        assertEquals(1, updates.size());
        assertEquals(Set.of("near", "close"), LocationPreferences.getCurrentLocationsState(app).getActiveGeofenceIds());
        // The service stops itself when the cycle ends; the test never stops it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(300000, pendingJob().getMinLatencyMillis());
    }

    private static double north(int metres) {
        // For example, north(150) = 52.52 + 150/111195 ≈ 52.521349; longitude is not touched.
        return LATITUDE + metres * DEGREES_PER_METRE;
    }

    private static Location at(String provider, int metresNorth) {
        Location location = new Location(provider);
        location.setLatitude(north(metresNorth));
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10);
        // Every fix has 10 m accuracy and the current time, so providers differ only in name.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void start(String baseUrl, String... providers) {
        // Permissions are granted on every call, so a test that denies them must do so after this
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each provider is set explicitly, so a provider that is not listed is disabled rather
        // than left as it was.
        locationManager.setProviderEnabled("gps", Arrays.asList(providers).contains("gps"));
        locationManager.setProviderEnabled("network", Arrays.asList(providers).contains("network"));
        MceSdkConfiguration configuration = new MceSdkConfiguration("appKey", "senderId");
        configuration.setBaseUrl(baseUrl);
        // init schedules the first LocationRetrieveJob, which pendingJob and runJob expect.
        MceApplication.init(app, configuration);
    }

    private JobInfo pendingJob() {
        // Fails unless exactly one job is pending and its JOB_CLASS extra names
        // LocationRetrieveJob, so every check also shows no stray job was added.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(LocationRetrieveJob.class.getName(), jobs.get(0).getExtras().getString("com.ibm.mce.sdk.JOB_CLASS"));
        return jobs.get(0);
    }

    /**
     * Starts the pending job as the platform would.
     */
    private void runJob() {
        JobInfo job = pendingJob();
        // Cancelled first, as a one-shot job is no longer pending once it runs, so any job pending
        // afterwards is one the cycle scheduled.
        scheduler.cancel(job.getId());
        jobService = Robolectric.setupService(MceJobService.class);
        // The parameters carry only the job id and extras. onStartJob must answer true, meaning
        // the work goes on after it returns and ends with the job being finished.
        assertTrue(jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
    }

    private void fix(String provider, int metresNorth) {
        // Delivers the fix to the registered listeners, then drains the main looper so anything
        // the SDK posted runs before the test checks.
        locationManager.simulateLocation(at(provider, metresNorth));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the reference area sync threads to end, then runs what they posted.
     */
    private void awaitSync() throws InterruptedException {
        // Unnamed threads get Thread-N names. One is joined for up to 10 s if a frame belongs to a
        // nested class of LocationRetrieveService, or if no frames were captured, since its owner
        // then cannot be told.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().matches("Thread-\\d+") && (thread.getValue().length == 0 || Arrays.stream(thread.getValue())
                    .anyMatch(frame -> frame.getClassName().startsWith(LocationRetrieveService.class.getName() + "$")))) {
                thread.getKey().join(10000);
            }
        }
        // Whatever the joined threads posted to the main looper runs only now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
