/*
 * Validates encoded RSA public keys and verifies signed purchase JSON against such a key, then
 * checks the purchase fields. Every failure, including a parse or crypto exception, yields false.
 */
package dev.cyvelio;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks signed purchase data. */
final class PurchaseProof {
    private PurchaseProof() {}

    static boolean validKey(String encoded) {
        try {
            // True only when the Base64 text decodes to an X.509 RSA public key.
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))) instanceof RSAPublicKey;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Accepts only data signed by the key that describes a single purchased
     * unit of the one given product for this package, with a token. */
    static boolean verify(String encodedKey, String json, String signature,
                          String packageName, String productId) {
        // Nulls, an empty product id, JSON over 64 KiB and signatures over 8 KiB are refused
        // before any decoding.
        if (encodedKey == null || json == null || signature == null
                || json.length() > 64 * 1024 || signature.length() > 8 * 1024
                || packageName == null || productId == null || productId.isEmpty()) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey))));
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of the text and is checked before the
            // JSON is parsed.
            if (!verifier.verify(Base64.getDecoder().decode(signature))) return false;
            JSONObject data = new JSONObject(json);
            // purchaseState must be present and 0, and a missing quantity counts as 1.
            if (!packageName.equals(data.optString("packageName")) || !data.has("purchaseState")
                    || data.getInt("purchaseState") != 0 || data.optInt("quantity", 1) != 1) return false;
            boolean productMatches = productId.equals(data.optString("productId"));
            JSONArray products = data.optJSONArray("productIds");
            // When a productIds array exists, it overrides productId and must hold exactly this
            // one id.
            if (products != null) productMatches = products.length() == 1
                    && productId.equals(products.optString(0));
            // purchaseToken is used first, falling back to token; if neither is present,
            // verification fails.
            String token = data.optString("purchaseToken", data.optString("token"));
            return productMatches && !token.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }
}
