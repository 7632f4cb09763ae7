/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider (stubs/), which the JVM lacks: an
 * in-memory KeyStore, and an EC KeyPairGenerator that takes a KeyGenParameterSpec and keeps the
 * new key under the spec's alias with a self-signed certificate. It also plays the device's
 * "AndroidCAStore", the system trust store, with this machine's own CA certificates (the JDK's
 * cacerts) under their aliases. The host registers it.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Registers a fresh instance, replacing one that an earlier Robolectric sandbox left. */
    public static void register() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        /**
         * Only the spec is kept; its key size and other settings never reach the key, unlike
         * Android, which applies them.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Always a 256-bit EC key here, whatever size the spec asks for.
                generator.initialize(256);
                KeyPair pair = generator.generateKeyPair();
                org.bouncycastle.asn1.x500.X500Name subject =
                        new org.bouncycastle.asn1.x500.X500Name(spec.getCertificateSubject().getName());
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, spec.getCertificateSerialNumber(),
                                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new Object[]{pair.getPrivate(), new Certificate[]{certificate}, new Date()});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        Map<String, Object[]> entries = ENTRIES;

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return entries.containsKey(alias) ? (Key) entries.get(alias)[0] : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return entries.containsKey(alias) ? ((Certificate[]) entries.get(alias)[1]).clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return entries.containsKey(alias) ? (Date) entries.get(alias)[2] : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys come from the EC KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys come from the EC KeyPairGenerator");
        }

        /**
         * Storing a certificate entry throws here, while Android's keystore accepts one.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys come from the EC KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias) && entries.get(alias)[0] != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.containsKey(alias) && entries.get(alias)[0] == null;
        }

        /**
         * Always null in this stub, whereas Android's keystore looks up the alias that holds the
         * certificate.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore lives in memory");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
        }
    }

    public static final class CaStore extends Store {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try {
                KeyStore cacerts = KeyStore.getInstance(
                        new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
                entries = new ConcurrentHashMap<>();
                // Aliases are the JDK's own, without the "system:" or "user:" prefixes that
                // Android's AndroidCAStore uses.
                for (String alias : Collections.list(cacerts.aliases())) {
                    entries.put(alias, new Object[]{null, new Certificate[]{cacerts.getCertificate(alias)},
                            cacerts.getCreationDate(alias)});
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }
}
