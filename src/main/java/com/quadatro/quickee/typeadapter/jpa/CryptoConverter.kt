/*
 * Encrypts string entity attributes with AES before they are stored and decrypts them when they
 * are loaded. Writes use the scheme the CDI-provided crypto bean marks as current and record its
 * version in the column. Reads parse that version back, ask the bean for the matching config and
 * decrypt with that config's key and algorithm. The IV length is found by initialising the cipher
 * for encryption first, and the IV is then read from the front of the decoded bytes.
 */
package com.quadatro.quickee.typeadapter.jpa

import com.quadatro.quickee.crypto.CryptoConfig
import com.quadatro.quickee.crypto.DataAtRestAsymmetricCrypto
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.enterprise.inject.spi.CDI
import javax.persistence.AttributeConverter
import javax.persistence.Converter

@Converter
class CryptoConverter : AttributeConverter<String, String> {
    // Stored as "<scheme version>_<base64 ciphertext>", the ciphertext led by the IV of an
    // algorithm that takes one (CBC, GCM)
    override fun convertToDatabaseColumn(ccNumber: String): String {
        val crypto = CDI.current().select(DataAtRestAsymmetricCrypto::class.java).get()
        val config: CryptoConfig = crypto.currentPublicScheme!!
        val key = SecretKeySpec(b64Decode(config.key!!) , "AES")
        val cipher = Cipher.getInstance(config.algorithm!!)
        // With no parameters supplied, the provider generates a fresh random IV for modes that
        // need one.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Version 3 yields "3_" followed by the Base64 IV and ciphertext.
        return "" + config.version + "_" + b64Encode((cipher.iv ?: ByteArray(0)) + cipher.doFinal(ccNumber.toByteArray()))
    }

    override fun convertToEntityAttribute(dbData: String): String {
        // The standard Base64 alphabet has no underscore, so the first one separates the version,
        // e.g. "3_QUJD" gives version 3 and data "QUJD". With no underscore, index is -1 and
        // substring throws.
        val index = dbData.indexOf("_", 0)
        val version = Integer.parseInt(dbData.substring(0, index))
        val data = dbData.substring(index + 1)
        val crypto = CDI.current().select(DataAtRestAsymmetricCrypto::class.java).get()
        // The config comes from the stored version, so rows written under an older scheme still
        // use their own key.
        val config: CryptoConfig = crypto.getConfig(true, version)!!
        val key = SecretKeySpec(b64Decode(config.key!!) , "AES")
        val cipher = Cipher.getInstance(config.algorithm!!)
        // The IV is as long as the one that this algorithm makes to encrypt; ECB makes none.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val ivLength = cipher.iv?.size ?: 0
        val bytes = b64Decode(data)
        // For GCM the tag is taken as 128 bits. For example, a 12-byte IV means bytes 0–11 are the
        // IV and the rest are ciphertext and tag.
        cipher.init(Cipher.DECRYPT_MODE, key, if (ivLength == 0) null
                else if (cipher.algorithm.contains("/GCM/")) GCMParameterSpec(128, bytes, 0, ivLength)
                else IvParameterSpec(bytes, 0, ivLength))
        // Kotlin's String(ByteArray) and toByteArray both default to UTF-8, so the text
        // round-trips.
        return String(cipher.doFinal(bytes, ivLength, bytes.size - ivLength))
    }

    private fun b64Encode(input: ByteArray): String
            = String(Base64.getEncoder().encode(input))

    /**
     * Malformed Base64 in either the key or the stored data throws IllegalArgumentException.
     */
    private fun b64Decode(input: String): ByteArray
            = Base64.getDecoder().decode(input)
}
