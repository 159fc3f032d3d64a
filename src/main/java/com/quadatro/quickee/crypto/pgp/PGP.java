/*
 * Encrypts, signs, decrypts and verifies OpenPGP messages held fully in memory, using Bouncy
 * Castle's lightweight operators. Encryption goes to an encryption-capable key from the current
 * tenant app's public ring, which is read from config and cached per app ID. Signing and
 * decryption use a single private ring that is hex-decoded at startup and unlocked with one
 * configured password. decrypt buffers its input, and when it finds a one-pass signature list
 * where it expected literal data, it passes the same bytes to decryptAndVerify. Both decryption
 * paths report their outcome through DecryptionOutput and its Status.
 */
package com.quadatro.quickee.crypto.pgp;

import com.quadatro.quickee.cache.Cache;
import com.quadatro.quickee.configuration.Config;
import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.TenantIdHolder;
import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.crypto.pgp.PGP.DecryptionOutput.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-scoped, so one instance, with its private-key cache and default secret key, serves
 * every request. Only the public ring varies between calls, and it is chosen by the tenant app ID.
 */
@ApplicationScoped
public class PGP {
    private static final Logger L = LoggerFactory.getLogger(PGP.class);

    /**
     * Cache namespace that keeps the public-ring entries apart from other cached values.
     */
    private static final String NAMESPACE = "PGP_KEY_NAMESPACE";
    /**
     * Serves both as the config key for the hex-encoded public ring and as that ring's cache key.
     */
    private static final String PGP_PUBLIC_KEY_KEY = "pgp.public.key";
    // Packet buffer of the generators; any message length streams through it
    private static final int BUFFER_SIZE = 1 << 16;

    /**
     * Binary private key ring, decoded once in init. Every secret-key lookup parses it again.
     */
    private byte[] privateKeyRing;
    /**
     * Master secret key of the first private ring. extractFirstSecretKey fills it on first use,
     * and it is used for signing.
     */
    private PGPSecretKey defaultSecretKey;
    /**
     * Maps a key ID to its unlocked private key, and also stores null for IDs that are not in the
     * ring, so a repeated ID skips ring parsing and password decryption. The map is synchronized
     * because the single instance is shared across concurrent calls.
     */
    private final Map<Long, PGPPrivateKey> privateKeyCache = Collections.synchronizedMap(new HashMap<>());

    @Inject
    @Config("pgp.private.key")
    private String privateKeyConfig;
    @Inject
    @Config("pgp.private.key.password")
    private String privateKeyPassword;
    @Inject
    private TenantIdHolder tIdHolder;
    @Inject
    private Cache cache;
    @Inject
    private ConfigManager configManager;

    @PostConstruct
    private void init() {
        // Runs after injection, so privateKeyConfig is already set. The ring is decoded only here,
        // so a config change made later does not reach this instance.
        privateKeyRing = DataHelper.hexStringToByteArray(privateKeyConfig);
    }

    /**
     * Returns the public ring bytes for the current app. A cache hit is returned as is; on a miss,
     * the hex string is read from ConfigManager, decoded and stored for the next call.
     */
    private byte[] getPublicKeyRing() {
        byte[] publicKey = cache.get(PGP_PUBLIC_KEY_KEY, tIdHolder.getAppId(), NAMESPACE, byte[].class);
        if (publicKey == null) {
            publicKey = DataHelper.hexStringToByteArray(configManager.get(String.class, PGP_PUBLIC_KEY_KEY, tIdHolder.getAppId()));
            cache.put(PGP_PUBLIC_KEY_KEY, publicKey, tIdHolder.getAppId(), NAMESPACE);
        }
        return publicKey;
    }

