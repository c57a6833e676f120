/*
 * Tests how the location code turns geofence transitions into stored state, queued events and
 * handler callbacks. setUp resets the location state, stores three geofences and one custom
 * location tied to a place, and registers a proxy EventBroadcastHandler that records each
 * onLocationEvent call. receive feeds a Play services transition intent to
 * GeofenceBroadcastReceiver and drains the main looper so the handler runs before the assertions.
 * GeofenceStateManager holds the shared state: tests activate, enter or deactivate geofences
 * through it, and reloaded drops its singleton so the next instance must read back what was
 * persisted.
 */
package com.ibm.mce.sdk.location;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.location.cognitive.Place;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsTest {

    private Application app;
    private GeofenceStateManager states;
    /** The app handler's onLocationEvent calls as "event type id radius". */
    private final List<String> reported = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = LocationTestSupport.reset();
        // g2 has radius 150 and the other two 100, so the radius in each report shows which
        // geofence it came from.
        LocationsDatabaseHelper.getGeofencesDatabaseHelper(app).addGeofences(asList(new MceGeofence("g1", 40f, -74f, 100, 60),
                new MceGeofence("g2", 40.01f, -74f, 150, 60), new MceGeofence("g3", 40.02f, -74f, 100, 60)));
        CognitiveLocationDatabaseHelper cognitive = CognitiveLocationDatabaseHelper.getInstance(app);
        cognitive.getPlaceAccess().addPlace(new Place("p1", 41f, -73f));
        // c1 belongs to place p1 at 41, -73 and has radius 200; its geofence id is custom_c1.
        cognitive.getCustomLocationAccess().addCustomLocation(new CustomLocation("c1", "p1", 200, 30));
        states = GeofenceStateManager.getInstance(app);
        // A dynamic proxy, so only onLocationEvent needs code; every other handler call is
        // ignored.
        EventBroadcastHandler handler = (EventBroadcastHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventBroadcastHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLocationEvent")) {
                        // args[1] is the location; a custom location and a geofence keep their
                        // radius in different types, so each needs its own cast.
                        int radius = args[1] instanceof CustomLocation ? ((CustomLocation) args[1]).getRadius() : ((MceGeofence) args[1]).getRadius();
                        // Records event type, location type, id and radius, for example "enter
                        // geofence g1 100".
                        reported.add(args[3] + " " + args[2] + " " + ((LocationApi) args[1]).getId() + " " + radius);
                    }
                    return null;
                });
        LocationTestSupport.registerHandler(app, handler);
    }

    /** A transition intent as Play services sends it. */
    private static Intent transition(int transition, String... ids) {
        // Each id gets a real Geofence serialized with SafeParcelableSerializer, the form the
        // geofence list extra carries; the region is the same for every id, so only the request id
        // tells them apart.
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(40, -74, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1000).setTransitionTypes(7).build();
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        }
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private void receive(Intent intent) {
        new GeofenceBroadcastReceiver().onReceive(app, intent);
        // Runs what the receiver posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GeofenceStateManager reloaded() throws Exception {
        // Dropping the singleton makes getInstance build a new manager, which has only what was
        // persisted.
        LocationTestSupport.clearStatic(GeofenceStateManager.class, "instance");
        return GeofenceStateManager.getInstance(app);
    }

    @Test
    public void enterIsQueuedAndReportedOnce() throws Exception {
        states.setGeofenceActive("g1", true, true);
        states.setGeofenceActive("g2", true, true);
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1", "g2"));
        // A second, identical enter changes nothing: each geofence is queued and reported once.
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1", "g2"));

        assertEquals(asList("geofence g1 enter", "geofence g2 enter"), LocationTestSupport.queuedEvents(app));
        assertEquals(asList("enter geofence g1 100", "enter geofence g2 150"), reported);
        for (String id : asList("g1", "g2")) {
            assertTrue(states.getGeofenceState(id).isEntered());
            assertTrue(states.getGeofenceState(id).getEnterTime() > 0);
        }
    }

    @Test
    public void dwellAndExitAreReportedOnceAndExitClearsTheStay() throws Exception {
        states.setGeofenceActive("g1", true, true);
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1"));
        receive(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "g1"));
        // A repeated dwell is ignored, and so is the repeated exit below.
        receive(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "g1"));
        assertTrue(states.getGeofenceState("g1").isDwelled());
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "g1"));
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "g1"));

        assertEquals(asList("geofence g1 enter", "geofence g1 dwell", "geofence g1 exit"), LocationTestSupport.queuedEvents(app));
        assertEquals(asList("enter geofence g1 100", "dwell geofence g1 100", "exit geofence g1 100"), reported);
        // Read from a fresh manager, so the cleared stay is what was persisted; an enter time of
        // -1 marks that there is no stay.
        GeofenceState state = reloaded().getGeofenceState("g1");
        assertFalse(state.isEntered());
        assertFalse(state.isDwelled());
        assertEquals(-1, state.getEnterTime());
    }

    @Test
    public void customGeofenceIsBuiltFromItsPlaceAndReportedAsCustom() throws Exception {
        // The custom_ prefix makes the manager build the state from custom location c1 and its
        // place p1, giving latitude 41 and radius 200.
        states.setGeofenceActive("custom_c1", true, false);
        GeofenceState state = states.getGeofenceState("custom_c1");
        assertEquals(41f, state.getLatitude(), 0);
        assertEquals(200, state.getRadius());

        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "custom_c1"));
        // Deactivating while inside queues an exit, but the handler is not called for it: reported
        // holds only the enter.
        states.setGeofenceActive("custom_c1", false, false);

        assertEquals(asList("custom c1 enter", "custom c1 exit"), LocationTestSupport.queuedEvents(app));
        // The handler gets the custom location with location type geofence, though the queued
        // event names it custom.
        assertEquals(asList("enter geofence c1 200"), reported);
    }

    @Test
    public void errorIsLoggedAndNothingReported() throws Exception {
        // An intent with only an error code: nothing is queued or reported, and only a log line is
        // written.
        receive(new Intent().putExtra("gms_error_code", 1000));

        assertEquals(Collections.emptyList(), LocationTestSupport.queuedEvents(app));
        assertEquals(Collections.emptyList(), reported);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Geofence not available")));
    }

    @Test
    public void geofenceWithoutStoredLocationIsStillBroadcastWithItsId() throws Exception {
        // x9 was never stored, yet the event still carries its id; the geofence passed to the
        // handler has radius -1.
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "x9"));

        assertEquals(asList("geofence x9 enter"), LocationTestSupport.queuedEvents(app));
        assertEquals(asList("enter geofence x9 -1"), reported);
    }

    @Test
    public void statesArePersistedAndDeactivatingWhileInsideQueuesExit() throws Exception {
        states.setGeofenceActive("g1", true, true);
        states.setGeofenceActive("g2", true, true);
        states.setGeofenceEntered("g1", true);
        // deactivateAll and setAllNotOnDevice clear flags but keep entered, as the reload below
        // shows.
        states.deactivateAll();
        states.setAllNotOnDevice();

        GeofenceStateManager reloaded = reloaded();
        GeofenceState g1 = reloaded.getGeofenceState("g1");
        assertTrue(g1.isEntered());
        assertFalse(g1.isActive());
        assertFalse(g1.isSetOnDevice());
        // Deactivating g1 while it is entered queues its exit; g2 was never entered and leaves no
        // event.
        reloaded.setGeofenceActive("g1", false, false);
        reloaded.setGeofenceActive("g2", false, false);

        // The state of a geofence that is no longer active is removed, so the reload finds none.
        assertNull(reloaded().getGeofenceState("g1"));
        assertEquals(asList("geofence g1 exit"), LocationTestSupport.queuedEvents(app));
    }

    @Test
    public void normalizeExitsDropsAndReactivates() throws Exception {
        for (String id : asList("g1", "g2", "g3")) {
            states.setGeofenceActive(id, true, true);
        }
        states.setGeofenceEntered("g1", true);
        states.setGeofenceEntered("g2", true);
        states.deactivateAll();
        // The saved locations state lists g1 and g3 but not g2.
        LocationPreferences.setCurrentLocationsState(app, new LocationPreferences.LocationsState(new HashSet<String>(asList("g1", "g3")), null, 2000));
        // The point 10, 10 is far from all three geofences near 40, -74, so normalize treats every
        // entered one as left.
        Location far = new Location("test");
        far.setLatitude(10);
        far.setLongitude(10);

        states.normalize(far);

        // g1 and g2 were entered, so both exit; g3 was never entered and queues nothing.
        assertEquals(asList("geofence g1 exit", "geofence g2 exit"), LocationTestSupport.queuedEvents(app));
        GeofenceStateManager reloaded = reloaded();
        // g1 and g3 are listed in the saved state and are active again, with g1 no longer entered;
        // g2 is not listed and is dropped.
        assertTrue(reloaded.getGeofenceState("g1").isActive());
        assertFalse(reloaded.getGeofenceState("g1").isEntered());
        assertNull(reloaded.getGeofenceState("g2"));
        assertTrue(reloaded.getGeofenceState("g3").isActive());
    }
}
