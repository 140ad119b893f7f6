/*
 * Keeps one session token in a private preferences file, encrypted with an AES-GCM key held in the
 * Android keystore under a fixed alias. write encrypts the token and stores the IV and ciphertext
 * together, read reverses it, and any failure in read wipes the stored data and yields an empty
 * string.
 */
package br.com.mitatra.entregador

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionStore(context: Context) {
  private val preferences = context.getSharedPreferences("letsgo_session", Context.MODE_PRIVATE)
  private val alias = "letsgo_session_key"

  /**
   * Returns the existing keystore key or creates it on first use, so read and write share the same
   * key.
   */
  private fun key(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }

  fun read(): String {
    return runCatching {
      val stored = preferences.getString("token", null) ?: return ""
      // The stored value is the IV and the ciphertext, each in Base64, joined by a dot; Base64
      // output has no dot, so a well-formed value splits into exactly two parts.
      val parts = stored.split(".")
      require(parts.size == 2)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
      String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }.getOrElse {
      // Parse errors, a missing key or a failed GCM tag check all end here, and clearing the entry
      // lets later reads return empty at once.
      clear()
      ""
    }
  }

  fun write(token: String) {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
    val value = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP)
    preferences.edit().putString("token", value).apply()
  }

  fun clear() = preferences.edit().clear().apply()
}
