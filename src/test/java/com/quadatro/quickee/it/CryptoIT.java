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
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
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

    private void putScheme(int version, boolean isPrivate, String key) throws Exception {
        send("PUT", new URL(base, "api/crypto/" + version + "?private=" + isPrivate), "application/xml",
                "<cryptoConfig><version>" + version + "</version><algorithm>AES/ECB/PKCS5Padding</algorithm><key>"
                + key + "</key></cryptoConfig>");
    }

    private Long save(String number) {
        Card card = new Card();
        card.number = number;
        return store.persist(card).id;
    }

    private String stored(Long id) {
        return (String) store.nativeValue("SELECT number FROM Card WHERE id = ?1", id);
    }

    @Test
    public void schemesOverHttpEncryptEntityFields() throws Exception {
        String key1 = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        String key2 = Base64.getEncoder().encodeToString("fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
        putScheme(1, true, key1);
        putScheme(1, false, key1);
        assertEquals(Integer.valueOf(1), crypto.getCurrentPublicScheme().getVersion());
        Long first = save("4111111111111111");
        assertTrue(stored(first).startsWith("1_"));
        assertNotEquals("4111111111111111", stored(first));

        putScheme(2, false, key2);
        assertEquals(Integer.valueOf(1), crypto.getCurrentPublicScheme().getVersion());
        putScheme(2, true, key2);
        assertEquals(Integer.valueOf(2), crypto.getCurrentPublicScheme().getVersion());
        Long second = save("5500000000000004");
        assertTrue(stored(second).startsWith("2_"));
        assertEquals("4111111111111111", store.find(Card.class, first).number);
        assertEquals("5500000000000004", store.find(Card.class, second).number);
    }

    private static PGPKeyRingGenerator keyRing(String userId, char[] passPhrase) throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        BcPGPKeyPair keyPair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair, userId, sha1, null, null,
                new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(passPhrase));
    }

    private static boolean keysImported;

    private synchronized void importKeys() throws Exception {
        if (keysImported) {
            return;
        }
        PGPKeyRingGenerator own = keyRing("Quickee <pgp@example.com>", "secret".toCharArray());
        PGPKeyRingGenerator other = keyRing("Other <other@example.com>", "other".toCharArray());
        upload("PUT", new URL(base, "Impex/ImportConfig"), "pgp.private.key.password=secret\n"
                + "pgp.private.key=" + DatatypeConverter.printHexBinary(own.generateSecretKeyRing().getEncoded()) + "\n"
                + "pgp.public.key=" + DatatypeConverter.printHexBinary(own.generatePublicKeyRing().getEncoded()));
        upload("PUT", new URL(base, "Impex/ImportConfig?tenant=other-app"),
                "pgp.public.key=" + DatatypeConverter.printHexBinary(other.generatePublicKeyRing().getEncoded()));
        await(() -> configManager.isConfigPresent("pgp.public.key", "other-app")
                && "secret".equals(configManager.get(String.class, "pgp.private.key.password")));
        keysImported = true;
    }

    @Test
    public void pgpEncryptsSignsAndFindsNoKeyForOthers() throws Exception {
        importKeys();
        byte[] clear = "pay 10".getBytes(StandardCharsets.UTF_8);
        DecryptionOutput plain = pgp.decrypt(new ByteArrayInputStream(pgp.encrypt(clear)));
        assertEquals(DecryptionOutput.Status.DECRYPTED, plain.getStatus());
        assertArrayEquals(clear, plain.getClearData());

        DecryptionOutput signed = pgp.decrypt(new ByteArrayInputStream(pgp.encryptAndSign(clear)));
        assertEquals(DecryptionOutput.Status.DECRYPTED_AND_VERIFIED, signed.getStatus());
        assertEquals("Quickee <pgp@example.com>", signed.getSigner());
        assertArrayEquals(clear, signed.getClearData());

        tenantIdHolder.setAppId("other-app");
        DecryptionOutput foreign = pgp.decrypt(new ByteArrayInputStream(pgp.encrypt(clear)));
        assertEquals(DecryptionOutput.Status.SECRET_KEY_FOR_MESSAGE_NOT_FOUND, foreign.getStatus());
    }

    private String order(byte[] armoured) throws Exception {
        return send("POST", new URL(base, "api/orders"), "text/plain", new String(armoured, StandardCharsets.US_ASCII));
    }

    @Test
    public void pgpDecryptParamsHandsTheMethodClearText() throws Exception {
        importKeys();
        byte[] clear = "2 x Kaffee, Zoë".getBytes(StandardCharsets.UTF_8);
        assertTrue(order(pgp.encrypt(clear)).contains("\"entity\":\"2 x Kaffee, Zoë\""));
        assertTrue(order(pgp.encryptAndSign(clear)).contains("\"entity\":\"2 x Kaffee, Zoë\""));
        tenantIdHolder.setAppId("other-app");
        String refused = order(pgp.encrypt(clear));
        assertTrue(refused, refused.contains("\"code\":901,") && refused.contains("SECRET_KEY_FOR_MESSAGE_NOT_FOUND"));
    }
}