    /**
     * Decrypts a message that should contain a one-pass signature list, literal data and a
     * signature list, then verifies each one-pass signature whose key is in the app's public ring.
     * Clear data is returned only when the final status is DECRYPTED_AND_VERIFIED, and the input
     * may be armored or binary because getDecoderStream detects both.
     */
    @SuppressWarnings("unchecked")
    public DecryptionOutput decryptAndVerify(InputStream dataIn) throws IOException, NoSuchProviderException, SignatureException, PGPException {
        DecryptionOutput result = new DecryptionOutput();

        Security.addProvider(new BouncyCastleProvider());

        dataIn = PGPUtil.getDecoderStream(dataIn);
        PGPObjectFactory pgpF = new PGPObjectFactory(dataIn, new BcKeyFingerprintCalculator());
        PGPEncryptedDataList enc;

        Object pgpObject = pgpF.nextObject();
        //
        // the first object might be a PGP marker packet.
        //
        enc = (pgpObject instanceof PGPEncryptedDataList) ? (PGPEncryptedDataList) pgpObject : (PGPEncryptedDataList) pgpF.nextObject();

        // Find the secret key
        Iterator<PGPPublicKeyEncryptedData> encryptedDataObjects = enc.getEncryptedDataObjects();
        PGPPrivateKey privateKey = null;
        PGPPublicKeyEncryptedData publicKeyEncryptedData = null;
        // Tries recipients in order and stops at the first whose key ID yields a private key.
        // publicKeyEncryptedData keeps that recipient for decryption and for the integrity check
        // later on.
        while (privateKey == null && encryptedDataObjects.hasNext()) {
            publicKeyEncryptedData = encryptedDataObjects.next();
            privateKey = findPrivateKey(publicKeyEncryptedData.getKeyID());
        }
        // Reached when no recipient's key ID is in the private ring, or when the message lists no
        // recipients.
        if (privateKey == null) {
            result.setStatus(Status.SECRET_KEY_FOR_MESSAGE_NOT_FOUND);
            return result;
        }
        // Get clear data stream
        BcPublicKeyDataDecryptorFactory decryptorFactory = new BcPublicKeyDataDecryptorFactory(privateKey);
        InputStream clear = publicKeyEncryptedData.getDataStream(decryptorFactory);
        PGPObjectFactory plainFactory = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());

        PGPOnePassSignatureList onePassSignatureList = null;
        PGPSignatureList signatureList = null;
        Object message = plainFactory.nextObject();
        ByteArrayOutputStream actualOutput = new ByteArrayOutputStream();

