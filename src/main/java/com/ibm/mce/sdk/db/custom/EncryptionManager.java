package com.ibm.mce.sdk.db.custom;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabaseSecretKeyGenerator;
import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;
import com.ibm.mce.sdk.api.encryption.SdkEncryptionProvider;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.util.Logger;

import java.io.File;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Manages the secret keys used to encrypt the sdk databases.
 */
public class EncryptionManager {

    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor Corp. 2019, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";

    private static final String TAG = "EncryptionManager";
    protected static EncryptionManager instance;

    private Context context;
    private SdkDatabaseSecretKeyGenerator sdkDatabaseSecretKeyGenerator;
    private SdkEncryptionProvider sdkEncryptionProvider;

    /**
     * Both implementation class names come from preferences and are created by reflection. If
     * either is unset or fails to load, its field stays null and onDatabaseConfigure leaves every
     * database untouched.
     */
    EncryptionManager(Context context) {

        this.context = context;
        try {
            sdkEncryptionProvider = (SdkEncryptionProvider) Class
                .forName(EncryptionPreferences.getEncryptionImpl(context)).newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create sdk encryption provider", e);
        }
        try {
            sdkDatabaseSecretKeyGenerator = (SdkDatabaseSecretKeyGenerator) Class
                .forName(EncryptionPreferences.getKeyGeneratorImpl(context)).newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create sdk key generator", e);
        }
    }

    /**
     * Clear out encryption information
     * @param databaseName name of database
     */
    public void clear(String databaseName) {

        // The key store entry is deleted first. The stored encrypted secret is removed even when
        // that deletion fails.
        Logger.d(TAG, "Clear encryption for: " + databaseName);
        if (sdkEncryptionProvider != null) {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            if (encryptionAlgorithm != null) {
                try {
                    encryptionAlgorithm.deleteKey(context, databaseName);
                    Logger.d(TAG, "Keystore key deleted: " + encryptionAlgorithm.hasKey(context, databaseName));
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to delete key", e);
                }
            }
        }
        EncryptionPreferences.setDatabaseSecretKey(context, databaseName, null);
        Logger.d(TAG, "Deleted secret key for " + databaseName);
    }

    /**
     * On open configure database
     * @param db
     * @param newDb
     */
    public void onDatabaseConfigure(SQLiteDatabase db, boolean newDb) {

        if (sdkEncryptionProvider != null && sdkDatabaseSecretKeyGenerator != null) {
            // Preference entries and key store aliases are keyed by the file name only, not the
            // full path.
            String name = new File(db.getPath()).getName();

            Logger.d(TAG, "Configuring database: " + name);
            if (EncryptionPreferences.isDatabaseEncrypted(context)) {
                long now = System.currentTimeMillis();
                long nextKeyRotation = EncryptionPreferences.getNextKeyRotationTime(context, name);
                boolean newKey = false;
                SecretKeyPair pair = new SecretKeyPair();
                pair.setEncryptedSecretKey(EncryptionPreferences.getDatabaseSecretKey(context, name));
                // No stored secret means this is the first encrypted open, or the first since
                // clear. A fresh secret is made and its encrypted form stored. A secret that could
                // not be stored is not applied: the file stays without a key, and the next open
                // that stores one rekeys it.
                if (pair.getEncryptedSecretKey() == null) {
                    newKey = generateSecretDatabaseKeyPair(name, now, pair);
                    if (!newKey) {
                        return;
                    }
                } else {
                    decryptDatabaseSecretKey(name, pair);
                }
                boolean rekey = false;
                // A new secret on an existing file means its content was written without a key, so
                // rekey applies the key to it. key is used for a new file or one already keyed.
                if (!newDb && newKey) {
                    rekey = true;
                }
                String sql = "PRAGMA " + (rekey ? "rekey" : "key") + " = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(pair.getSecretKey());
                db.execSQL(sql);
                // Rotation runs only after the current key is applied, because rekey needs a
                // readable database. An unset rotation time reads -1, which never rotates.
                if (nextKeyRotation > 0 && nextKeyRotation < now) {
                    rekey(db, name, now);
                }
            } else if (EncryptionPreferences.getDatabaseSecretKey(context, name) != null){
                unEncrypt(db, name);
            }
        }
    }

