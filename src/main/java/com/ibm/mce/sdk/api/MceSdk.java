package com.ibm.mce.sdk.api;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.alarm.AlarmHelper;
import com.ibm.mce.sdk.api.attribute.AttributesClient;
import com.ibm.mce.sdk.api.attribute.QueuedAttributesClient;
import com.ibm.mce.sdk.api.event.EventsClient;
import com.ibm.mce.sdk.api.event.QueueEventsClient;
import com.ibm.mce.sdk.api.notification.DataMceNotificationAction;
import com.ibm.mce.sdk.api.notification.MceNotificationAction;
import com.ibm.mce.sdk.api.notification.MceNotificationActionRegistry;
import com.ibm.mce.sdk.api.notification.NotificationsClient;
import com.ibm.mce.sdk.api.registration.RegistrationClient;
import com.ibm.mce.sdk.attributes.AttributesClientImpl;
import com.ibm.mce.sdk.attributes.AttributesQueueManager;
import com.ibm.mce.sdk.attributes.QueuedAttributesClientImpl;
import com.ibm.mce.sdk.attributes.StoredAttributeDatabase;
import com.ibm.mce.sdk.events.EventsClientImpl;
import com.ibm.mce.sdk.events.QueueEventsClientImpl;
import com.ibm.mce.sdk.job.MceJobManager;
import com.ibm.mce.sdk.job.MceJobRegistry;
import com.ibm.mce.sdk.location.LocationEventsQueueManger;
import com.ibm.mce.sdk.notification.NotificationsClientImpl;
import com.ibm.mce.sdk.notification.NotificationsUtility;
import com.ibm.mce.sdk.plugin.Plugin;
import com.ibm.mce.sdk.plugin.PluginRegistry;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.session.SessionManager;
import com.ibm.mce.sdk.session.SessionManager.SessionState;
import com.ibm.mce.sdk.session.SessionTrackingTask;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.util.MainThreadExecutor;
import com.ibm.mce.sdk.wi.AlarmScheduler;
import com.ibm.mce.sdk.wi.BaseAlarmReceiver;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The main class to access Mobile Client Engage SDK client functionality.
 */
