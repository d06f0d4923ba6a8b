package com.evvivik.weddingcardmaker

import android.text.TextUtils
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies Play purchases: the signature is SHA1withRSA over the purchase JSON, made with the key
 * whose public half is the app's base64 Play licence key.
 */
object Security {

    /**
     * The app's base64 Play licence key. It is not known here, so it stays empty and every purchase
     * fails verification.
     */
    private const val BASE_64_ENCODED_PUBLIC_KEY = ""

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when signature is a valid signature of signedData under the licence key. With no
     * key, no data or no signature it refuses.
     */
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) || TextUtils.isEmpty(signedData) ||
            TextUtils.isEmpty(signature)
        ) {
            return false
        }
        val key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY)
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(key)
        verifier.update(signedData.toByteArray())
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
