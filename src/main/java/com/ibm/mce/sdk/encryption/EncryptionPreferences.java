/*
 * Keeps encryption settings and per-database secrets in one private SharedPreferences file. Byte
 * arrays are stored as Base64 strings through setData and read back through getData, and a null
 * array removes the entry. Per-database entries add "_" and the database name to their key. The
 * encrypted flag, the implementation class names, the fixed IV and the rotation interval are
 * shared by all databases. Every write is committed at once.
 */
package com.ibm.mce.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Handles preferences for database encryption.
 */
public class EncryptionPreferences {

    /**
     * All values share one private preferences file.
     */
    private static final String PREFS_NAME = "WCA_ENCRYPTION";
    private static final String FIXED_IV_KEY = "fixedIv";
    private static final String DATABASE_SECRET_KEY = "databaseSecret";
    private static final String DATABASE_ENCRYPTED = "encrypted";
    private static final String ENCRYPTION_IMPL = "encryptionIMpl";
    private static final String KEY_GENERATOR_IMPL = "keyGeneratorImpl";
    private static final String NEXT_KEY_ROTATION_TIME = "nextKeyRotationTime";
    private static final String KEY_ROTATION_INTERVAL = "keyRotationInterval";


    private static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPref(context).edit();
    }

    private static void setData(Context context, String key, byte[] values) {
        SharedPreferences.Editor editor = getEditor(context);
        // Removing the entry makes getData return null, which EncryptionManager reads as no secret
        // stored.
        if (values == null)  {
            editor.remove(key);
        } else {
            editor.putString(key, Base64.encodeToString(values, Base64.DEFAULT));
        }
        // commit writes synchronously before it returns, so the next get sees the new value.
        editor.commit();
    }

    public static byte[] getData(Context context, String key) {
        String data = getSharedPref(context).getString(key, null);
        byte[] res = null;
        if (data != null) {
            // Base64.decode throws IllegalArgumentException on text that is not valid Base64.
            res = Base64.decode(data, Base64.DEFAULT);
        }
        return res;
    }

    public static void setFixedIv(Context context, byte[] fixedIv) {
        setData(context, FIXED_IV_KEY, fixedIv);
    }

    public static byte[] getFixedIv(Context context) {
        return getData(context, FIXED_IV_KEY);
    }

    public static void setDatabaseSecretKey(Context context, String databaseName, byte[] encryptedSecretKey) {
        // Example: database "a.db" uses the key "databaseSecret_a.db".
        setData(context, DATABASE_SECRET_KEY + "_" + databaseName, encryptedSecretKey);
    }

    public static byte[] getDatabaseSecretKey(Context context, String databaseName) {
        return getData(context, DATABASE_SECRET_KEY + "_" + databaseName);
    }

    public static void setDatabaseEncrypted(Context context, boolean encrypted) {
        getEditor(context).putBoolean(DATABASE_ENCRYPTED, encrypted).commit();
    }

    public static boolean isDatabaseEncrypted(Context context) {
        // Defaults to false, so databases stay unencrypted until the flag is set.
        return getSharedPref(context).getBoolean(DATABASE_ENCRYPTED, false);
    }

    public static void setEncryptionImpl(Context context, String className) {
        getEditor(context).putString(ENCRYPTION_IMPL, className).commit();
    }

    public static String getEncryptionImpl(Context context) {
        // Returns null when unset. Class.forName then throws in EncryptionManager, which logs the
        // error and runs without a provider.
        return getSharedPref(context).getString(ENCRYPTION_IMPL, null);
    }

    public static void setKeyGeneratorImpl(Context context, String className) {
        getEditor(context).putString(KEY_GENERATOR_IMPL, className).commit();
    }

    public static String getKeyGeneratorImpl(Context context) {
        return getSharedPref(context).getString(KEY_GENERATOR_IMPL, null);
    }

    public static void setNextKeyRotationTime(Context context, String databaseName, long time) {
        getEditor(context).putLong(NEXT_KEY_ROTATION_TIME + "_" + databaseName, time).commit();
    }

    public static long getNextKeyRotationTime(Context context, String databaseName) {
        // Returns -1 when no time is stored; EncryptionManager rotates only when the value is
        // positive and already past.
        return getSharedPref(context).getLong(NEXT_KEY_ROTATION_TIME + "_" + databaseName, -1l);
    }

    public static void setKeyRotationInterval(Context context, long interval) {
        getEditor(context).putLong(NEXT_KEY_ROTATION_TIME, interval).commit();
    }

    public static long getKeyRotationInterval(Context context) {
        return getSharedPref(context).getLong(NEXT_KEY_ROTATION_TIME, -1l);
    }
}
