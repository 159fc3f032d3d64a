/*
 * Drives the library's data-at-rest schemes over HTTP and reads the raw column to see what an
 * encrypted Card field stores. It then checks PGP: round trips, signing, the packet layout and
 * algorithms of its output, a message for two recipients, a tenant without a private key, and the
 * decrypted parameter on a resource. PGP keys are made once per run and imported as hex through
 * the Impex endpoint: one tenant gets both halves and other-app gets only a public key. Static
 * fields carry the keys between the two PGP tests.
 */
package com.quadatro.quickee.it;

import static com.quadatro.quickee.it.Deployments.await;
import static com.quadatro.quickee.it.Deployments.send;
import static com.quadatro.quickee.it.Deployments.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.TenantIdHolder;
import com.quadatro.quickee.crypto.DataAtRestAsymmetricCrypto;
import com.quadatro.quickee.crypto.pgp.PGP;
import com.quadatro.quickee.crypto.pgp.PGP.DecryptionOutput;
import com.quadatro.quickee.crypto.pgp.PgpDecrypt;
import com.quadatro.quickee.crypto.pgp.PgpDecryptParams;
import com.quadatro.quickee.response.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Crypto schemes over HTTP, encrypted entity fields and PGP in the deployed war.
 */
@RunWith(Arquillian.class)
public class CryptoIT {

    /**
     * The body arrives as PGP text and the method sees it decrypted; when it can't be decrypted
     * the test expects code 901 with the decryption status instead.
     */
    @Path("orders")
    public static class OrderResource {
        @POST
        @PgpDecryptParams
        public BaseResponse<String> order(@PgpDecrypt String message) {
            BaseResponse<String> response = new BaseResponse<>(0, "ordered");
            response.setEntity(message);
            return response;
        }
    }

    @Deployment
    public static WebArchive deployment() {
        return Deployments.quickee(Card.class, Store.class, OrderResource.class);
    }

    @ArquillianResource
    private URL base;
    @Inject
    private DataAtRestAsymmetricCrypto crypto;
    @Inject
    private Store store;
    @Inject
    private PGP pgp;
    @Inject
    private TenantIdHolder tenantIdHolder;
    @Inject
    private ConfigManager configManager;

    /**
     * Each version has a private and a public half, put separately through the crypto endpoint
     * with the key and the cipher transformation.
     */
    private void putScheme(int version, boolean isPrivate, String key, String algorithm) throws Exception {
        send("PUT", new URL(base, "api/crypto/" + version + "?private=" + isPrivate), "application/xml",
                "<cryptoConfig><version>" + version + "</version><algorithm>" + algorithm + "</algorithm><key>"
                + key + "</key></cryptoConfig>");
    }

    /**
     * Answers the id generated on persist.
     */
    private Long save(String number) {
        Card card = new Card();
        card.number = number;
        return store.persist(card).id;
    }

    /**
     * A native query skips the converter, so this is the stored ciphertext, not the number.
     */
    private String stored(Long id) {
        return (String) store.nativeValue("SELECT number FROM Card WHERE id = ?1", id);
    }

