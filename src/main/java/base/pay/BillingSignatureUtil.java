/*
 * Checks that a string was signed by the private half of a given RSA public key, using
 * SHA256withRSA over the string's UTF-8 bytes, and gives a plain true or false with no exception
 * reaching the caller.
 */
package base.pay;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class BillingSignatureUtil {
    /**
     * 用应用公钥验证购买数据的签名 (SHA256withRSA)
     *
     * @param data            the purchase data as returned
     * @param signature       its signature, Base64
     * @param base64PublicKey the app's RSA public key, X.509, Base64
     * @return true only when the signature is valid; false on any failure
     */
    public static boolean verifySignature(String data, String signature, String base64PublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The verified bytes must be the UTF-8 encoding of the text; encoding any non-ASCII
            // text another way would make a valid signature fail.
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every failure is logged here and then becomes false, the same answer as a signature
            // that doesn't match: a key that won't decode or parse, bad Base64, or a signature of
            // the wrong length.
            Log.e("BillingSignatureUtil", "###### verifySignature: " + e);
            return false;
        }
    }
}
