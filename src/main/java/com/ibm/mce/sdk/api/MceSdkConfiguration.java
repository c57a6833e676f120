package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.db.DefaultSdkDatabaseSecretKeyGenerator;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.encryption.DefaultSdkEncryptionProvider;
import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;

/**
 * The MceSdkConfiguration class represents a configuration of various properties
 * of the Mobile Client Engage SDK that can be set/changed programmatically.
 */
public final class MceSdkConfiguration
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n" +
		    "5725E28, 5725S01, 5725I03\n" +
		    "\u00A9 Copyright IBM Corp. 2017, ${YEAR}.\n" +
		    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		    "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
    /**
     * Enum describing the types of messaging service supported by the Mobile Client Engage SDK.
     */
    public enum MessagingService
    {
		/**
		 * The constant names are lowercase, so MessagingService.valueOf accepts only lowercase
		 * names.
		 */
		gcm,		// Uses Google GCM package
		fcm			// Uses Google FCM package
    }
    
    /**
     * Class describing the database configuration used by the Mobile Client Engage SDK.
     */
    public static class DatabaseConfiguration
    {
    	/**
    	 * Implementations are named by class name string, not by instance. The setters store the
    	 * name without loading or checking the class.
    	 */
    	private String databaseImplClassName = AndroidDatabaseImpl.class.getName();	// default uses Android SQLiteDatabase
    	private boolean encrypted = false;	// default is no encryption
    	private String encryptionProviderClassName = DefaultSdkEncryptionProvider.class.getName();	// default encryption provider
    	private String keyGeneratorClassName = DefaultSdkDatabaseSecretKeyGenerator.class.getName();	// default key generator
    	/**
    	 * Days; the setter stores the value as given, with no floor.
    	 */
    	private int keyRotationIntervalInDays = 30;	// rotate secret key every 30 days
    	 	
		/**
		 * Get the complete name of the class used by the SDK to access the backend database.
		 * 
		 * @return The complete name of the class used by the SDK to access the backend database.
		 */
		public String getDatabaseImplClassName()
		{
			return databaseImplClassName;
		}
		
		/**
		 * Set the complete name of the class used by the SDK to access the backend database.
		 * 
		 * @param databaseImplClassName The complete name of the class used by the SDK to access the backend database.
		 */
		public void setDatabaseImplClassName(String databaseImplClassName)
		{
			this.databaseImplClassName = databaseImplClassName;
		}
		
		/**
		 * Indicates if native backend database is encrypted.
		 * 
		 * @return Whether or not the native backend database is encrypted.
		 */
		public boolean isEncrypted()
		{
			return encrypted;
		}
		
		/**
		 * Set whether the native backend database is encrypted.
		 * 
		 * @param encrypted Whether the native backend database is encrypted
		 */
		public void setEncrypted(boolean encrypted)
		{
			this.encrypted = encrypted;
		}

		/**
		 * Get the complete name of the class implementation used by the SDK to perform database encryption/decryption.
		 * <p>
		 * The class implementation must implement the <code>SdkEncryptionProvider</code> interface.
		 * 
		 * @return The complete name of the class implementation used for sdk database encryption/decryption.
		 */
		public String getEncryptionProviderClassName()
		{
			return encryptionProviderClassName;
		}
		
		/**
		 * Set the complete name of the class implementation used by the SDK to perform database encryption/decryption.
		 * <p>
		 * The class implementation must implement the <code>SdkEncryptionProvider</code> interface.
		 * 
		 * @param encryptionProviderClassName The complete name of the class implementation class for sdk database encryption/decryption.
		 */
		public void setEncryptionProviderClassName(String encryptionProviderClassName)
		{
			this.encryptionProviderClassName = encryptionProviderClassName;
		}

		/**
		 * Get the complete name of the class implementation used by the SDK to generate a database encryption key.
		 * <p>
		 * The class implementation must implement the <code>SdkDatabaseSecretKeyGenerator</code> interface.
		 * 
		 * @return The complete name of the class implementation used to generate database encryption keys.
		 */
		public String getKeyGeneratorClassName()
		{
			return keyGeneratorClassName;
		}
		
		/**
		 * Set the complete name of the class implementation used by the SDK to generate a database encryption key.
		 * <p>
		 * The class implementation must implement the <code>SdkDatabaseSecretKeyGenerator</code> interface.
		 * 
		 * @param keyGeneratorClassName The complete name of the class implementation used to generate database encryption keys.
		 */
		public void setKeyGeneratorClassName(String keyGeneratorClassName)
		{
			this.keyGeneratorClassName = keyGeneratorClassName;
		}

		/**
		 * Get the number of days the existing database encryption key should be used before generating
		 * a new one.
		 * 
		 * @return The number of days the existing database encryption key should be used before generating
		 * a new one.
		 */
		public int getKeyRotationIntervalInDays()
		{
			return keyRotationIntervalInDays;
		}
		
		/**
		 * Set the number of days the existing database encryption key should be used before generating
		 * a new one.
		 * 
		 * @param keyRotationIntervalInDays The number of days the existing database encryption key should be used before generating
		 * a new one.
		 */
		public void setKeyRotationIntervalInDays(int keyRotationIntervalInDays)
		{
			this.keyRotationIntervalInDays = keyRotationIntervalInDays;
		}

		@Override
		public String toString() {
			return "DatabaseConfiguration{" +
					"databaseImplClassName='" + databaseImplClassName + '\'' +
					", encrypted=" + encrypted +
					", encryptionProviderClassName='" + encryptionProviderClassName + '\'' +
					", keyGeneratorClassName='" + keyGeneratorClassName + '\'' +
					", keyRotationIntervalInDays=" + keyRotationIntervalInDays +
					'}';
		}
    }

    /**
     * Class describing the location configuration used by the Mobile Client Engage SDK.
     */
    public static final class LocationConfiguration
    {
    	/**
    	 * Class describing the sync configuration used by the Mobile Client Engage SDK.
    	 */
    	public static final class SyncConfiguration
    	{
    		/**
    		 * Seconds: 900 s is 15 minutes. The setter raises anything below 300 to 300.
    		 */
    		private int syncInterval = 900;	// 15 minutes
    		/**
    		 * Meters: 100 * 1000 = 100,000 m. The setter keeps the value at 100 or more.
    		 */
    		private int syncRadius = 100 * 1000;	// 100 kilometers
    		/**
    		 * Meters; the setter keeps it at 1 or more.
    		 */
    		private int locationSearchRadius = 2000;	// 2 kilometers
    		
    		/**
    		 * Seconds: 300 s is 5 minutes, or 300,000 ms from the millisecond getter. The setter
    		 * keeps it at 1 or more.
    		 */
    		private int locationResponsiveness = 300;	// 5 minutes
    		/**
    		 * Each setter floors its own count at 1. The two setters never compare the minimum
    		 * with the maximum.
    		 */
    		private int minLocationsForSearch = 1;	
    		private int maxLocationsForSearch = 10;
    		/**
    		 * The default is the LocationPreferences.DEFAULT_PROVIDER_PREFERENCES array object
    		 * itself. The getter and setter pass the stored reference through unchanged.
    		 */
    		private JSONArray providerPreferences = LocationPreferences.DEFAULT_PROVIDER_PREFERENCES;

			/**
			 * Get the interval at which the client's current location
			 * will be sync'ed with the server.
			 * 
			 * @return The interval at which the client's current location will be sync'ed with the server (in seconds)
			 */
			public int getSyncInterval()
			{
				return syncInterval;
			}

			/**
			 * Get the interval at which the client's current location
			 * will be sync'ed with the server.
			 * 
			 * @return The interval at which the client's current location will be sync'ed with the server (in milliseconds)
			 */
			public long getSyncIntervalInMillis()
			{
				// Multiplying by 1000L makes the product a long, so large intervals cannot
				// overflow int. Example: the default 900 s gives 900,000 ms.
				return syncInterval * 1000L;
			}

			/**
			 * Set the interval at which the client's current location
			 * will be sync'ed with the server.
			 * 
			 * @param syncInterval The interval at which the client's current location will be sync'ed with the server (in seconds)
			 */
			public void setSyncInterval(int syncInterval)
			{
				// Values below 300 are clamped, not rejected: setSyncInterval(60) stores 300.
				this.syncInterval = Math.max(300, syncInterval);	// minimum is 5 minutes
			}

			/**
			 * Get the radius within which the sync API will get locations (in meters).
			 * 
			 * @return The radius within which the sync API will get locations (in meters).
			 */
			public int getSyncRadius()
			{
				return syncRadius;
			}

			/**
			 * Set the radius within which the sync API will get locations (in meters).
			 * 
			 * @param syncRadius The radius within which the sync API will get locations (in meters).
			 */
			public void setSyncRadius(int syncRadius)
			{
				this.syncRadius = Math.max(100, syncRadius);	// minimum is 100 meters
			}

			/**
			 * Get the minimum amount of time (in seconds) that a
			 * user must have traveled for location services 
			 * to call the MCE server with a location update.
			 * 
			 * @return The minimum amount of time (in seconds) that a
			 * user must have traveled for location services 
			 * to call the MCE server with a location update. 
			 */
			public int getLocationResponsiveness()
			{
				return locationResponsiveness;
			}

			/**
			 * Get the minimum time in milliseconds that a
			 * user must have traveled for location services 
			 * to call the MCE server with a location update
			 * 
			 * @return The minimum time in milliseconds that a
			 * user must have traveled for location services 
			 * to call the MCE server with a location update
			 */
			public long getLocationResponsivenessInMillis()
			{
				return locationResponsiveness * 1000L;
			}
			
			/**
			 * Sets the minimum amount of time (in seconds) that a
			 * user must have traveled for location services 
			 * to call the MCE server with a location update. 
			 * 
			 * @param locationResponsiveness The minimum amount of time (in seconds) 
			 * that a user must have traveled for location services to 
			 * call the MCE server with a location update.
			 */
			public void setLocationResponsiveness(int locationResponsiveness)
			{
				this.locationResponsiveness = Math.max(1, locationResponsiveness);
			}

			/**
			 * Gets the minimum number of locations, if they have been 
			 * gathered, to be used for search criteria by the MCE sync api.
			 * 
			 * @return The minimum number of locations. 
			 */
			public int getMinLocationsForSearch()
			{
				return minLocationsForSearch;
			}
			
			/**
			 * Set the minimum number of locations, if they have been 
			 * gathered, to be used for search criteria by the MCE sync api.  
			 * 
			 * @param minLocationsForSearch The minimum number of locations. 
			 */
			public void setMinLocationsForSearch(int minLocationsForSearch) 
			{
				this.minLocationsForSearch = Math.max(1, minLocationsForSearch);
			}
		
			/**
			 * Gets the maximum number of locations, to be used for search criteria by the MCE sync api. 
			 * 
			 * @return The maximum number of locations
			 */
			public int getMaxLocationsForSearch()
			{
				return maxLocationsForSearch;
			}

			/**
			 * Sets the maximum number of locations, to be used for search criteria by the MCE sync api.
			 * 
			 * @param maxLocationsForSearch The maximum number of locations.
			 */
			public void setMaxLocationsForSearch(int maxLocationsForSearch)
			{
				this.maxLocationsForSearch = Math.max(1, maxLocationsForSearch);
			}

			/**
			 * Gets a prioritized list of the location providers 
			 * 
			 * @return JSONArray of prioritized location providers
			 */
			public JSONArray getProviderPreferences()
			{
				return providerPreferences;
			}
			
			/**
			 * Sets a prioritized list of location providers
			 * 
			 * @param providerPreferences JSONArray of prioritized location providers
			 */
			public void setProviderPreferences(JSONArray providerPreferences) 
			{
				// Stores the reference as given; null is accepted here.
				this.providerPreferences = providerPreferences;
			}
			
			/**
			 * Get the location search radius (in meters).
			 * 
			 * @return The location search radius (in meters).
			 */
			public int getLocationSearchRadius()
			{
				return locationSearchRadius;
			}

			/**
			 * Set the location search radius (in meters).
			 * 
			 * @param locationSearchRadius The location search radius (in meters).
			 */
			public void setLocationSearchRadius(int locationSearchRadius)
			{
				this.locationSearchRadius = Math.max(1, locationSearchRadius);	// minimum is 1 meter
			}

			@Override
			public String toString() {
				return "SyncConfiguration{" +
						"syncInterval=" + syncInterval +
						", syncRadius=" + syncRadius +
						", locationSearchRadius=" + locationSearchRadius +
						", locationResponsiveness=" + locationResponsiveness +
						", minLocationsForSearch=" + minLocationsForSearch +
						", maxLocationsForSearch=" + maxLocationsForSearch +
						", providerPreferences=" + providerPreferences +
						'}';
			}
		}
    	
    	/**
    	 * Class describing the iBeacon configuration used by the Mobile Client Engage SDK.
    	 */
    	public static final class IBeaconConfiguration
    	{
    		/**
    		 * Null by default. The setter stores any string, with no format check.
    		 */
    		private String uuid = null;
    		/**
    		 * All four beacon timings are in seconds, and each setter keeps its value at 1 or
    		 * more.
    		 */
    		private int beaconForegroundScanDuration = 5;	// 5 seconds
    		private int beaconForegroundScanInterval = 30;	// check every 30 seconds when in the foreground
    		private int beaconBackgroundScanDuration = 30;	// 30 seconds
    		/**
    		 * 5 * 60 = 300 seconds.
    		 */
    		private int beaconBackgroundScanInterval = 5 * 60;	// check every 5 minutes when in the background
    		
    		/**
    		 * Gets the iBeacon UUID.
    		 * 
    		 * @return The iBeacon UUID.
    		 */
    		public String getUuid()
    		{
    			return uuid;
    		}
    		
    		/**
    		 * Sets the iBeacon UUID.
    		 * 
    		 * @param uuid The iBeacon UUID.
    		 */
    		public void setUuid(String uuid)
    		{
    			this.uuid = uuid;
    		}
    		
			/**
			 * Get the duration (in seconds) that the library scans for BLE devices when the app is in the foreground.
			 * 
			 * @return The duration (in seconds) that the library scans for BLE devices when the app is in the foreground.
			 */
			public int getBeaconForegroundScanDuration()
			{
				return beaconForegroundScanDuration;
			}
			
			/**
			 * Set the duration (in seconds) that the library scans for BLE devices when the app is in the foreground.
			 * 
			 * @param beaconForegroundScanDuration The duration (in seconds) that the library scans for BLE devices when the app is in the foreground.
			 */
			public void setBeaconForegroundScanDuration(int beaconForegroundScanDuration)
			{
				this.beaconForegroundScanDuration = Math.max(1, beaconForegroundScanDuration);	// minimum is 1 second
			}
			
			/**
			 * Get the interval (in seconds) at which the library scans for BLE devices when the app is in the foreground.
			 * 
			 * @return The interval (in seconds) at which the library scans for BLE devices when the app is in the foreground.
			 */
			public int getBeaconForegroundScanInterval()
			{
				return beaconForegroundScanInterval;
			}
			
			/**
			 * Set the interval (in seconds) at which the library scans for BLE devices when the app is in the foreground.
			 * 
 			 * @param beaconForegroundScanInterval The interval (in seconds) at which the library scans for BLE devices when the app is in the foreground.
			 */
			public void setBeaconForegroundScanInterval(int beaconForegroundScanInterval)
			{
				this.beaconForegroundScanInterval = Math.max(1, beaconForegroundScanInterval);
			}
			
			/**
			 * Get the duration (in seconds) that the library scans for BLE devices when the app is in the background.
			 * 
			 * @return The duration (in seconds) that the library scans for BLE devices when the app is in the background.
			 */
			public int getBeaconBackgroundScanDuration()
			{
				return beaconBackgroundScanDuration;
			}
			
			/**
			 * Set the duration (in seconds) that the library scans for BLE devices when the app is in the background.
			 * 
			 * @param beaconBackgroundScanDuration The duration (in seconds) that the library scans for BLE devices when the app is in the background.
			 */
			public void setBeaconBackgroundScanDuration(int beaconBackgroundScanDuration)
			{
				this.beaconBackgroundScanDuration = Math.max(1, beaconBackgroundScanDuration);	// minimum is 1 second
			}
			
			/**
			 * Get the interval (in seconds) at which the library scans for BLE devices when the app is in the background.
			 * 
			 * @return The interval (in seconds) at which the library scans for BLE devices when the app is in the background.
			 */
			public int getBeaconBackgroundScanInterval()
			{
				return beaconBackgroundScanInterval;
			}
			
			/**
			 * Set the interval (in seconds) at which the library scans for BLE devices when the app is in the background.
			 * 
 			 * @param beaconBackgroundScanInterval The interval (in seconds) at which the library scans for BLE devices when the app is in the background.
			 */
			public void setBeaconBackgroundScanInterval(int beaconBackgroundScanInterval)
			{
				this.beaconBackgroundScanInterval = Math.max(1, beaconBackgroundScanInterval);
			}

			@Override
			public String toString() {
				return "IBeaconConfiguration{" +
						"uuid='" + uuid + '\'' +
						", beaconForegroundScanDuration=" + beaconForegroundScanDuration +
						", beaconForegroundScanInterval=" + beaconForegroundScanInterval +
						", beaconBackgroundScanDuration=" + beaconBackgroundScanDuration +
						", beaconBackgroundScanInterval=" + beaconBackgroundScanInterval +
						'}';
			}
    	}
    	
    	/**
    	 * There are no setters for the nested configurations. They are changed by editing the
    	 * objects the getters return.
    	 */
    	private SyncConfiguration syncConfiguration = new SyncConfiguration();	// with default values
    	private IBeaconConfiguration iBeaconConfiguration = new IBeaconConfiguration();	// with default values

    	/**
    	 * Gets the location sync configuration.
    	 * 
    	 * @return The location sync configuration.
    	 */
    	public SyncConfiguration getSyncConfiguration()
    	{
    		return syncConfiguration;
    	}
    	
    	/**
    	 * Gets the iBeacon configuration.
    	 * 
    	 * @return The iBeacon configuration.
    	 */
    	public IBeaconConfiguration getiBeaconConfiguration()
    	{
    		return iBeaconConfiguration;
    	}

		@Override
		public String toString() {
			return "LocationConfiguration{" +
					"syncConfiguration=" + syncConfiguration +
					", iBeaconConfiguration=" + iBeaconConfiguration +
					'}';
		}
    }

	/**
	 * Default server endpoint; setBaseUrl replaces it with any string.
	 */
	private String baseUrl = "https://sdk.ibm.xtify.com/3.0";
    /**
     * Set only by the constructor; there is no setter. Null is kept as null.
     */
    private String appKey = null;	// no default
    private String senderId = null; // no default
    
    private boolean invalidateExistingUser = false;	// off by default
    /**
     * This is separate from autoInitialize. This flag covers re-initialization after an earlier
     * initialize; the other covers initialization itself.
     */
    private boolean autoReinitialize = true;	// on by default
    /**
     * Stays at gcm unless setMessagingService is called.
     */
    private MessagingService messagingService = MessagingService.gcm;	// default is GCM
    
    private boolean sessionsEnabled = true;	// on by default
	/**
	 * Minutes, stored without a floor. getSessionTimeoutInMillis turns 20 into 20 * 60 * 1000 =
	 * 1,200,000 ms.
	 */
	private int sessionTimeout = 20;	// 20 minutes in minutes
    /**
     * Minutes: 3 becomes 180,000 ms from the millisecond getter.
     */
    private int metricTimeInterval = 3;	// 3 minutes in minutes
    private boolean groupNotificationsByAttribution = false; // off by default
    /**
     * ERROR is the default. setLogLevel stores null as well.
     */
    private Logger.LogLevel logLevel = Logger.LogLevel.error;	// default is ERROR
    private boolean logFile = false; // off by default (no writing of log files)
    /**
     * Per the setter docs, each kept file covers one time period; 1 keeps a single file.
     */
    private int logIterations = 1;	// by default, only one iteration of the log file is kept
    /**
     * Per the docs, 0 means no time limit per file. The setter accepts any int.
     */
    private int logIterationDurationInHours = 0;	// by default, each iteration is an "endless" loop
    /**
     * Messages, not bytes. The setter raises anything below 1 to 1.
     */
    private int logBufferSize = 10;	// by default write 10 messages to buffer before writing out to file
    
    private boolean useInMemoryImageCache = true;	// by default, use the in-memory cache for images
    private boolean useFileImageCache = true;	// by default, use the local file cache for images
    /**
     * Megabytes of heap; the setter stores the value as given.
     */
    private int inMemoryImageCacheCapacityInMB = 20;	// by default, allocate 20mb of heap for image cache
    /**
     * Megabytes of storage; the setter stores the value as given.
     */
    private int fileImageCacheCapacityInMB = 100;	// by default, allocate 100mb of file storage for image cache
    
    /**
     * Held as a long so the getter and setter match the long API; default 60 per hour.
     */
    private long maxWakeLocksPerHour = 60L;	// by default, at most 60 wake lock scheduling events per hour
    private boolean autoInitialize = true;	// by default, the MCE SDK is auto initialized
    
    /**
     * Created with the defaults of its own nested configurations and never replaced.
     */
    private LocationConfiguration locationConfiguration = new LocationConfiguration();
    
    /**
     * Created with the database defaults above and never replaced; change it through the returned
     * object.
     */
    private DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();
    
    public MceSdkConfiguration(String appKey, String senderId)
    {
    	// Store the appKey and senderId are required properties
    	this.appKey = appKey;
    	// Both values are stored exactly as passed; null is not rejected here.
    	this.senderId = senderId;
    	
    	// The rest of the fields will get defaults set as defined above
    }

    /**
     * Gets the Messaging service used by the SDK 
     * 
     * @return The MessagingService.
     */
    public MessagingService getMessagingService() 
    {
		return messagingService;
	}
    
    /**
     * Sets the Messaging Service to be used by the SDK  
     * 
     * @param messagingService - GCM or FCM
     */
    public void setMessagingService(MessagingService messagingService) 
    {
		this.messagingService = messagingService;
	}

	/**
     * Gets the IBM Mobile Client Engage server base URL.
     * 
     * @return The IBM Mobile Client Engage server base URL.
     */
    public String getBaseUrl()
    {
    	return baseUrl;
    }
    
    /**
     * Sets the IBM Mobile Client Engage server base URL.
     * 
     * @param baseUrl The IBM Mobile Client Engage server base URL.
     */
    public void setBaseUrl(String baseUrl)
    {
    	this.baseUrl = baseUrl;
    }

    /**
     * Gets the IBM Mobile Client Engage App Key (Required)
     * 
     * @return The IBM Mobile Client Engage App Key
     */
    public String getAppKey()
    {
    	return appKey;
    }
    
    /**
     * Gets the GCM/FCM Sender ID that is required for push notifications.
     * 
     * @return The push notification Sender ID
     */
    public String getSenderId()
    {
    	return senderId;
    }
    
    /**
     * Indicates whether any stored user information from a previous call to initialize is cleared.
     * 
     * @return Whether any currently stored user information is cleared
     */
    public boolean isInvalidateExistingUser() 
    {
		return invalidateExistingUser;
	}
    
    /**
     * Sets clearing of any stored user information from a previous call to initialize.
     * 
     * @param invalidateExistingUser Whether any currently stored user information is cleared
     */
    public void setInvalidateExistingUser(boolean invalidateExistingUser) 
    {
		this.invalidateExistingUser = invalidateExistingUser;
	}
    
    /**
     * Gets whether the SDK be re-intialized on app start up if it was previously initialized
     * 
     * @return Whether the SDK will be re-intialized on app start up if it was previously initialized
     */
    public boolean isAutoReinitialize()
    {
    	return autoReinitialize;
    }
    
    /**
     * Sets whether the SDK will be re-intialized on app start up if it was previously initialized
     * 
     * @param autoReinitialize Whether the SDK will be re-intialized on app start up if it was previously initialized
     */
    public void setAutoReinitialize(boolean autoReinitialize)
    {
    	this.autoReinitialize = autoReinitialize;
    }
    
    /**
     * Gets the current status of session tracking.
     * 
     * @return The current status of session tracking.
     */
    public boolean isSessionsEnabled()
    {
        return sessionsEnabled;
    }

    /**
     * Turn on/off session tracking.
     * 
     * @param sessionsEnabled The status of session tracking to be set for the application.
     */
    public void setSessionsEnabled(boolean sessionsEnabled)
    {
        this.sessionsEnabled = sessionsEnabled;
    }

    /**
     * Get the session timeout.
     * 
     * @return The session timeout in minutes.
     */
    public int getSessionTimeout()
    {
        return sessionTimeout;
    }

    /**
     * Get the session timeout as a long value.
     * 
     * @return The session timeout in milliseconds.
     */
    public long getSessionTimeoutInMillis()
    {
        // The 60L operand makes the whole product a long before it can overflow int. This holds
        // even for Integer.MAX_VALUE minutes.
        return sessionTimeout * 60L * 1000L;
    }

    /**
     * Set the session timeout.
     * 
     * @param sessionTimeout The session timeout in minutes.
     */
    public void setSessionTimeout(int sessionTimeout)
    {
        // Stored as given, with no clamping, unlike the location and log buffer setters.
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Get the metrics time interval.
     * 
     * @return The metrics time interval in minutes.
     */
    public int getMetricTimeInterval()
    {
        return metricTimeInterval;
    }
    
    /**
     * Get the metrics time interval as a long value.
     * 
     * @return The metrics time interval in milliseconds.
     */
    public long getMetricTimeIntervalInMillis()
    {
        // Long arithmetic, as with the session timeout: intervalMinutes * 60,000 cannot overflow.
        return metricTimeInterval * 60L * 1000L;
    }

    /**
     * Set the metrics time interval.
     * 
     * @param intervalMinutes The metrics time interval in minutes.
     */
    public void setMetricTimeInterval(int intervalMinutes)
    {
        metricTimeInterval = intervalMinutes;
    }
    
    /**
     * Checks whether the IBM Mobile Client Engage SDK will group push notifications by attribution ID.
     * 
     * @return The status of whether push notifications will be grouped by attribution ID.
     */
    public boolean isGroupNotificationsByAttribution() 
    {
		return groupNotificationsByAttribution;
	}

    /**
     * Sets whether the IBM Mobile Client Engage SDK will group push notifications by attribution ID.
     * 
     * @param groupNotificationsByAttribution The status of whether push notifications will be grouped by attribution ID.
     */
    public void setGroupNotificationsByAttribution(
			boolean groupNotificationsByAttribution)
	{
		this.groupNotificationsByAttribution = groupNotificationsByAttribution;
	}

    /**
     * Get the application's current log level being used in logging warnings and errors.
     * 
     * @return The log level.
     */
    public Logger.LogLevel getLogLevel()
    {
    	return logLevel;
    }
    
    /**
     * Set the log level of the application. This determines what sort of warning,
     * errors or messages are going to be logged in the LogCat.
     * 
     * @param logLevel The log level.
     */
    public void setLogLevel(Logger.LogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * Indicates whether logging to file is enabled
     * 
     * @return logFile Whether logging to file is enabled
     */
    public boolean isLogFile()
    {
		return logFile;
	}

    /**
     * Set logging to file flag
     * 
     * @param logFile Whether logging to file is enabled
     */
	public void setLogFile(boolean logFile)
	{
		this.logFile = logFile;
	}

	/**
	 * The number of log files to keep around.
	 * 
	 * @return The number of iterations of the log file to keep around
	 */
	public int getLogIterations()
	{
		return logIterations;
	}

	/**
	 * The number of log files to keep around.
	 * <p>
	 * Each one would correspond to a time period.
	 * <p>
	 * Default is 1
	 * 
	 * @param logIterations The number of iterations of the log file to keep around
	 */
	public void setLogIterations(int logIterations)
	{
		this.logIterations = logIterations;
	}

	/**
	 * The maximum duration of time, in hours, that each log file
	 * can reference before another iteration of the log file is created.
	 * <p>
	 * Default is 0 which means no limit.
	 * 
	 * @return The duration of time, in hours, that each log file can grow to before another iteration is created
	 */
	public int getLogIterationDurationInHours()
	{
		return logIterationDurationInHours;
	}

	/**
	 * The maximum duration of time, in hours, that each log file
	 * can reference before another iteration of the log file is created.
	 * <p>
	 * Each one would correspond to a time period.
	 * Default is 0 which means no limit.
	 * 
	 * @param logIterationDurationInHours The duration of time, in hours, that each log file can grow to before another iteration is created
	 */
	public void setLogIterationDurationInHours(int logIterationDurationInHours)
	{
		this.logIterationDurationInHours = logIterationDurationInHours;
	}
	
	/**
	 * The number of messages to be written
	 * to in memory buffer before writing out the log file.
	 * 
	 * By default 10 messages are buffered
	 *  
	 * @return The number of messages to write out to log in memory buffer
	 */
	public int getLogBufferSize()
	{
		return logBufferSize;
	}

	/**
	 * The number of messages to be written
	 * to in memory buffer before writing out the log file.
	 * 
	 * By default 10 messages are buffered
	 * 
	 * @param logBufferSize The number of messages to write out to log in memory buffer
	 */
	public void setLogBufferSize(int logBufferSize) 
	{
		// setLogBufferSize(0) or a negative value stores 1, so at least one message is always
		// buffered.
		this.logBufferSize = Math.max(1, logBufferSize);	// minimum is 1
	}
	
	/**
	 * Indicates whether the SDK should use an in memory cache for 
	 * images on the device.
	 * 
	 * @return boolean value of whether to enable cache for images 
	 */
	public boolean isUseInMemoryImageCache() 
	{
		return useInMemoryImageCache;
	}

	/**
	 * Sets whether the SDK should use an in memory cache for
	 * images on the device.
	 * 
	 * @param useInMemoryImageCache boolean value of whether to enable cache for images 
	 */
	public void setUseInMemoryImageCache(boolean useInMemoryImageCache) 
	{
		this.useInMemoryImageCache = useInMemoryImageCache;
	}

	/**
	 * Indicates whether the SDK should use an file cache for 
	 * images on the device.
	 * 
	 * @return boolean value of whether to enable cache for images 
	 */
	public boolean isUseFileImageCache() 
	{
		return useFileImageCache;
	}

	/**
	 * Sets whether the SDK should use a file cache for
	 * images on the device.
	 * 
	 * @param useFileImageCache boolean value of whether to enable cache for images 
	 */
	public void setUseFileImageCache(boolean useFileImageCache) 
	{
		this.useFileImageCache = useFileImageCache;
	}

	/**
	 * Gets the capacity of the in memory cache in MB.
	 * 
	 * @return size of memory allocation in MB
	 */
	public int getInMemoryImageCacheCapacityInMB() 
	{
		return inMemoryImageCacheCapacityInMB;
	}

	/**
	 * Set the capacity of the in memory cache in MB.
	 * 
	 * @param inMemoryImageCacheCapacityInMB size of memory allocation in MB
	 */
	public void setInMemoryImageCacheCapacityInMB(int inMemoryImageCacheCapacityInMB) 
	{
		this.inMemoryImageCacheCapacityInMB = inMemoryImageCacheCapacityInMB;
	}

	/**
	 * Gets the capacity of the file image cache in MB.
	 * 
	 * @return size of device storage allocation in MB
	 */
	public int getFileImageCacheCapacityInMB() 
	{
		return fileImageCacheCapacityInMB;
	}

	/**
	 * Set the capacity of the file image cache in MB.
	 * 
	 * @param fileImageCacheCapacityInMB size of device storage allocation in MB
	 */
	public void setFileImageCacheCapacityInMB(int fileImageCacheCapacityInMB) 
	{
		this.fileImageCacheCapacityInMB = fileImageCacheCapacityInMB;
	}

	/**
	 * Gets the maximum number of wake lock scheduling events permitted per hour.
	 * 
	 * @return max number permitted wake locks per hour.
	 */
	public long getMaxWakeLocksPerHour() 
	{
		return maxWakeLocksPerHour;
	}

	/**
	 * Sets the maximum number of wake lock scheduling events permitted per hour.
	 * 
	 * @param maxWakeLocksPerHour max number permitted wake locks per hour. 
	 */
	public void setMaxWakeLocksPerHour(long maxWakeLocksPerHour) 
	{
		this.maxWakeLocksPerHour = maxWakeLocksPerHour;
	}

	/**
	 * Indicates whether the SDK should be automatically initialized or not.
	 * 
	 * @return Whether the SDK should be automatically initialized or not.
	 */
	public boolean isAutoInitialize() 
	{
		return autoInitialize;
	}

	/**
	 * Specifies whether the SDK should be automatically initialized or not.
	 * 
	 * @param autoInitialize Whether the SDK should be automatically initialized or not.
	 */
	public void setAutoInitialize(boolean autoInitialize) 
	{
		this.autoInitialize = autoInitialize;
	}

	/**
	 * Gets the location configuration.
	 * 
	 * @return The location configuration.
	 */
	public LocationConfiguration getLocationConfiguration()
	{
		return locationConfiguration;
	}

	/**
	 * Get the IBM Mobile Client Engage SDK database configuration.
	 * 
	 * @return The IBM Mobile Client Engage SDK database configuration.
	 */
	public DatabaseConfiguration getDatabaseConfiguration()
	{
		return databaseConfiguration;
	}

	@Override
	public String toString() {
		return "MceSdkConfiguration{" +
				"baseUrl='" + baseUrl + '\'' +
				", appKey='" + appKey + '\'' +
				", senderId='" + senderId + '\'' +
				", invalidateExistingUser=" + invalidateExistingUser +
				", autoReinitialize=" + autoReinitialize +
				", messagingService=" + messagingService +
				", sessionsEnabled=" + sessionsEnabled +
				", sessionTimeout=" + sessionTimeout +
				", metricTimeInterval=" + metricTimeInterval +
				", groupNotificationsByAttribution=" + groupNotificationsByAttribution +
				", logLevel=" + logLevel +
				", logFile=" + logFile +
				", logIterations=" + logIterations +
				", logIterationDurationInHours=" + logIterationDurationInHours +
				", logBufferSize=" + logBufferSize +
				", useInMemoryImageCache=" + useInMemoryImageCache +
				", useFileImageCache=" + useFileImageCache +
				", inMemoryImageCacheCapacityInMB=" + inMemoryImageCacheCapacityInMB +
				", fileImageCacheCapacityInMB=" + fileImageCacheCapacityInMB +
				", locationConfiguration=" + locationConfiguration +
				", invalidateExistingUser=" + invalidateExistingUser +
				", databaseConfiguration=" + databaseConfiguration +
				'}';
	}
}
