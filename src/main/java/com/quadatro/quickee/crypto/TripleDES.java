package com.quadatro.quickee.crypto;

import com.quadatro.quickee.core.ConcurrencyManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides 3DES encryption and decryption interface.
 * <p>
 * The 3DES implementation instances are cached using their secret keys, and a scheduled job clears the whole cache every 2 hours.
 *
 *
 */
public class TripleDES {

	private static final Logger L = LoggerFactory.getLogger(TripleDES.class);

	// 3DES Algorithm
	private static final String ALGORITHM = "DESede";

	// Cache for caching 3DES instances
	private static final Map<String, TripleDES> TRIPLE_DES_CACHE = new ConcurrentHashMap<>();

	private final String TRIPLE_DES_TRANSFORMATION;
	
	private final Cipher ENCRYPTER;

	private final Cipher DECRYPTER;

	static {
		// Run a job every 2 hours, purging the cache
		ConcurrencyManager.scheduleWithFixedDelay(new TripleDesCacheCleaner(), 2, 2, TimeUnit.HOURS);
	}

	private TripleDES(byte[] key, String transformation) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {
		this.TRIPLE_DES_TRANSFORMATION = transformation;
		final SecretKey keySpec = new SecretKeySpec(key, ALGORITHM);
		ENCRYPTER = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
		ENCRYPTER.init(Cipher.ENCRYPT_MODE, keySpec);
		DECRYPTER = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
		DECRYPTER.init(Cipher.DECRYPT_MODE, keySpec);
	}
	
	/**
	 * Obtains a TripleDES engine for the provided secret key, using the transformation {@code DESede/ECB/Nopadding}
	 * 
	 * @param key the secret secretKey
	 * 
	 * @return an instance of {@link TripleDES} if the instance could be created; {@code null} otherwise
	 */
	public static TripleDES getEngine(final byte[] key) {
		final String hex = DatatypeConverter.printHexBinary(key);
		TripleDES engine = TRIPLE_DES_CACHE.get(hex);
		if (engine == null) {
			try {
				engine = new TripleDES(key, "DESede/ECB/Nopadding");
				TRIPLE_DES_CACHE.put(hex, engine);
			} catch (NoSuchAlgorithmException ex) {
				L.error("No such algorithm! Algorithm = 3DES", ex);
			} catch (NoSuchProviderException ex) {
				L.error("No such provider!", ex);
			} catch (NoSuchPaddingException ex) {
				L.error("No such padding! Padding = PKCS5Padding", ex);
			} catch (InvalidKeyException ex) {
				L.error("Invalid key! Please make sure key lenght conforms to the 3DES specs.", ex);
			}
		}
		return engine;
	}

	/**
	 * Obtains a TripleDES engine for the provided secret key and a {@code transformation}
	 * 
	 * @param key            the secret secretKey
	 * @param transformation the desired transformation
	 * 
	 * @return an instance of {@link TripleDES} if the instance could be created; {@code null} otherwise
	 */
	public static TripleDES getEngine(final byte[] key, String transformation) {
		final String hex = DatatypeConverter.printHexBinary(key);
		// Engines are cached per key and transformation
		final String cacheKey = hex + "/" + transformation;
		TripleDES engine = TRIPLE_DES_CACHE.get(cacheKey);
		if (engine == null) {
			try {
				engine = new TripleDES(key, transformation);
				TRIPLE_DES_CACHE.put(cacheKey, engine);
			} catch (NoSuchAlgorithmException ex) {
				L.error("No such algorithm! Algorithm = 3DES", ex);
			} catch (NoSuchProviderException ex) {
				L.error("No such provider!", ex);
			} catch (NoSuchPaddingException ex) {
				L.error("No such padding! Padding = PKCS5Padding", ex);
			} catch (InvalidKeyException ex) {
				L.error("Invalid key! Please make sure key lenght conforms to the 3DES specs.", ex);
			}
		}
		return engine;
	}

	// Encode the specified data using the secret key
	public synchronized byte[] encode(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return ENCRYPTER.doFinal(input);
	}

	// Decode the specified data using the secret key
	public synchronized byte[] decode(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return DECRYPTER.doFinal(input);
	}
	
	// This class implements a function for cleaning the 3DES cache.
	// Fired every 2 hours
	private static final class TripleDesCacheCleaner implements Runnable {
		@Override
		public void run() {
			TRIPLE_DES_CACHE.clear();
		}
	}

}
