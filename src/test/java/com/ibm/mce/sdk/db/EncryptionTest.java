package com.ibm.mce.sdk.db;

import static com.ibm.mce.sdk.db.DbTestSupport.configuration;
import static com.ibm.mce.sdk.db.DbTestSupport.context;
import static com.ibm.mce.sdk.db.DbTestSupport.count;
import static com.ibm.mce.sdk.db.DbTestSupport.reopen;
import static com.ibm.mce.sdk.db.DbTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.encryption.EncryptionAlgorithm;
import com.ibm.mce.sdk.api.encryption.SdkEncryptionProvider;
import com.ibm.mce.sdk.db.custom.CustomSqliteDatabaseImpl;
import com.ibm.mce.sdk.encryption.Android18AndAboveEncryptionAlgorithm;
import com.ibm.mce.sdk.encryption.AndroidMAndAboveEncryptionAlgorithm;
import com.ibm.mce.sdk.encryption.BelowAndroid18EncryptionAlgorithm;
import com.ibm.mce.sdk.encryption.DefaultSdkEncryptionProvider;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;

import androidkeystore.AndroidKeyStoreProvider;
import androidkeystore.AndroidOpenSSLProvider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private static final String DB = DbAdapter.DATABASE_NAME;

    /**
     * The default key generator, noting each PRAGMA key or rekey parameter it makes.
     */
    public static class RecordingKeyGenerator extends DefaultSdkDatabaseSecretKeyGenerator {
        /**
         * Static because the SDK creates the generator from its class name, so the test never
         * holds the instance; setUp clears it.
         */
        static final List<String> params = new ArrayList<>();
        /**
         * The 1-based number of the parameter to break; at 0 no count matches, so nothing fails.
         */
        static int failAt;

        @Override
        public String createPragmaParam(byte[] key) {
            String param = super.createPragmaParam(key);
            params.add(param);
            // the statement with parameter number failAt fails
            return params.size() == failAt ? param + "," : param;
        }
    }

    /**
     * The default algorithm of this platform, with an encrypt that fails while refuse is set.
     */
    public static class RefusingEncryptionProvider implements SdkEncryptionProvider {
        static boolean refuse;

        @Override
        public EncryptionAlgorithm getEncryptionAlgorithm() {
            // A new anonymous subclass is made on each call, so refuse is read at every encrypt
            // rather than once when the provider was created.
            return new AndroidMAndAboveEncryptionAlgorithm() {
                @Override
                public byte[] encrypt(byte[] bytes, String databaseName) throws Exception {
                    if (refuse) {
                        throw new GeneralSecurityException("refused");
                    }
                    return super.encrypt(bytes, databaseName);
                }
            };
        }
    }

    private Context context;
    private final List<String> params = RecordingKeyGenerator.params;
    /**
     * The default provider; a test may switch to RefusingEncryptionProvider before calling
     * startCustom.
     */
    private String encryptionProvider = DefaultSdkEncryptionProvider.class.getName();

    @Before
    public void setUp() {
        // Registers JCA providers so that the AndroidKeyStore key store, used by the algorithms
        // and by the fixed-IV test, can be found on the JVM.
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new AndroidOpenSSLProvider());
        DbTestSupport.forgetSingletons();
        params.clear();
        RecordingKeyGenerator.failAt = 0;
        RefusingEncryptionProvider.refuse = false;
        context = context();
    }

    @After
    public void tearDown() {
        // Closes whatever connection the test left open before the next setUp forgets the
        // singletons.
        DbTestSupport.closeDatabase();
    }

    private void startCustom(boolean encrypted) {
        MceSdkConfiguration configuration = configuration(CustomSqliteDatabaseImpl.class.getName());
        configuration.getDatabaseConfiguration().setEncrypted(encrypted);
        configuration.getDatabaseConfiguration().setKeyGeneratorClassName(RecordingKeyGenerator.class.getName());
        configuration.getDatabaseConfiguration().setEncryptionProviderClassName(encryptionProvider);
        start(configuration);
    }

    @Test
    public void encryptedOpenStoresSecretThatReopenDecrypts() throws Exception {
        startCustom(true);
        ContentValues values = new ContentValues();
        values.put("json", "a");
        DbAdapter.getSQLiteDb(context).insert("events", null, values);

        byte[] stored = EncryptionPreferences.getDatabaseSecretKey(context, DB);
        // Decrypting the stored bytes gives back the 32-byte secret, and the single recorded
        // parameter must be the one the default generator makes from it, which shows the first
        // open was keyed with that secret.
        byte[] secret = new DefaultSdkEncryptionProvider().getEncryptionAlgorithm().decrypt(stored, DB);
        assertEquals(32, secret.length);
        assertEquals(Arrays.asList(new DefaultSdkDatabaseSecretKeyGenerator().createPragmaParam(secret)), params);

        reopen();
        assertEquals(1, count("events"));
        // The reopen keys once more with the same secret and the stored bytes are unchanged, so no
        // new secret was made.
        assertEquals(Arrays.asList(params.get(0), params.get(0)), params);
        assertArrayEquals(stored, EncryptionPreferences.getDatabaseSecretKey(context, DB));
    }

    @Test
    public void pastRotationTimeRekeysWithNewSecret() {
        startCustom(true);
        reopen();
        byte[] stored = EncryptionPreferences.getDatabaseSecretKey(context, DB);
        // A rotation time of 1 ms after the epoch is already past, so the next open rotates.
        EncryptionPreferences.setNextKeyRotationTime(context, DB, 1);

        DbAdapter.getSQLiteDb(context);
        // key with the first secret twice, then rekey with a new one
        assertEquals(3, params.size());
        assertEquals(params.get(0), params.get(1));
        assertNotEquals(params.get(1), params.get(2));
        assertFalse(Arrays.equals(stored, EncryptionPreferences.getDatabaseSecretKey(context, DB)));
        // The next rotation is scheduled in the future again.
        assertTrue(EncryptionPreferences.getNextKeyRotationTime(context, DB) > System.currentTimeMillis());

        // a rekey that fails leaves the secret that the database still has
        byte[] rotated = EncryptionPreferences.getDatabaseSecretKey(context, DB);
        reopen();
        EncryptionPreferences.setNextKeyRotationTime(context, DB, 1);
        // Parameters 1 to 3 came before; the next open keys with parameter 4 and tries the rekey
        // with parameter 5, the broken one, so the stored secret must stay the rotated one.
        RecordingKeyGenerator.failAt = 5;
        DbAdapter.getSQLiteDb(context);
        assertEquals(5, params.size());
        assertArrayEquals(rotated, EncryptionPreferences.getDatabaseSecretKey(context, DB));
    }

    /**
     * A secret whose encryption fails is never applied: not on the first open, nor in place of
     * the key at rotation.
     */
    @Test
    public void secretThatIsNotStoredIsNotApplied() {
        encryptionProvider = RefusingEncryptionProvider.class.getName();
        RefusingEncryptionProvider.refuse = true;
        startCustom(true);
        reopen();
        // Because the secret could not be stored, no key statement was ever made and no secret is
        // kept.
        assertTrue(params.isEmpty());
        assertNull(EncryptionPreferences.getDatabaseSecretKey(context, DB));

        RefusingEncryptionProvider.refuse = false;
        // With refuse lifted, the open in this reopen stores a secret and keys with it as
        // parameter 1, which gives the stored value that the rotation below must keep.
        reopen();
        byte[] stored = EncryptionPreferences.getDatabaseSecretKey(context, DB);
        EncryptionPreferences.setNextKeyRotationTime(context, DB, 1);
        RefusingEncryptionProvider.refuse = true;
        DbAdapter.getSQLiteDb(context);
        // The open adds only a key with the same secret: the new secret could not be stored, so no
        // rekey parameter was made.
        assertEquals(Arrays.asList(params.get(0), params.get(0)), params);
        assertArrayEquals(stored, EncryptionPreferences.getDatabaseSecretKey(context, DB));
    }

    /**
     * Each encryption has an IV of its own, and a secret stored with the fixed IV that all shared
     * before still decrypts.
     */
    @Test
    public void androidMEncryptsWithNewIvAndReadsSecretOfFixedIv() throws Exception {
        AndroidMAndAboveEncryptionAlgorithm algorithm = new AndroidMAndAboveEncryptionAlgorithm();
        algorithm.generateKey(context, DB);
        byte[] secret = new DefaultSdkDatabaseSecretKeyGenerator().generateKey(context);
        // Two encryptions of the same secret differ, which shows that each call uses a new IV.
        assertFalse(Arrays.equals(algorithm.encrypt(secret, DB), algorithm.encrypt(secret, DB)));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Builds a ciphertext in the fixed-IV form: AES-GCM with a 128-bit tag, the key store key
        // for this database and the IV from EncryptionPreferences.getFixedIv.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("wcaDbKey_" + DB, null),
                new GCMParameterSpec(128, EncryptionPreferences.getFixedIv(context)));
        // decrypt must still return the secret from this fixed-IV form.
        assertArrayEquals(secret, algorithm.decrypt(cipher.doFinal(secret), DB));
    }

    /**
     * Turning encryption off removes it through EncryptionManager.clear, which deletes the key
     * store key and the stored secret.
     */
    @Test
    public void encryptionOffRemovesSecretAndKey() throws Exception {
        startCustom(true);
        reopen();
        // Starting again with encryption off, before the next open, is what leads to the removal.
        startCustom(false);

        DbAdapter.getSQLiteDb(context);
        // The open with encryption off adds exactly one parameter to the one from the reopen.
        assertEquals(2, params.size());
        assertNull(EncryptionPreferences.getDatabaseSecretKey(context, DB));
        assertFalse(new DefaultSdkEncryptionProvider().getEncryptionAlgorithm().hasKey(context, DB));
    }

    @Test
    public void eachAlgorithmRoundTripsSecret() throws Exception {
        byte[] secret = new DefaultSdkDatabaseSecretKeyGenerator().generateKey(context);
        // Each algorithm uses its own class name as the database name, so the keys of the three do
        // not collide.
        for (EncryptionAlgorithm algorithm : new EncryptionAlgorithm[] {new AndroidMAndAboveEncryptionAlgorithm(),
                new Android18AndAboveEncryptionAlgorithm(), new BelowAndroid18EncryptionAlgorithm()}) {
            String name = algorithm.getClass().getSimpleName();
            algorithm.generateKey(context, name);
            assertTrue(name, algorithm.hasKey(context, name));
            byte[] encrypted = algorithm.encrypt(secret, name);
            // The ciphertext must differ from the input, so an algorithm that passed the bytes
            // through unchanged would fail.
            assertFalse(name, Arrays.equals(secret, encrypted));
            assertArrayEquals(name, secret, algorithm.decrypt(encrypted, name));
        }
    }

    @Test
    public void belowAndroid18RoundTripsEveryByteAtEveryIndex() throws Exception {
        // 256 * 127 = 32512 bytes, and byte i holds i / 127 cast to byte, so each of the 256 byte
        // values fills a run of 127 indexes and so appears at every index modulo 127; for example
        // bytes[127] is 1 and bytes[32511] is (byte) 255, which is -1.
        byte[] bytes = new byte[256 * 127];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i / 127);
        }
        BelowAndroid18EncryptionAlgorithm algorithm = new BelowAndroid18EncryptionAlgorithm();
        assertArrayEquals(bytes, algorithm.decrypt(algorithm.encrypt(bytes, DB), DB));
    }
}
