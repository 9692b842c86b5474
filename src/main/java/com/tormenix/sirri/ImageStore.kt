/*
 * Keeps encrypted image blobs as files named id.img in one directory. Each write encrypts the
 * whole payload with the given key, and each read decrypts it, both through Crypto.
 */
package com.tormenix.sirri

import java.io.File
import java.util.UUID

import javax.crypto.spec.SecretKeySpec

class ImageStore(private val dir: File) {
    /**
     * Creates the directory up front so later writes have a place to land.
     */
    init { dir.mkdirs() }

    private fun file(id: String) = File(dir, "$id.img")

    fun newId(): String = UUID.randomUUID().toString()

    fun write(id: String, key: SecretKeySpec, plain: ByteArray) {
        file(id).writeBytes(Crypto.encryptBytes(key, plain))
    }

    fun read(id: String, key: SecretKeySpec): ByteArray =
        Crypto.decryptBytes(key, file(id).readBytes())

    fun rekey(id: String, oldKey: SecretKeySpec, newKey: SecretKeySpec) {
        // If both keys hold the same bytes, re-encrypting is skipped.
        if (oldKey.encoded.contentEquals(newKey.encoded)) return
        // The whole plaintext is read before the file is overwritten under the new key.
        write(id, newKey, read(id, oldKey))
    }

    fun delete(id: String) {
        // The Boolean result is ignored, so a missing file raises no error.
        file(id).delete()
    }

    fun exists(id: String): Boolean = file(id).exists()

    /** Raw on-disk (encrypted) bytes, for tests. */
    fun rawBytesForTest(id: String): ByteArray = file(id).readBytes()
}