        // Walks the decrypted packets in order. A compressed packet replaces the factory with one
        // over its contents, so later packets are read from inside the compressed stream, and its
        // first inner object is classified in the same pass.
        while (message != null) {
            if (message instanceof PGPCompressedData) {
                PGPCompressedData compressedData = (PGPCompressedData) message;

                plainFactory = new PGPObjectFactory(compressedData.getDataStream(), new BcKeyFingerprintCalculator());
                message = plainFactory.nextObject();
            }

            if (message instanceof PGPLiteralData) {
                // have to read it and keep it somewhere.
                Streams.pipeAll(((PGPLiteralData) message).getInputStream(), actualOutput);
            } else if (message instanceof PGPOnePassSignatureList) {
                onePassSignatureList = (PGPOnePassSignatureList) message;
            } else if (message instanceof PGPSignatureList) {
                signatureList = (PGPSignatureList) message;
            } else {
                // Any packet other than these three ends decryption here, with no clear data.
                result.setStatus(Status.UNKNOWN_MESSAGE_TYPE);
                return result;
            }
            message = plainFactory.nextObject();
        }
        actualOutput.close();
        PGPPublicKey publicKey = null;
        // The whole literal body is buffered because each signature is checked over it after the
        // packet loop.
        byte[] output = actualOutput.toByteArray();
        // Both lists are required: the one-pass list supplies the key IDs and hash setup, and the
        // signature list supplies the signature values, paired by index.
        if (onePassSignatureList == null || signatureList == null) {
            result.setStatus(Status.SIGNATURE_NOT_FOUND);
        } else {
            // One-pass signature i is checked against signature i. A later signature overwrites
            // the status set by an earlier one, and a signature whose key is not in the ring
            // leaves the status unchanged. Example: with two signatures, if the first verifies and
            // the second's key is unknown, the status stays DECRYPTED_AND_VERIFIED; if the
            // second's key is known and its check fails, the status becomes VERIFICATION_FAILED.
            for (int i = 0; i < onePassSignatureList.size(); i++) {
                PGPOnePassSignature ops = onePassSignatureList.get(i);
                // Set before the key lookup, so it holds the decimal key ID of the last one-pass
                // signature even when that key is absent from the ring.
                result.setVerifier(Long.toString(ops.getKeyID()));
                // The ring collection is rebuilt from the cached bytes on every iteration.
                PGPPublicKeyRingCollection pgpRing = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(getPublicKeyRing())));
                publicKey = pgpRing.getPublicKey(ops.getKeyID());
                if (publicKey != null) {
                    ops.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
                    ops.update(output);
                    PGPSignature signature = signatureList.get(i);
                    if (ops.verify(signature)) {

                        // Every user ID is logged, but signer ends up holding the last one the
                        // iterator returns.
                        Iterator<String> userIds = publicKey.getUserIDs();
                        while (userIds.hasNext()) {
                            String userId = userIds.next();
                            result.setSigner(userId);
                            L.debug("Signed by: " + userId);
                        }

                        result.setStatus(Status.DECRYPTED_AND_VERIFIED);
                        L.debug("Signature verified");
                    } else {
                        result.setStatus(Status.VERIFICATION_FAILED);
                    }
                }
            }
            // This runs only after the literal data has been read to its end, which the check
            // needs. A failure here overrides any verification status.
            if (publicKeyEncryptedData.isIntegrityProtected()) {
                if (!publicKeyEncryptedData.verify()) {
                    result.setStatus(Status.INTEGRITY_PROTECTED_BUT_LOST);
                    return result;
                }
            }
            // Null here means that no one-pass signature had its key in the public ring.
            if (result.getStatus() == null) {
                result.setStatus(Status.SIGNATURE_NOT_FOUND);
            } else if (result.getStatus() == Status.DECRYPTED_AND_VERIFIED) {
                result.setClearData(output);
            }
        }
        return result;
    }

    /**
     * Decrypts a message and returns its literal data with status DECRYPTED. It examines only the
     * first packet inside the encryption, after unwrapping at most one level of compression.
     */
    public DecryptionOutput decrypt(InputStream dataIn) throws IOException, NoSuchProviderException, SignatureException, PGPException {
        DecryptionOutput result = new DecryptionOutput();
        ByteArrayOutputStream clearMessageStream = new ByteArrayOutputStream();

        Security.addProvider(new BouncyCastleProvider());
        // Buffer the input so a signed message can be handed on whole to decryptAndVerify
        byte[] rawData = Streams.readAll(dataIn);
        dataIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(rawData));
        PGPObjectFactory pgpF = new PGPObjectFactory(dataIn, new BcKeyFingerprintCalculator());
        PGPEncryptedDataList enc;

        Object o = pgpF.nextObject();
        //
        // the first object might be a PGP marker packet.
        //
        enc = (o instanceof PGPEncryptedDataList) ? (PGPEncryptedDataList) o : (PGPEncryptedDataList) pgpF.nextObject();

        // Find the secret key
        Iterator<PGPPublicKeyEncryptedData> it = enc.getEncryptedDataObjects();
        PGPPrivateKey sKey = null;

        PGPPublicKeyEncryptedData pbe = null;
        // Uses the same first-match recipient search as decryptAndVerify.
        while (sKey == null && it.hasNext()) {
            pbe = it.next();
            sKey = findPrivateKey(pbe.getKeyID());
        }
        if (sKey == null) {
            result.setStatus(Status.SECRET_KEY_FOR_MESSAGE_NOT_FOUND);
            return result;
        }
        // Get clear data stream
        BcPublicKeyDataDecryptorFactory decryptorFactory = new BcPublicKeyDataDecryptorFactory(sKey);
        InputStream clear = pbe.getDataStream(decryptorFactory);
        PGPObjectFactory plainFact = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());
        Object message = plainFact.nextObject();

        // Only one level is unwrapped, so a compressed packet nested inside another ends as
        // UNKNOWN_MESSAGE_TYPE.
        if (message instanceof PGPCompressedData) {
            PGPCompressedData cData = (PGPCompressedData) message;
            PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator());
            message = pgpFact.nextObject();
        }

        if (message instanceof PGPLiteralData) {
            Streams.pipeAll(((PGPLiteralData) message).getInputStream(), clearMessageStream);
            // The integrity check comes after the literal stream has been piped in full, because
            // it needs the whole decrypted body.
            if (pbe.isIntegrityProtected()) {
                if (!pbe.verify()) {
                    result.setStatus(Status.INTEGRITY_PROTECTED_BUT_LOST);
                    return result;
                }
            }
            result.setStatus(Status.DECRYPTED);
            clearMessageStream.close();
            result.setClearData(clearMessageStream.toByteArray());
        } else if (message instanceof PGPOnePassSignatureList) {
            L.debug("Encrypted message contains a signed message, not literal data.\nCalling decryptAndVerify...");
            // Starts again from the raw bytes, so the message is decrypted a second time; on this
            // pass the private key comes from privateKeyCache.
            return decryptAndVerify(new ByteArrayInputStream(rawData));
        } else {
            result.setStatus(Status.UNKNOWN_MESSAGE_TYPE);
        }
        return result;
    }
    /**
     * Unlocks a secret key with the configured password. A null key, which findSecretKey returns
     * for an unknown ID, gives null instead of an exception.
     */
    private PGPPrivateKey findPrivateKey(PGPSecretKey pgpSecretKey)
            throws IOException, PGPException, NoSuchProviderException {
        if (pgpSecretKey == null) {
            return null;
        }
        BcPBESecretKeyDecryptorBuilder decryptorBuilder = new BcPBESecretKeyDecryptorBuilder(
                new BcPGPDigestCalculatorProvider());
        PBESecretKeyDecryptor decryptor = decryptorBuilder.build(privateKeyPassword.toCharArray());

        return pgpSecretKey.extractPrivateKey(decryptor);
    }

    /**
     * Using containsKey instead of a null check makes cached null entries count as hits, so an
     * unknown ID is not searched again.
     */
    private PGPPrivateKey findPrivateKey(long keyId)
            throws PGPException, IOException, NoSuchProviderException {
        if (!privateKeyCache.containsKey(keyId)) {
            privateKeyCache.put(keyId, findPrivateKey(findSecretKey(keyId)));
        }
        return privateKeyCache.get(keyId);
    }


    /**
     * Parses the private ring afresh on each call and returns the secret key with this ID from any
     * ring in it, or null.
     */
    private PGPSecretKey findSecretKey(long keyId) throws PGPException, IOException {
        // Get secret key collection from secret key ring
        PGPSecretKeyRingCollection pgpSecretKeyRingCollection =
                new BcPGPSecretKeyRingCollection(
                        PGPUtil.getDecoderStream(new ByteArrayInputStream(privateKeyRing)));

        return pgpSecretKeyRingCollection.getSecretKey(keyId);
    }

    /**
     * Memoizes the master secret key of the first ring. An empty ring collection throws
     * IllegalArgumentException and leaves the field null, so the next call tries again.
     */
    private PGPSecretKey extractFirstSecretKey() throws IOException, PGPException {
        if (defaultSecretKey == null) {
            // Get secret key collection from secret key ring
            PGPSecretKeyRingCollection pgpSecretKeyRingCollection =
                    new BcPGPSecretKeyRingCollection(
                            PGPUtil.getDecoderStream(new ByteArrayInputStream(privateKeyRing)));

            Iterator<PGPSecretKeyRing> keyRings = pgpSecretKeyRingCollection.getKeyRings();
            if (keyRings.hasNext()) {
                PGPSecretKeyRing secretKeyRing = keyRings.next();
                defaultSecretKey = secretKeyRing.getSecretKey();
            } else {
                throw new IllegalArgumentException("No secret key ring found in key ring collection");
            }
        }
        return defaultSecretKey;
    }

    /**
     * Builds an armored message in which AES-256 encryption with an integrity packet wraps ZIP
     * compression. Inside the compression come a one-pass signature header, the literal data and
     * the final signature, which is the layout decryptAndVerify reads back. Signing uses the first
     * private ring's master key with SHA-256.
     */
    public byte[] encryptAndSign(byte[] clearData) throws Exception {
        ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
        // Picks the first encryption-capable key in the current app's public ring.
        PGPPublicKey encKey = findPublicKey(null);
        Security.addProvider(new BouncyCastleProvider());

        ArmoredOutputStream out =
                new ArmoredOutputStream(finalOut);

        BcPGPDataEncryptorBuilder encryptorBuilder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true);

        PGPEncryptedDataGenerator encryptedDataGenerator =
                new PGPEncryptedDataGenerator(encryptorBuilder);

        PGPKeyEncryptionMethodGenerator generator = new BcPublicKeyKeyEncryptionMethodGenerator(encKey);
        encryptedDataGenerator.addMethod(generator);

        OutputStream encryptedOut = encryptedDataGenerator.open(out, new byte[BUFFER_SIZE]);

        // Init compressed data generator writing compressed data to the encrypted stream
        PGPCompressedDataGenerator compressedDataGenerator =
                new PGPCompressedDataGenerator(
                        PGPCompressedDataGenerator.ZIP);
        OutputStream compressedOut = compressedDataGenerator.open(encryptedOut);
        PGPSecretKey pgpSecretKey = extractFirstSecretKey();
        PGPPrivateKey pgpPrivateKey = findPrivateKey(pgpSecretKey);

        // Init signature
        PGPContentSignerBuilder signerBuilder =
                new BcPGPContentSignerBuilder(pgpSecretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256);
        PGPSignatureGenerator signatureGenerator =
                new PGPSignatureGenerator(signerBuilder);
        // BINARY_DOCUMENT hashes the bytes unchanged, which matches the BINARY literal packet
        // written below.
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);

        // The signing key's first user ID goes into the hashed signer-user-ID subpacket. A key
        // with no user ID makes next() throw NoSuchElementException.
        String userId = pgpSecretKey.getPublicKey().getUserIDs().next();
        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
        spGen.setSignerUserID(false, userId);
        signatureGenerator.setHashedSubpackets(spGen.generate());

        // Start one pass signature
        signatureGenerator.generateOnePassVersion(false).encode(compressedOut);

        // Init literal data generator
        PGPLiteralDataGenerator literalDataGenerator =
                new PGPLiteralDataGenerator();
        OutputStream literalOut =
                literalDataGenerator.open(
                        compressedOut,
                        PGPLiteralData.BINARY,
                        "payload",
                        new Date(),
                        new byte[BUFFER_SIZE]);

        // Read the clear data, write it to the literal data stream and pass it to the signature generator
        InputStream inputFileStream = new ByteArrayInputStream(clearData);
        // The buffer is sized to the whole payload, so the loop normally copies it in one read.
        // For 10 bytes, the first read returns 10 and the next returns -1; an empty payload stops
        // the loop at once and yields an empty literal packet.
        byte[] buf = new byte[clearData.length];
        int len;

        while ((len = inputFileStream.read(buf, 0, buf.length)) > 0) {
            literalOut.write(buf, 0, len);
            // The same bytes go to the literal stream and to the signature, which is why
            // verification over the literal body matches.
            signatureGenerator.update(buf, 0, len);
        }

        // Close the literal data generator
        literalOut.close();
        // Layers are closed innermost first. Each close flushes its packet's tail into the
        // enclosing stream, so closing an outer layer first would cut off the inner packets.
        literalDataGenerator.close();

        // Generate signature and write it to the compressed data stream
        signatureGenerator.generate().encode(compressedOut);

        // Close the compressed data generator
        compressedOut.close();
        compressedDataGenerator.close();

        // Write encrypted and compressed data to encrypted data stream
        encryptedOut.close();
        encryptedDataGenerator.close();

        // Close the input stream
        inputFileStream.close();
        // Closing the armor writes its checksum and footer, so the byte array is complete only
        // after this call.
        out.close();
        return finalOut.toByteArray();
    }

    /**
     * Uses the same layering as encryptAndSign but without the signature packets, which is the
     * layout decrypt reads directly.
     */
    public byte[] encrypt(byte[] clearData) throws IOException, PGPException, NoSuchProviderException {
        ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
        PGPPublicKey encKey = findPublicKey(null);
        Security.addProvider(new BouncyCastleProvider());

        ArmoredOutputStream out =
                new ArmoredOutputStream(finalOut);

        BcPGPDataEncryptorBuilder encryptorBuilder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true);

        PGPEncryptedDataGenerator encryptedDataGenerator =
                new PGPEncryptedDataGenerator(encryptorBuilder);

        PGPKeyEncryptionMethodGenerator generator = new BcPublicKeyKeyEncryptionMethodGenerator(encKey);
        encryptedDataGenerator.addMethod(generator);

        OutputStream encryptedOut = encryptedDataGenerator.open(out, new byte[BUFFER_SIZE]);

        // Init compressed data generator writing compressed data to the encrypted stream
        PGPCompressedDataGenerator compressedDataGenerator =
                new PGPCompressedDataGenerator(
                        PGPCompressedDataGenerator.ZIP);
        OutputStream compressedOut = compressedDataGenerator.open(encryptedOut);

        // Init literal data generator
        PGPLiteralDataGenerator literalDataGenerator =
                new PGPLiteralDataGenerator();
        OutputStream literalOut =
                literalDataGenerator.open(
                        compressedOut,
                        PGPLiteralData.BINARY,
                        "payload",
                        new Date(),
                        new byte[BUFFER_SIZE]);

        // Read the clear data and write it to the literal data stream
        InputStream inputFileStream = new ByteArrayInputStream(clearData);
        // Sized to the whole payload, as in encryptAndSign, so one read normally copies
        // everything.
        byte[] buf = new byte[clearData.length];
        int len;

        while ((len = inputFileStream.read(buf)) > 0) {
            literalOut.write(buf, 0, len);
        }

        // Close the literal data generator
        literalOut.close();
        literalDataGenerator.close();

        // Close the compressed data generator
        compressedOut.close();
        compressedDataGenerator.close();

        // Write encrypted and compressed data to encrypted data stream
        encryptedOut.close();
        encryptedDataGenerator.close();

        // Close the input stream
        inputFileStream.close();
        out.close();
        return finalOut.toByteArray();
    }

    /**
     * Scans every ring; the publicKey guard keeps the first encryption-capable key found, so later
     * rings are visited but not chosen. With a null keyId that key is returned. Otherwise the ID
     * is looked up in ring, which holds the last ring iterated. Both callers pass null.
     */
    private PGPPublicKey findPublicKey(Long keyId)
            throws PGPException, IOException {
        ByteArrayInputStream publicKeyRingStream = new ByteArrayInputStream(getPublicKeyRing());
        PGPPublicKeyRingCollection pgpPublicKeyRingCollection =
                new BcPGPPublicKeyRingCollection(
                        PGPUtil.getDecoderStream(publicKeyRingStream));

        PGPPublicKey publicKey = null;
        Iterator<PGPPublicKeyRing> keyRings = pgpPublicKeyRingCollection.getKeyRings();
        Iterator<PGPPublicKey> keyIterator;
        PGPPublicKeyRing ring = null;
        while (keyRings.hasNext()) {
            ring = keyRings.next();
            keyIterator = ring.getPublicKeys();
            while (publicKey == null && keyIterator.hasNext()) {
                PGPPublicKey tempKey = keyIterator.next();
                if (tempKey.isEncryptionKey()) {
                    publicKey = tempKey;
                }
            }
        }
        return keyId == null ? publicKey : ring.getPublicKey(keyId);
    }

    /**
     * Mutable result of both decryption methods; every return path sets a status. clearData is set
     * only with DECRYPTED or DECRYPTED_AND_VERIFIED.
     */
    public static final class DecryptionOutput {
        private byte[] clearData;
        private Status status;
        private String signer;
        private String verifier;

        public DecryptionOutput() {
        }

        public byte[] getClearData() {
            return clearData;
        }

        public void setClearData(byte[] clearData) {
            this.clearData = clearData;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getSigner() {
            return signer;
        }

        public void setSigner(String signer) {
            this.signer = signer;
        }

        public String getVerifier() {
            return verifier;
        }

        public void setVerifier(String verifier) {
            this.verifier = verifier;
        }

        /**
         * INTEGRITY_PROTECTED_BUT_LOST means the integrity packet check failed.
         * SIGNATURE_NOT_FOUND also covers messages whose signing keys are all absent from the
         * public ring.
         */
        public enum Status {
            DECRYPTED,
            DECRYPTED_AND_VERIFIED,
            VERIFICATION_FAILED,
            UNKNOWN_MESSAGE_TYPE,
            SIGNATURE_NOT_FOUND,
            SECRET_KEY_FOR_MESSAGE_NOT_FOUND,
            INTEGRITY_PROTECTED_BUT_LOST
        }
    }
}
