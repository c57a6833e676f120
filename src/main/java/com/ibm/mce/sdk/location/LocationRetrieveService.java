/*
 * Runs one location scan and schedules the next one. startLocationUpdates checks a shared
 * next-activation time and then, depending on the platform level, either schedules a one-time
 * LocationRetrieveJob or starts this service. The service path hands the work to a static
 * LocationUpdateReceiver, which asks each enabled provider in the preference list that the granted
 * permissions allow for a single update. It ranks incoming fixes by their position in that list.
 * The chosen fix, or null, then goes through updateLocation, which refreshes the reference area,
 * checks geofences, broadcasts the location, schedules the next scan and discards the receiver.
 */
package com.ibm.mce.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.job.MceJobManager;
import com.ibm.mce.sdk.job.MceJobRegistry;
import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.AlarmScheduler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Location data retrieval service. Registers for location updates and upon a
 * location update has arrived updates location manager and stop itself
 * (unregister for updates).
 */
public class LocationRetrieveService extends Service {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n"
            + "\u00A9 Copyright IBM Corp. 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    /**
     * Monitor used by startLocationUpdates so that the throttle check and the start of a scan
     * happen as one step.
     */
    private static final String LOCK_NAME_STATIC = "com.ibm.mce.sdk.location.LocationRetrieveService";
    private static final String TAG = "@Location.@RetrieveService";
    /**
     * Receiver for the scan in progress, created lazily by getLocationUpdateReceiver.
     * updateLocation sets it back to null, so the next scan builds a fresh one that re-reads the
     * provider preferences.
     */
    private static LocationUpdateReceiver locationUpdateReceiver;
    /**
     * Wall-clock time in milliseconds before which startLocationUpdates refuses to start a scan.
     * The value -1 means no scan has finished yet. updateLocation sets it to now plus the location
     * responsiveness.
     */
    private static long nextActivationTime = -1L;

    /**
     * Returns the shared receiver, creating it from the application context and the system
     * location service on first use or after a finished scan has cleared it. This method takes no
     * lock, so callers on different threads could each create their own receiver.
     */
    static LocationUpdateReceiver getLocationUpdateReceiver(Context context) {
        if (locationUpdateReceiver == null) {
            android.location.LocationManager locationManager = (android.location.LocationManager) context
                    .getApplicationContext().getSystemService(
                            Context.LOCATION_SERVICE);
            locationUpdateReceiver = new LocationUpdateReceiver(
                    locationManager, context.getApplicationContext());
        }
        return locationUpdateReceiver;
    }