    /**
     * Unencrypt a database
     * @param db
     * @param databaseName
     */
    private void unEncrypt(SQLiteDatabase db, String databaseName) {

        try {
            SecretKeyPair pair = new SecretKeyPair();
            pair.setEncryptedSecretKey(EncryptionPreferences.getDatabaseSecretKey(context, databaseName));
            decryptDatabaseSecretKey(databaseName, pair);
            db.execSQL("PRAGMA key = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(pair.getSecretKey()));
            db.execSQL("PRAGMA rekey = ''");
            clear(databaseName);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to remove encryption", e);
        }
    }

    /**
     * Generate next key for database and rekey
     * @param db
     * @param databaseName
     * @param now
     */
    private void rekey(SQLiteDatabase db, String databaseName, long now) {
        byte[] encryptedSecretKey = EncryptionPreferences.getDatabaseSecretKey(context, databaseName);
        try {
            SecretKeyPair pair = new SecretKeyPair();
            // This stores the new encrypted secret and advances the rotation time before the
            // database is rekeyed with it. A secret that could not be stored is not applied.
            if (generateSecretDatabaseKeyPair(databaseName, now, pair)) {
                db.execSQL("PRAGMA rekey = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(pair.getSecretKey()));
            }
        } catch (Exception e) {
            // The database keeps its key, so the secret stored for it stays the one it had
            EncryptionPreferences.setDatabaseSecretKey(context, databaseName, encryptedSecretKey);
            Logger.e(TAG, "Failed to generate next key", e);
        }
    }

    /**
     * Decrypt secret key
     * @param databaseName
     * @param pair key pair (encrypted secret/secret)
     */
    private void decryptDatabaseSecretKey(String databaseName, SecretKeyPair pair) {

        try {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            // A wrapping key generated here is not the one that encrypted the stored secret.
            // decrypt then throws, and the pair's secret stays null.
            if (!encryptionAlgorithm.hasKey(context, databaseName)) {
                sdkEncryptionProvider.getEncryptionAlgorithm().generateKey(context, databaseName);
            }
            pair.setSecretKey(encryptionAlgorithm.decrypt(pair.getEncryptedSecretKey(), databaseName));
        } catch (Exception e) {
            Logger.e(TAG, "Failed to decrypt secret key", e);
        }
    }

    /**
     * Generate secret database key
     * @param databaseName
     * @param now time
     * @param pair output key pair (secret / encrypted secret)
     * @return true if created and stored new secret database key
     */
    private boolean generateSecretDatabaseKeyPair(String databaseName, long now, SecretKeyPair pair) {

        // Steps run in order: make the secret, ensure a wrapping key, encrypt, store. true is
        // returned only once the store is done. If a later step throws, the pair may hold a secret
        // that was never stored.
        boolean newKey = false;
        try {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            pair.setSecretKey(sdkDatabaseSecretKeyGenerator.generateKey(context));
            if (!encryptionAlgorithm.hasKey(context, databaseName)) {
                sdkEncryptionProvider.getEncryptionAlgorithm().generateKey(context, databaseName);
            }
            pair.setEncryptedSecretKey(encryptionAlgorithm.encrypt(pair.getSecretKey(), databaseName));
            EncryptionPreferences.setDatabaseSecretKey(context, databaseName, pair.getEncryptedSecretKey());
            newKey = true;
            // Example: interval 86400000 and now T store T + 86400000. An unset interval reads -1,
            // so T - 1 is stored and the next open rotates.
            EncryptionPreferences.setNextKeyRotationTime(context, databaseName, now + EncryptionPreferences.getKeyRotationInterval(context));
        } catch (Exception e) {
            Logger.e(TAG, "Failed to generate secret key", e);
        }

        return newKey;
    }

    /**
     * @param context can be application context
     * @return EncryptionManager
     */
    public static synchronized EncryptionManager getInstance(Context context) {
        // Only the first caller's context is kept for the life of the process; later contexts are
        // ignored.
        if (instance == null)
            instance = new EncryptionManager(context);

        return instance;
    }

    /**
     * Secret Key Pair
     */
    static class SecretKeyPair {
        /**
         * Holds a plain database secret and its encrypted form. The helper methods fill it as an
         * output.
         */
        private byte[] secretKey;
        private byte[] encryptedSecretKey;

        public SecretKeyPair() {
        }

        public byte[] getSecretKey() {
            return secretKey;
        }

        public void setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
        }

        public byte[] getEncryptedSecretKey() {
            return encryptedSecretKey;
        }

        public void setEncryptedSecretKey(byte[] encryptedSecretKey) {
            this.encryptedSecretKey = encryptedSecretKey;
        }
    }

}
