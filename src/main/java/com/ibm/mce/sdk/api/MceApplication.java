/*
 * Starts the SDK by copying one MceSdkConfiguration into the SDK, encryption and location
 * preferences, clearing the stopped flag and then starting location updates. It keeps the last
 * application and configuration in static fields so restart can replay init. Both methods are
 * synchronized on the class, so an init and a restart never interleave.
 */
package com.ibm.mce.sdk.api;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.location.LocationRetrieveService;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.util.Logger;

/**
 * Starts the SDK. A host app calls init from its Application.onCreate.
 */
public final class MceApplication
{
	private static final String TAG = "MCE";

	/**
	 * Set only by init, together with configuration; null until the first init, which is how
	 * restart tells that the SDK never started.
	 */
	private static Application application;
	private static MceSdkConfiguration configuration;

	private MceApplication()
	{
	}

	/**
	 * Hands the configuration on to the SDK's preferences, marks the SDK started and starts
	 * location updates.
	 *
	 * @param application The host app
	 * @param configuration The SDK configuration
	 */
	public static synchronized void init(Application application, MceSdkConfiguration configuration)
	{
		MceApplication.application = application;
		MceApplication.configuration = configuration;
		Context context = application.getApplicationContext();

		// The log level is set first so the next debug line and everything init triggers log at
		// the configured level.
		Logger.setLogLevel(configuration.getLogLevel());
		Logger.d(TAG, "Initializing SDK " + MceSdk.getSdkVerNumber() + ": " + configuration);

		// Every setting is rewritten on each init, so stored values always follow the latest
		// configuration, and a null string removes its key.
		SdkPreferences.setSessionTrackingEnabled(context, configuration.isSessionsEnabled());
		SdkPreferences.setSessionDuration(context, configuration.getSessionTimeoutInMillis());
		SdkPreferences.setBaseUrl(context, configuration.getBaseUrl());
		SdkPreferences.setAppKey(context, configuration.getAppKey());

		MceSdkConfiguration.DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		SdkPreferences.setDatabaseImpl(context, databaseConfiguration.getDatabaseImplClassName());
		EncryptionPreferences.setDatabaseEncrypted(context, databaseConfiguration.isEncrypted());
		EncryptionPreferences.setEncryptionImpl(context, databaseConfiguration.getEncryptionProviderClassName());
		EncryptionPreferences.setKeyGeneratorImpl(context, databaseConfiguration.getKeyGeneratorClassName());
		// Days become milliseconds, e.g. 30 days × 86,400,000 = 2,592,000,000 ms.
		EncryptionPreferences.setKeyRotationInterval(context, databaseConfiguration.getKeyRotationIntervalInDays() * DateUtils.DAY_IN_MILLIS);

		MceSdkConfiguration.LocationConfiguration.SyncConfiguration syncConfiguration = configuration.getLocationConfiguration().getSyncConfiguration();
		LocationPreferences.setSyncInterval(context, syncConfiguration.getSyncIntervalInMillis());
		LocationPreferences.setRefAreaRadius(context, syncConfiguration.getSyncRadius());
		LocationPreferences.setLocationSearchRadius(context, syncConfiguration.getLocationSearchRadius());
		LocationPreferences.setLocationResponsiveness(context, syncConfiguration.getLocationResponsivenessInMillis());
		LocationPreferences.setProviderPreferences(context, syncConfiguration.getProviderPreferences());
		// Locations are switched on at every init, whatever was stored before.
		LocationPreferences.setEnableLocations(context, true);

		// Cleared after all settings are stored and before location updates start.
		RegistrationClientImpl.setSdkStopped(context, false);

		LocationRetrieveService.startLocationUpdates(context);
	}

	/**
	 * Runs init again with the last application and configuration; does nothing before init.
	 */
	static synchronized void restart()
	{
		// application and configuration are set together by init, so a non-null application means
		// configuration is the one init last ran with.
		if (application != null) {
			init(application, configuration);
		}
	}
}