public final class MceSdk
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n" +
		    "5725E28, 5725S01, 5725I03\n" +
		    "\u00a9 Copyright IBM Corp. 2015, ${YEAR}.\n" +
		    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		    "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	private static final String TAG = "MCE";
	
	private static final String SDK_VERSION_NAME = "3.7.1.4";	// The SDK version's name
	
	/**
	 * One worker thread runs every lifecycle task, and also backs the registration client. Tasks
	 * therefore run one at a time, in the order they were submitted. A pause task finishes writing
	 * the pause and resume times before the next resume task reads them.
	 */
	private static final Executor LIFECYCLE_EVENTS_EXECUTOR = Executors.newSingleThreadExecutor();	// Reference to the SDK's lifecycle events worker

	// Shared MCE SDK client instances
	private static final RegistrationClient REGISTRATION_CLIENT = new RegistrationClientImpl(LIFECYCLE_EVENTS_EXECUTOR);
	private static final QueuedAttributesClient QUEUED_ATTRIBUTES_CLIENT = new QueuedAttributesClientImpl();
	private static final QueueEventsClient QUEUED_EVENTS_CLIENT = new QueueEventsClientImpl();
	private static final NotificationsClient NOTIFICATIONS_CLIENT = new NotificationsClientImpl();

	/**
	 * Constructor is private to prevent instantiation of this class
	 */
	private MceSdk()
	{
	}

	/**
	 * Returns the MCE SDK RegistrationClient instance
	 *
	 * @return MCE SDK RegistrationClient instance
	 */
	public static RegistrationClient getRegistrationClient()
	{
		return REGISTRATION_CLIENT;
	}

	/**
	 * Returns the MCE SDK QueuedAttributesClient instance
	 *
	 * @return MCE SDK QueuedAttributesClient instance
	 */
	public static QueuedAttributesClient getQueuedAttributesClient()
	{
		return QUEUED_ATTRIBUTES_CLIENT;
	}
	
	/**
	 * Returns a new MCE SDK AttributesClient instance
	 * 
	 * @return MCE SDK AttributesClient instance
	 */
	public static AttributesClient getAttributesClient(Executor executor)
	{
		return new AttributesClientImpl(executor);
	}
	
	/**
	 * Returns a new MCE SDK AttributesClient instance
	 * 
	 * @return MCE SDK AttributesClient instance
	 */
	public static AttributesClient getAttributesClient(boolean main)
	{
		// true delivers results through a MainThreadExecutor; false uses the implementation's
		// default constructor. Each call builds a new client, unlike the shared queued clients.
		if (main) {
			return new AttributesClientImpl(new MainThreadExecutor());
		} else {
			return new AttributesClientImpl();
		}
	}

	/**
	 * Returns the MCE SDK QueuedEventsClient instance
	 *
	 * @return MCE SDK QueuedEventsClient instance
	 */
	public static QueueEventsClient getQueuedEventsClient()
	{
		return QUEUED_EVENTS_CLIENT;
	}

	/**
	 * Returns a new MCE SDK EventsClient instance
	 * 
	 * @return MCE SDK EventsClient instance
	 */
	public static EventsClient getEventsClient(Executor executor)
	{
		return new EventsClientImpl(executor);
	}

	/**
	 * Returns a new MCE SDK EventsClient instance
	 * 
	 * @return MCE SDK EventsClient instance
	 */
	public static EventsClient getEventsClient(boolean main)
	{
		// The flag is passed straight to the implementation here, unlike the attributes variant,
		// which picks the executor itself.
		return new EventsClientImpl(main);
	}

	/**
	 * Returns the MCE SDK NotificationsClient instance
	 *
	 * @return MCE SDK NotificationsClient instance
	 */
	public static NotificationsClient getNotificationsClient()
	{
		return NOTIFICATIONS_CLIENT;
	}

	/**
	 * Signals the Mobile Client Engage SDK that a client activity has resumed.
	 *
	 * @param context The active context
	 */
	public static void handleOnResume(final Context context)
	{
		// The work is only queued and this call returns at once. Session state is not yet updated
		// when it returns.
		LIFECYCLE_EVENTS_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.d(TAG, "SDK onResume");

				// Read and persist the application current status for notifications
				NotificationsUtility.checkOsNotificationsStatus(context);
				
				// Validate if any custom job is scheduled but not registered 
				MceJobManager.validateJobs(context);

				// Deactivate the app session service
				if (SdkPreferences.isSessionServiceActivated(context)) {
					Logger.d(TAG, "Deactivating session tracking service");
					// The tracking task started on pause is not needed while in the foreground.
					// Clearing the flag makes later resumes skip the cancel.
					MceSdkTaskScheduler.cancelQueuedTask(context, SessionTrackingTask.getInstance());
					SdkPreferences.setSessionServiceActivated(context, false);
				}

				// Determine if the session has ended since the last pause
				SessionState sessionState = SessionManager.getSessionState(context);
				// Session state is read before this check because the disabled branch still needs
				// it to close a timed-out session.
				if (SdkPreferences.isSessionTrackingEnabled(context))
				{
					long sessionDuration = SdkPreferences.getSessionDuration(context);

					// Get "now" now
					Date onResumeTime = new Date();
					Logger.d(TAG, "Session state on resume: [" + Iso8601.toPrintableString(sessionState.getSessionStartDate()) + " - " + Iso8601.toPrintableString(sessionState.getSessionEndDate()) + "]");
					
					// If the start date is set and the end date is set, then initiate the end of the session
					if (sessionState.getSessionStartDate() != null)
					{
						// A recorded end date means the session timed out while the app was
						// paused. It is ended and, as logged, a new one starts at the resume time.
						if (sessionState.getSessionEndDate() != null)
						{
							Logger.d(TAG, "Ending the timed out session and starting a new one at " + Iso8601.toPrintableString(onResumeTime));
							SessionManager.endSession(context, sessionState, onResumeTime);
						}
						else
						{
							// Session is still valid so far... check for app crash condition
							// by getting the last resume time out of the preferences and, if it's older than the session duration the app crashed
							// If an app crash is detected, end the session at the expected session end time.
							Date lastOnResumeTime = SdkPreferences.getLastResumeTime(context);
							// Pause always clears the last resume time. A non-null value here
							// means the app resumed earlier and never paused after that. If the
							// gap since then exceeds the session duration (both in milliseconds),
							// the session is treated as cut short by a crash. Example: duration
							// 1,200,000 ms, last resume at t, now t + 1,800,000 ms; 1,800,000 >
							// 1,200,000, so the session is closed.
							if ((lastOnResumeTime != null) && (onResumeTime.getTime() - lastOnResumeTime.getTime() > sessionDuration))
							{
								Logger.d(TAG, "Application crash detected. Ending the timed out session and starting a new one at " + Iso8601.toPrintableString(onResumeTime));
								
								// Last onResume time and the duration determine the session end time
								SessionState timedOutSessionState = new SessionState(sessionState.getSessionStartDate(), new Date(lastOnResumeTime.getTime() + sessionDuration));
								// The closed session runs from its start to last resume plus
								// duration, here t + 1,200,000 ms, not up to now. The resume
								// time is passed as the start of what follows.
								SessionManager.endSession(context, timedOutSessionState, onResumeTime);
							}
							else
							{
								// Keep the session
								Logger.d(TAG, "Keeping current session. New on resume time is: " + Iso8601.toPrintableString(onResumeTime));
								// Keeping the session moves the resume time forward and clears the
								// pause time. A later crash gap is then measured from this resume.
								SdkPreferences.setLastResumeTime(context, onResumeTime);
								SdkPreferences.setLastPauseTime(context, null);
							}
						}
					}
					else
					{
						// No session was detected. Start a new one.
						Logger.d(TAG, "No session was detected. Starting a new session " +
								"at: " + Iso8601.toPrintableString(onResumeTime));
						// No start date means no session is on record, so one begins at the resume
						// time.
						SessionManager.startSession(context, onResumeTime);
					}
				}
				else
				{
					// Session tracking is disabled: end a recorded timed out session without starting a new one
					if (sessionState.getSessionStartDate() != null
							&& (sessionState.getSessionEndDate() != null))
					{
						// A null time ends the timed-out session without starting another, since
						// tracking is off.
						SessionManager.endSession(context, sessionState, null);
					}
				}
				
				Logger.d(TAG, "SDK onResume end");
			}
		});
	}

	/**
	 * Signals the Mobile Client Engage SDK that the client activity has paused.
	 *
	 * @param context The active context
	 */
	public static void handleOnPause(final Context context)
	{
		// This runs on the same worker as resume tasks, so a pause queued after a resume always
		// runs after it.
		LIFECYCLE_EVENTS_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.d(TAG, "SDK onPause");

				// Read and persist the application current status for notifications
				NotificationsUtility.checkOsNotificationsStatus(context);
							
				// Validate if any custom job is scheduled but not registered 
				MceJobManager.validateJobs(context);
				
				// Record the on pause time and start the session tracking service if tracking is enabled
				if (SdkPreferences.isSessionTrackingEnabled(context))
				{
					if (SdkPreferences.isSessionServiceEnabled(context)) {
						// Activate the app session service
						Logger.d(TAG, "Activating session tracking service");
						MceSdkTaskScheduler.startOneTimeTask(context, SessionTrackingTask.getInstance(), null, true);
						// The flag tells the next resume that this task has to be cancelled.
						SdkPreferences.setSessionServiceActivated(context, true);
					}

					Date onPauseTime = new Date();
					Logger.d(TAG, "Recording parameters for session tracking on pause at: " + Iso8601.toPrintableString(onPauseTime));
					// Clearing the resume time is what lets the next resume tell a normal pause
					// from a crash.
					SdkPreferences.setLastResumeTime(context, null);
					SdkPreferences.setLastPauseTime(context, onPauseTime);
				}
				
				Logger.d(TAG, "SDK onPause end");
			}
		});
	}

	/**
	 * Indicates if the SDK has been stopped.
	 *
	 * @param context The active context 
	 * @return <code>true</code> if the SDK is stopped, <code>false</code> otherwise.
	 */
	public static boolean isSdkStopped(Context context)
	{
		return RegistrationClientImpl.isSdkStopped(context);
	}
	
	/**
	 * Clear all data from the SDK
	 *
	 * @param context The active context
	 */
	private static void clearData(Context context) 
	{
		// Clear preferences
		Preferences.clear(context);
		
		// Clear registration queue
		RegistrationQueueManger registrationQueueManger = new RegistrationQueueManger(context);
		// The queue managers are created here only to empty their queues.
		registrationQueueManger.clearQueue();
		
		// Clear attributes queue
		AttributesQueueManager attributesQueueManager = new AttributesQueueManager(context);
		attributesQueueManager.clearQueue();
		
		// Clear attributes cache
		StoredAttributeDatabase.clear(context);
		
		// Clear location events queue
		LocationEventsQueueManger locationEventsQueueManger = new LocationEventsQueueManger(context);
		locationEventsQueueManger.clearQueue();
		
		//Mark clear device data
		QueueManger.setLastClearTime(context, System.currentTimeMillis());

		// Trigger all the Notification Actions that clearData
		for (MceNotificationAction action : MceNotificationActionRegistry.getAllActions()) {
			// Only actions that implement DataMceNotificationAction take part in clearing; all
			// others are skipped.
			if (action instanceof DataMceNotificationAction) {
				((DataMceNotificationAction) action).clearData(context);
			}
		}

		// Clear alarms data
		BaseAlarmReceiver.clear(context);
		AlarmScheduler.clear(context);

		// Clear jobs data
		MceJobRegistry.getInstance(context).clear(context);

		// Clear in-app plugin data
		Plugin inAppPlugin = PluginRegistry.getRegisteredPlugin("inApp");
		// The in-app plugin may not be registered, in which case there is nothing to clear.
		if (inAppPlugin != null) {
			inAppPlugin.clearData(context);
		}
	}
	
	/**
	 * Stop the Mobile Client Engage SDK on the device. 
	 *
	 * @param context The active context
	 * @param clearData Whether all SDK data is cleared
	 */
	static void stopSdk(Context context, boolean clearData)
	{
		// Disable all alarms set by the SDK
		AlarmHelper.disableSdkAlarms(context);
		
		// Alarms are disabled whether or not data is cleared. The broadcast with null channel IDs
		// is sent only when data was removed.
		if (clearData) {
			// Clear all data stored in the preferences, queues, attributes cache, etc
			clearData(context);
			
			// Dispatch broadcast notification with all delivery channel IDs as null
			DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED_EVENT, null, null);
		}

		// Mark the SDK as stopped
		RegistrationClientImpl.setSdkStopped(context, true);
	}

	/**
	 * Start Mobile Client Engage SDK on the device. 
	 *
	 * @param context The active context
	 */
	static void startSdk(Context context)
	{
		// Restart MceApplication
		MceApplication.restart();
	}

	/**
	 * Restart the Mobile Client Engage SDK on the device. 
	 *
	 * @param context The active context
	 */
	static void restart(Context context) 
	{
		// Restart MCE SDK
		Logger.d(TAG, "Restarting SDK");
		
		// Stop the SDK and clear its data
		stopSdk(context, true);
		
		// Start the SDK 
		startSdk(context);
	}

	/**
	 * Get the sdk version number string.
	 *
	 * @return The version number
	 */
	public static String getSdkVerNumber()
	{
		return SDK_VERSION_NAME;
	}
}