    /**
     * Start location updates and then stops.
     * This call is synchronized!
     */
    public static void startLocationUpdates(Context context) {

        // The enabled check comes before the lock, so a disabled SDK never touches the throttle
        // time.
        if (!LocationPreferences.isEnableLocations(context)) {
            Logger.d(TAG, "Locations are disabled");
            return;
        }

        synchronized (LOCK_NAME_STATIC) {
            Logger.v(TAG, "Location updates service start request");
            long curTime = System.currentTimeMillis();
            // A request made before the next activation time is dropped. For example, if the last
            // scan ended at 10:00 with a 5-minute responsiveness, a request at 10:03 returns here
            // and one at 10:05 goes ahead.
            if (nextActivationTime >= 0L && curTime < nextActivationTime) {
                Logger.v(TAG, "Location service start request denied: " + Iso8601.toPrintableString(new Date(curTime))
                        + " " + Iso8601.toPrintableString(new Date(nextActivationTime)));
                return;
            } else {
                Logger.v(TAG, "Location service start request approved: " + Iso8601.toPrintableString(new Date(curTime))
                        + " " + Iso8601.toPrintableString(new Date(nextActivationTime)));
            }
            // From Lollipop on, the scan runs as a job. If scheduling fails, the registry entry
            // for the job class is cleared and scheduling is tried once more; the result of that
            // second attempt is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean scheduled = MceJobManager.scheduleOneTimeJob(context, new LocationRetrieveJob(), null);
                if (!scheduled) {
                    MceJobRegistry.getInstance(context).clearEntry(context, LocationRetrieveJob.class.getName());
                    MceJobManager.scheduleOneTimeJob(context, new LocationRetrieveJob(), null);
                }
            } else {
                // Before Lollipop, the service is started directly, and onStartCommand begins
                // location tracking. Any exception thrown by startService is swallowed, so the
                // request is simply lost.
                Intent service = new Intent();
                service.setClass(context, LocationRetrieveService.class);
                try {
                    context.startService(service);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Remembers the best fix seen so far during a scan. A lower preference index counts as better.
     */
    static class ProviderResultTracker {
        private Location lastProviderLocation;
        private int lastProviderIndex;

        /**
         * Passing null with Integer.MAX_VALUE creates an empty tracker that accepts any later fix
         * from a known provider.
         */
        public ProviderResultTracker(Location lastProviderLocation, int lastProviderIndex) {
            this.lastProviderLocation = lastProviderLocation;
            this.lastProviderIndex = lastProviderIndex;
        }

        public Location getLastProviderLocation() {
            return this.lastProviderLocation;
        }

        /**
         * Null fixes are ignored. A fix replaces the stored one only when its index is strictly
         * lower. For example, a stored index-2 fix is replaced by an index-1 fix but not by
         * another index-2 fix, so on a tie the first fix is kept.
         */
        public void update(final Location location, final int providerIndex) {
            if (location == null) {
                return;
            }
            if (providerIndex < this.lastProviderIndex) {
                this.lastProviderLocation = location;
                this.lastProviderIndex = providerIndex;
            }
        }
    }

    /**
     * Receives single-update callbacks from the platform location manager for one scan.
     * enabledProviders runs parallel to providerPreferences, so slot i holds whether preference i
     * was enabled at registration. The array also serves as the lock around tracker, registration
     * and reporting state.
     */
    static class LocationUpdateReceiver implements LocationListener {
        private Context context;
        private android.location.LocationManager locationManager;
        private JSONArray providerPreferences;
        private boolean[] enabledProviders;
        private ProviderResultTracker providerResultTracker;
        private Handler handler;
        private MceJobService mceJobService;
        private JobParameters jobParameters;
        private String jobId;
        private LocationRetrieveJob job;
        private LocationRetrieveService locationRetrieveService;

        public LocationUpdateReceiver(android.location.LocationManager locationManager, Context context) {
            this.locationManager = locationManager;
            this.context = context;
            providerPreferences = LocationPreferences.getProviderPreferences(context);
            enabledProviders = new boolean[providerPreferences.length()];
            providerResultTracker = null;
            // A Handler built with no arguments is tied to the Looper of the constructing thread.
            // The one-minute delayed flushes posted in onLocationChanged run on that thread.
            handler = new Handler();
        }

        /**
         * Set only on the service path. updateLocation uses it to stop the service once the scan
         * has been reported.
         */
        public void setLocationRetrieveService(LocationRetrieveService locationRetrieveService) {
            this.locationRetrieveService = locationRetrieveService;
        }

        /**
         * Stores the job context so that stopJob can report the job as finished.
         */
        public void setMceJobService(MceJobService mceJobService, final JobParameters jobParameters, final String jobId, final LocationRetrieveJob job) {
            this.mceJobService = mceJobService;
            this.jobParameters = jobParameters;
            this.jobId = jobId;
            this.job = job;
        }

        /**
         * Registers for updates. If no provider could be registered, null is reported right away
         * so that the next scan is still scheduled.
         */
        public synchronized void startLocationTracking() {
            // Start listening for location change
            boolean providersIncluded = registerForLocationUpdates();

            // If there are no location providers has found then the result is
            // null
            if (!providersIncluded) {
                updateLocation(null);
            }
        }

        /**
         * Records a fresh LocationsState, then stores a reference area centered on a fuzzed copy
         * of the fix with the configured radius. The fuzz distance is 5% of the radius, truncated
         * to int; for example, a 2000 m radius gives 100. The last-synched date is the epoch,
         * which marks the area as never synchronized.
         */
        private LocationPreferences.ReferenceArea newReferenceArea(Context context, final Location location) {
            LocationPreferences.LocationsState currentState = new LocationPreferences.LocationsState(context);
            LocationPreferences.setCurrentLocationsState(context, currentState);

            // Replacement area is initialized with the use location and default
            // area radius. It will be then updated by the server
            int refAreaRadius = LocationPreferences.getRefAreaRadius(context);
            Location fuzzedLocation = LocationUtil.fuzzLocation(location, (int) (0.05 * refAreaRadius));
            LocationPreferences.ReferenceArea newReferenceArea = new LocationPreferences.ReferenceArea(
                    fuzzedLocation, location, refAreaRadius, new Date(0L));
            LocationPreferences.setCurrentRefArea(context, newReferenceArea);
            return newReferenceArea;
        }

        /**
         * The first callback decides when the scan is reported; later callbacks only refine the
         * tracker. A fix from a provider missing from the preference list is ignored. A fix is
         * reported at once only when no higher-preference provider is enabled. Otherwise the
         * tracker is created and a flush runs one minute later. For example, with preferences gps
         * then network and both enabled, a network fix at index 1 waits, and a gps fix arriving
         * within the minute replaces it.
         */
        @Override
        public synchronized void onLocationChanged(Location location) {
            synchronized (enabledProviders) {
                Logger.v(TAG, this + " on location changed: "
                        + (location != null ? location : "null)"));

                // A null location reaches here from onProviderDisabled when no providers are left.
                if (location == null) {
                    Logger.v(TAG, "Null location found");
                    // A fix already held keeps waiting for the flush that is pending for it, so
                    // it is reported once.
                    if (providerResultTracker != null) {
                        return;
                    }
                    // The empty tracker means the delayed flush reports null, unless a fix from a
                    // known provider arrives within the minute.
                    providerResultTracker = new ProviderResultTracker(null, Integer.MAX_VALUE);
                    Logger.v(TAG, "Waiting 1 minutes to send location " + location);
                    handler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            flushProviderLocationTracker();
                        }

                    }, 60 * 1000);
                } else {
                    String providerName = location.getProvider();
                    int index = getProviderPrefIndex(providerName);
                    Logger.v(TAG, "Pref index for " + location + " is " + index);
                    boolean better = false;
                    if (index != -1) {

                        // Once a tracker exists, a report has already been made or a flush is
                        // pending, so the fix only competes for the best slot.
                        if (providerResultTracker != null) {
                            providerResultTracker.update(location, index);
                        } else {
                            better = true;
                            if (index > 0) {
                                // Scans only the providers ranked above this one. Any slot that
                                // was enabled at registration, including gps enabled without fine
                                // permission, makes this fix not the best.
                                for (int i = index - 1; i >= 0; i--) {
                                    if (enabledProviders[i]) {
                                        better = false;
                                        break;
                                    }
                                }
                            }

                            Logger.v(TAG, location + " is "
                                    + (better ? "" : "not ") + "best result");

                            providerResultTracker = new ProviderResultTracker(location, index);

                            if (better) {
                                updateLocation(location);
                            } else {
                                Logger.v(TAG, "Waiting 1 minutes to send location " + location);
                                handler.postDelayed(new Runnable() {


                                    @Override
                                    public void run() {
                                        flushProviderLocationTracker();
                                    }

                                }, 60 * 1000);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reports whatever the tracker holds when the delay ends, which may be null. It also runs
         * if a fix was already reported immediately, in which case no flush was posted by that
         * path.
         */
        private void flushProviderLocationTracker() {
            if (providerResultTracker != null) {
                Location loc = providerResultTracker.getLastProviderLocation();
                Logger.v(TAG, "Flushing provider location tracker with " + loc);
                updateLocation(loc);
            } else {
                Logger.v(TAG, "Flushing provider location tracker not found");
                updateLocation(null);
            }
        }

        /**
         * Linear search of the preference list. Entries that cannot be read as strings are
         * skipped, and -1 means the provider is not listed.
         */
        private int getProviderPrefIndex(String providerName) {
            for (int i = 0; i < providerPreferences.length(); ++i) {
                try {
                    if (providerPreferences.getString(i).equals(providerName)) {
                        return i;
                    }
                } catch (JSONException ex) {
                    // Nothing
                }
            }
            return -1;
        }

        /**
         * Decides geofence events from one fix, without the platform geofencing API. It holds the
         * geofence operations lock for the whole pass so that state changes do not interleave with
         * other geofence work. Inactive geofences are skipped. A null fix or a missing state
         * manager does nothing.
         */
        private static void detectGeofences(Context context, Location location) {
            synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
                Logger.d(TAG, "Programatically detecting geofences...");
                GeofenceStateManager manager = GeofenceStateManager.getInstance(context);
                if (manager == null || location == null) {
                    return;
                }

                for (GeofenceState state : manager.geofenceStates) {
                    Logger.d(TAG, "Processing geofence state: " + state.getId() + ", " + state.isActive());
                    if (!state.isActive()) {
                        continue;
                    }

                    // The geofence center is built as a Location only so that distanceTo can
                    // measure the distance in meters.
                    Location geofenceLocation = new Location("");
                    geofenceLocation.setLongitude(state.getLongitude());
                    geofenceLocation.setLatitude(state.getLatitude());
                    float distance = Math.abs(geofenceLocation.distanceTo(location));
                    // The boundary counts as inside: a fix exactly one radius away is within the
                    // geofence.
                    boolean withinRadius = distance <= state.getRadius();

                    Logger.d(TAG,
                            "Checking active geofence state: " + state.getId() + ", " +
                                    state.isEntered() +
                                    ", " + state.isDwelled() +
                                    ", " + geofenceLocation +
                                    ", " + state.getRadius() +
                                    ", " + distance +
                                    ", " + withinRadius);

                    // Each event fires once per visit: enter while not entered, then dwell while
                    // entered but not dwelled, and exit when an entered geofence is left.
                    if (withinRadius) {
                        // Inside geofence region
                        if (!state.isEntered()) {
                            // If entry event hasn't been already generated for this geofence
                            sendGeofenceEnterEvent(context, manager, state);
                        } else if (!state.isDwelled()) {
                            // If dwell event hasn't been already generated for this geofence
                            long currentTime = System.currentTimeMillis();
                            long enterTime = state.getEnterTime();
                            if (enterTime != -1) {
                                // Enter time is known - check for dwell
                                long timeSpent = currentTime - enterTime;
                                // Dwell time is in seconds
                                Logger.d(TAG,
                                        "Checking dwell: " + currentTime + ", " +
                                                enterTime + ", " + timeSpent + ", " + state.getDwellTime());
                                // Dwell time is stored in seconds and converted to milliseconds.
                                // For example, a dwell time of 300 needs 300000 ms since entry, so
                                // a fix 6 minutes after entering sends the dwell event.
                                if (timeSpent >= (state.getDwellTime() * 1000)) {
                                    sendGeofenceDwellEvent(context, manager, state);
                                }
                            } else {
                                // No enter time recorded - mark the geofence as entered
                                manager.setGeofenceEntered(state.getId(), true);
                            }
                        }
                    } else if (state.isEntered()) {
                        // If outside geofence but still entered then send exit
                        sendGeofenceExitEvent(context, manager, state);
                    }
                }
            }
        }

        /**
         * The state is marked as entered before the event is sent, so that a later fix inside the
         * same geofence goes on to the dwell check instead of entering again.
         */
        private static void sendGeofenceEnterEvent(Context context, GeofenceStateManager manager,
                                                   GeofenceState state) {
            String locationId = getLocationId(state);
            Logger.d(TAG, "Sending enter event for " + locationId);
            manager.setGeofenceEntered(state.getId(), true);
            LocationEventsIntentService.sendLocationEvent(context, getLocationType(state),
                    locationId,
                    "enter");
        }

        /**
         * Clearing the entered flag lets the next visit send a new enter event.
         */
        private static void sendGeofenceExitEvent(Context context, GeofenceStateManager manager,
                                                  GeofenceState state) {
            String locationId = getLocationId(state);
            Logger.d(TAG, "Sending exit event for " + locationId);
            manager.setGeofenceEntered(state.getId(), false);
            LocationEventsIntentService.sendLocationEvent(context, getLocationType(state),
                    locationId,
                    "exit");
        }

        /**
         * Marking the geofence as dwelled stops later fixes from sending another dwell event
         * during the same visit.
         */
        private static void sendGeofenceDwellEvent(Context context, GeofenceStateManager manager,
                                                   GeofenceState state) {
            String locationId = getLocationId(state);
            Logger.d(TAG, "Sending dwell event for " + locationId);
            manager.setGeofenceDwelled(state.getId());
            LocationEventsIntentService.sendLocationEvent(context, getLocationType(state),
                    locationId,
                    "dwell");
        }

        /**
         * "custom" for a custom location's geofence, as GeofenceBroadcastReceiver reports it.
         */
        private static String getLocationType(GeofenceState state) {
            return state.getId().startsWith("custom_") ? "custom" : "geofence";
        }

        /**
         * Strips the custom prefix, so an id of "custom_store12" is reported as "store12". Any
         * other id is returned unchanged.
         */
        private static String getLocationId(GeofenceState state) {
            String geofenceID = state.getId();
            if (geofenceID.startsWith("custom_")) {
                return geofenceID.substring("custom_".length());
            }
            return geofenceID;
        }

        /**
         * Ends the scan and schedules the next one. It always removes this listener from the
         * location manager and moves the next activation time forward, even when the fix is null.
         * When a fix is present, it also keeps the reference area, the server synchronization and
         * the nearby-location search up to date. At the end it clears the static receiver and
         * stops the service, if one is attached.
         */
        private void updateLocation(final Location location) {
            // Remove all updates for this service
            synchronized (enabledProviders) {
                locationManager.removeUpdates(this);

                Logger.v(TAG, "Updating location " + location);
                long scanDuration = LocationPreferences
                        .getLocationResponsiveness(context);
                long currentTime = System.currentTimeMillis();
                nextActivationTime = currentTime + scanDuration;
                Logger.d(TAG, "Next activation time was set to " +
                        Iso8601.toPrintableString(new Date(nextActivationTime)) +
                        " at " + Iso8601.toPrintableString(new Date(currentTime)));

                Bundle itemStates = new Bundle();
                if (location != null) {
                    // Normalize geofence states
                    GeofenceStateManager.getInstance(context).normalize(location);

                    LocationPreferences.ReferenceArea area = LocationPreferences
                            .getCurrentRefArea(context);
                    // A new reference area is needed when none is stored, it has no center, or the
                    // fix lies outside its radius. For example, with a 2000 m radius, a fix 2500 m
                    // from the center triggers a new area.
                    if (area == null || area.getLocation() == null
                            || (area.getLocation().distanceTo(location) > area
                            .getRadius())) {
                        Logger.v(TAG, "Reference area requires an update");
                        final LocationPreferences.ReferenceArea newReferenceArea = newReferenceArea(context,
                                location);
                        // The geofence database is cleared and the new area synchronized on a
                        // separate thread, so the network work does not block this lock or the
                        // handler thread. Failures are only logged.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Logger.v(TAG,
                                            "Creating new reference area: "
                                                    + newReferenceArea.getLocation() + ",  "
                                                    + newReferenceArea.getRadius() + ", "
                                                    + Iso8601.toString(newReferenceArea.getLastSynched()));
                                    LocationsDatabaseHelper.getGeofencesDatabaseHelper(context)
                                            .clear();
                                    LocationManager.syncCurrentReferenceArea(
                                            context, newReferenceArea, location);
                                } catch (Exception ex) {
                                    Logger.e(TAG, "Failed to sync reference area", ex);
                                }
                            }
                        }).start();
                    } else {

                        // Inside the current area, the area is resynchronized in the background
                        // only when the last sync is older than the sync interval. The new-area
                        // branch above skips this step and the nearby search below.
                        if ((System.currentTimeMillis() - area.getLastSynched()
                                .getTime()) > LocationPreferences
                                .getSyncInterval(context)) {

                            // If we haven't synched the area recently
                            // then sync data
                            final LocationPreferences.ReferenceArea refArea = area;
                            new Thread(new Runnable() {


                                @Override
                                public void run() {
                                    try {
                                        Logger.v(
                                                TAG,
                                                "Synchronizing current reference area: "
                                                        + refArea.getLocation() + ",  "
                                                        + refArea.getRadius() + ", "
                                                        + Iso8601.toString(refArea
                                                        .getLastSynched()));
                                        LocationManager.syncCurrentReferenceArea(
                                                context, refArea, location);
                                    } catch (Exception ex) {
                                        Logger.e(TAG, "Failed to synchronize ref area", ex);
                                    }
                                }
                            }).start();
                        }

                        LocationPreferences.LocationsState oldState = LocationPreferences
                                .getCurrentLocationsState(context);
                        // A new search for nearby locations is needed when there is no stored
                        // search state, it has no search location, or the fix has moved beyond the
                        // last search radius.
                        if (oldState == null
                                || (oldState.getLastSearchLocation() == null)
                                || Math.abs(location.distanceTo(oldState
                                .getLastSearchLocation())) > oldState
                                .getLastSearchRadius()) {
                            // Locations state is null or not valid for current
                            // use location
                            Logger.v(TAG, "Searching for geofences...");
                            LocationManager.registerNearbyLocations(context,
                                    location);
                        }
                    }
                }

                // Locations can be disabled while a scan is running. In that case no geofence
                // check, broadcast or next scan takes place.
                if (LocationPreferences.isEnableLocations(context)) {
                    try {
                        // A JSONException skips only the broadcast. The next scan is still
                        // scheduled below.
                        detectGeofences(context, location);
                        itemStates.putString("com.ibm.mce.sdk.LOCATION",
                                LocationUtil.locationToJSON(location).toString());

                        DeliveryChannel
                                .broadcastFeedback(
                                        context,
                                        Constants.Feedback.BroadcastAction.LOCATION_UPDATE_EVENT,
                                        itemStates, null);
                    } catch (JSONException ex) {
                        // Ignore
                    }

                    // Setup alarm for the next scan
                    final long validateTimeSinceBoot = SystemClock.elapsedRealtime()
                            + scanDuration;
                    Logger.d(TAG, "Next location update is scheduled at " +
                            Iso8601.toPrintableString(new Date(System.currentTimeMillis())) +
                            " to run after " + scanDuration);
                    // From Lollipop on, the current job is reported as finished before the
                    // follow-up job is scheduled scanDuration milliseconds later. Before Lollipop,
                    // a wakeup alarm on elapsed realtime fires LocationUpdateCaller instead. Using
                    // the fixed request code 999 with FLAG_UPDATE_CURRENT means each scheduling
                    // replaces the same pending broadcast rather than adding another one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        stopJob();
                        MceJobManager.scheduleOneTimeJobForLater(context, new LocationRetrieveJob(), null, scanDuration);
                    } else {
                        new AlarmScheduler(context).schedule(new LocationSyncAlarmListener(), false, true);
                        AlarmManager mgr = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(context,
                                LocationUpdateCaller.class);
                        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                validateTimeSinceBoot, PendingIntent.getBroadcast(
                                        context, 999, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                } else {
                    Logger.d(TAG, "Locations are disabled. Not scheduling next scan");
                    stopJob();
                }

                // Clearing the static reference makes the next scan build a new receiver, and this
                // one stops being reachable through getLocationUpdateReceiver.
                locationUpdateReceiver = null;
                if (locationRetrieveService != null) {
                    locationRetrieveService.stopSelf();
                }
            }
        }

        /**
         * Has no effect on the service path, where no job service was set.
         */
        private void stopJob() {
            if (mceJobService != null) {
                mceJobService.reportJobFinished(jobParameters, null, job, jobId, true, -1, true);
            }
        }

        /**
         * Acts only on a listed provider that was enabled at registration. When the last enabled
         * provider goes away, a null fix is delivered so that the scan still ends through the
         * delayed flush. The lock on enabledProviders is reentrant, so the nested call into
         * onLocationChanged does not deadlock.
         */
        @Override
        public void onProviderDisabled(String providerName) {
            synchronized (enabledProviders) {
                int providerIntIndex = getProviderPrefIndex(providerName);
                if (providerIntIndex >= 0 && enabledProviders[providerIntIndex]) {
                    Logger.v(TAG, this
                            + " registerForLocationUpdates "
                            + providerName + " is disabled");
                    enabledProviders[providerIntIndex] = false;
                    boolean isOtherEnabled = false;
                    for (boolean flag : enabledProviders) {
                        if (flag) {
                            isOtherEnabled = true;
                            break;
                        }
                    }
                    if (!isOtherEnabled) {
                        // There are no location providers has left, return
                        onLocationChanged((Location) null);
                    }
                }
            }
        }

        @Override
        public void onProviderEnabled(String providerName) {
        }

        @Override
        public void onStatusChanged(String providerName, int status, Bundle extras) {
        }

        /**
         * Requests one update from each enabled provider in preference order. gps needs fine
         * location permission, network needs either fine or coarse, and any other provider is
         * requested without a permission check. An enabled provider is recorded in
         * enabledProviders even when it is skipped for lack of permission. Passing a null Looper
         * delivers callbacks on the calling thread. Availability feedback is sent with the reason
         * "not_enabled" when nothing was registered.
         */
        @SuppressWarnings("deprecation")
        private synchronized boolean registerForLocationUpdates() {
            synchronized (enabledProviders) {
                Logger.v(TAG, this + " registerForLocationUpdates ");

                // Determine location permissions
                final boolean hasCoarse = checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
                final boolean hasGPS = checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
                final boolean hasNetwork = hasGPS || hasCoarse;

                boolean providersIncluded = false;

                for (int i = 0; i < providerPreferences.length(); i++) {
                    try {
                        String providerName = providerPreferences
                                .getString(i);

                        boolean enabled = locationManager
                                .isProviderEnabled(providerName);
                        enabledProviders[i] = enabled;
                        if (enabled) {
                            Logger.v(TAG, this
                                    + " registerForLocationUpdate "
                                    + providerName + " is enabled"
                                    + " - registering to " + providerName);

                            if (providerName.equals("gps")) {

                                if (hasGPS) {
                                    providersIncluded = true;
                                    locationManager.requestSingleUpdate(providerName, this, null);
                                } else {
                                    Logger.v(TAG, this
                                            + " registerForLocationUpdate "
                                            + providerName
                                            + " is not registered - no permission");
                                }


                            } else if (!providerName.equals("network")) {
                                providersIncluded = true;
                                locationManager.requestSingleUpdate(providerName, this, null);
                            } else { // Network provider
                                if (hasNetwork) {
                                    providersIncluded = true;
                                    locationManager.requestSingleUpdate(providerName, this, null);

                                } else {
                                    Logger.v(TAG, this
                                            + " registerForLocationUpdate "
                                            + providerName
                                            + " is not registered - no permission");
                                }

                            }
                        } else {
                            Logger.v(TAG, this
                                    + " registerForLocationUpdate "
                                    + providerName + " is not enabled");
                        }
                    } catch (JSONException ex) {
                        // Ignore
                    }
                }

                // Send location feedback about location availability
                LocationAvailabilityTracker.INSTANCE.updateAvailability(context, providersIncluded,
                        !providersIncluded ? "not_enabled" : null);

                return providersIncluded;
            }
        }

    }

    /**
     * Covers both the app's own permission and that of any IPC caller, as
     * checkCallingOrSelfPermission does.
     */
    static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "Location update service destroyed");
    }

    /**
     * Attaches this service to the shared receiver so that updateLocation can stop it, then starts
     * tracking. Returning START_STICKY asks the system to recreate the service if it is killed
     * while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final LocationUpdateReceiver receiver = getLocationUpdateReceiver(getApplicationContext());
        receiver.setLocationRetrieveService(this);
        Logger.v(TAG,
                "Location retrieval service started - starting location updates");
        receiver.startLocationTracking();
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
