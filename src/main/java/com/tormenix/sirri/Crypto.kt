/*
 * Provides password-based AES-GCM encryption. deriveKey stretches a password and salt into a
 * 256-bit key with PBKDF2-HMAC-SHA256. encryptBytes puts a fresh random IV in front of the GCM
 * output, and decryptBytes reads that IV back from the front. The salt is not part of the output,
 * so callers must keep it themselves.
 */
package com.tormenix.sirri

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM with PBKDF2-derived keys. Ciphertext layout: 12-byte IV, then GCM output. */
object Crypto {
    private const val ITERATIONS = 120_000
    private const val IV_BYTES = 12
    private val random = SecureRandom()

    fun randomSalt(size: Int = 16): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    fun deriveKey(pw: CharArray, salt: ByteArray): SecretKeySpec {
        // PBEKeySpec holds its own copy of the password; the finally block wipes that copy even if
        // derivation throws.
        val spec = PBEKeySpec(pw, salt, ITERATIONS, 256)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally { spec.clearPassword() }
    }

    fun encryptBytes(key: SecretKeySpec, plain: ByteArray): ByteArray {
        val iv = randomSalt(IV_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The output is 12 + plain length + 16 tag bytes; for example, 5 plain bytes give 33.
        return iv + cipher.doFinal(plain)
    }

    fun decryptBytes(key: SecretKeySpec, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With a wrong key or any altered byte, doFinal throws instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    fun encrypt(key: SecretKeySpec, plain: ByteArray): String = b64(encryptBytes(key, plain))

    fun decrypt(key: SecretKeySpec, b64: String): ByteArray = decryptBytes(key, unb64(b64))

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