    @Test
    public void schemesOverHttpEncryptEntityFields() throws Exception {
        // Two 16-byte ASCII keys in Base64, a 128-bit AES key each.
        String key1 = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        String key2 = Base64.getEncoder().encodeToString("fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
        // Version 1 gets both halves and becomes the current public scheme.
        putScheme(1, true, key1, "AES/ECB/PKCS5Padding");
        putScheme(1, false, key1, "AES/ECB/PKCS5Padding");
        assertEquals(Integer.valueOf(1), crypto.getCurrentPublicScheme().getVersion());
        Long first = save("4111111111111111");
        // Stored values start with the scheme version and an underscore.
        assertTrue(stored(first).startsWith("1_"));
        assertNotEquals("4111111111111111", stored(first));

        // Only the public half of version 2: current stays 1 until the private half follows, so
        // both halves must be present before a version takes over.
        putScheme(2, false, key2, "AES/ECB/PKCS5Padding");
        assertEquals(Integer.valueOf(1), crypto.getCurrentPublicScheme().getVersion());
        putScheme(2, true, key2, "AES/ECB/PKCS5Padding");
        assertEquals(Integer.valueOf(2), crypto.getCurrentPublicScheme().getVersion());
        Long second = save("5500000000000004");
        assertTrue(stored(second).startsWith("2_"));
        // Cards stored under version 1 still read back once 2 is current.
        assertEquals("4111111111111111", store.find(Card.class, first).number);
        assertEquals("5500000000000004", store.find(Card.class, second).number);

        // Versions 3 and 4: version++ runs after the public put, so both halves of each get the
        // same number.
        int version = 3;
        for (String algorithm : new String[] {"AES/CBC/PKCS5Padding", "AES/GCM/NoPadding"}) {
            putScheme(version, true, key1, algorithm);
            putScheme(version++, false, key1, algorithm);
            Long third = save("4111111111111111");
            // Two saves of the same number must store different text in these modes, yet each
            // still decrypts.
            assertNotEquals(stored(third), stored(save("4111111111111111")));
            assertEquals("4111111111111111", store.find(Card.class, third).number);
        }
    }

    /**
     * A 1024-bit RSA key with public exponent 65537 and prime certainty 12, a SHA-1 checksum on
     * the secret key, a SHA-256 self-signature, and the secret key locked with AES-256 under the
     * pass phrase.
     */
    private static PGPKeyRingGenerator keyRing(String userId, char[] passPhrase) throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        BcPGPKeyPair keyPair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair, userId, sha1, null, null,
                new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(passPhrase));
    }

    /**
     * Static, since each test runs on a new instance: keys are made and imported once per run and
     * the second PGP test reuses them.
     */
    private static boolean keysImported;
    private static PGPKeyRingGenerator own;
    private static PGPKeyRingGenerator other;

    private synchronized void importKeys() throws Exception {
        if (keysImported) {
            return;
        }
        own = keyRing("Quickee <pgp@example.com>", "secret".toCharArray());
        other = keyRing("Other <other@example.com>", "other".toCharArray());
        // The configuration takes key rings as hex of their encoded bytes.
        String ownPublic = DatatypeConverter.printHexBinary(own.generatePublicKeyRing().getEncoded());
        String otherPublic = DatatypeConverter.printHexBinary(other.generatePublicKeyRing().getEncoded());
        upload("PUT", new URL(base, "Impex/ImportConfig"), "pgp.private.key.password=secret\n"
                + "pgp.private.key=" + DatatypeConverter.printHexBinary(own.generateSecretKeyRing().getEncoded()) + "\n"
                + "pgp.public.key=" + ownPublic);
        // other-app gets only a public key, so nothing under it can decrypt.
        upload("PUT", new URL(base, "Impex/ImportConfig?tenant=other-app"), "pgp.public.key=" + otherPublic);
        // The keys of an earlier run may still stand in the server's database
        await(() -> otherPublic.equals(configManager.get(String.class, "pgp.public.key", "other-app"))
                && ownPublic.equals(configManager.get(String.class, "pgp.public.key")));
        // Set only after both tenants show the new public keys.
        keysImported = true;
    }

    @Test
    public void pgpEncryptsSignsAndFindsNoKeyForOthers() throws Exception {
        importKeys();
        byte[] clear = "pay 10".getBytes(StandardCharsets.UTF_8);
        // Encrypts to the default tenant's public key and decrypts with its private key, without a
        // signature.
        DecryptionOutput plain = pgp.decrypt(new ByteArrayInputStream(pgp.encrypt(clear)));
        assertEquals(DecryptionOutput.Status.DECRYPTED, plain.getStatus());
        assertArrayEquals(clear, plain.getClearData());

        DecryptionOutput signed = pgp.decrypt(new ByteArrayInputStream(pgp.encryptAndSign(clear)));
        assertEquals(DecryptionOutput.Status.DECRYPTED_AND_VERIFIED, signed.getStatus());
        // The signer is reported as the user id of the signing key.
        assertEquals("Quickee <pgp@example.com>", signed.getSigner());
        assertArrayEquals(clear, signed.getClearData());
        // An empty message round trips to zero bytes.
        assertEquals(0, pgp.decrypt(new ByteArrayInputStream(pgp.encrypt(new byte[0]))).getClearData().length);

        // Opens an encryptAndSign output by hand: the first packet is the list of encrypted-data
        // entries, and the first entry is public-key encrypted.
        PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new BcPGPObjectFactory(
                PGPUtil.getDecoderStream(new ByteArrayInputStream(pgp.encryptAndSign(new byte[0])))).nextObject()).get(0);
        assertTrue(data.isIntegrityProtected());
        // Unlocks the own private key with its pass phrase to reach the session key.
        BcPublicKeyDataDecryptorFactory decryptor = new BcPublicKeyDataDecryptorFactory(own.generateSecretKeyRing()
                .getSecretKey().extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build("secret".toCharArray())));
        // The session key is AES-256, and inside lies compressed data whose first packet is a
        // one-pass signature list using SHA-256.
        assertEquals(SymmetricKeyAlgorithmTags.AES_256, data.getSymmetricAlgorithm(decryptor));
        PGPCompressedData compressed = (PGPCompressedData) new BcPGPObjectFactory(data.getDataStream(decryptor)).nextObject();
        assertEquals(HashAlgorithmTags.SHA256, ((PGPOnePassSignatureList) new BcPGPObjectFactory(compressed.getDataStream()).nextObject()).get(0).getHashAlgorithm());

        // A message for two recipients, ours second
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true));
        // The other recipient is listed first, so decrypt must look past an entry it has no key
        // for to find ours.
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(other.generatePublicKeyRing().getPublicKey()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(own.generatePublicKeyRing().getPublicKey()));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The 65536-byte buffer makes the generator write partial-length packets; closing both
        // streams, literal first, finishes the message before it is read.
        try (OutputStream encrypted = generator.open(message, new byte[1 << 16]);
                OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "m", clear.length, new Date())) {
            literal.write(clear);
        }
        assertArrayEquals(clear, pgp.decrypt(new ByteArrayInputStream(message.toByteArray())).getClearData());

        // Switches to other-app, which holds only a public key, so decrypting finds no secret key
        // for the message.
        tenantIdHolder.setAppId("other-app");
        DecryptionOutput foreign = pgp.decrypt(new ByteArrayInputStream(pgp.encrypt(clear)));
        assertEquals(DecryptionOutput.Status.SECRET_KEY_FOR_MESSAGE_NOT_FOUND, foreign.getStatus());
    }

    private String order(byte[] armoured) throws Exception {
        // Decodes the encrypted bytes as US-ASCII to send them as a text/plain body.
        return send("POST", new URL(base, "api/orders"), "text/plain", new String(armoured, StandardCharsets.US_ASCII));
    }

    @Test
    public void pgpDecryptParamsHandsTheMethodClearText() throws Exception {
        importKeys();
        byte[] clear = "2 x Kaffee, Zoë".getBytes(StandardCharsets.UTF_8);
        // The JSON entity carries the clear text, non-ASCII letter included, for both plain and
        // signed messages.
        assertTrue(order(pgp.encrypt(clear)).contains("\"entity\":\"2 x Kaffee, Zoë\""));
        assertTrue(order(pgp.encryptAndSign(clear)).contains("\"entity\":\"2 x Kaffee, Zoë\""));
        tenantIdHolder.setAppId("other-app");
        String refused = order(pgp.encrypt(clear));
        // Under other-app the decryption fails with 901 and the body names the status.
        assertTrue(refused, refused.contains("\"code\":901,") && refused.contains("SECRET_KEY_FOR_MESSAGE_NOT_FOUND"));
    }
}
