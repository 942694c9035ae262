/*
 * Signs a purchase-like JSON text with a fresh 2048-bit RSA key using the JDK's Signature, then
 * Base64-encodes both the signature and the public key. It checks that verifySignature accepts the
 * signed text and rejects the same text with one character changed. Robolectric supplies the
 * Android Base64 that the verifier decodes with.
 */
package base.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingSignatureUtilTest {

    @Test
    public void acceptsTheKeysOwnSignatureAndRefusesAChangedText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String data = "{\"productName\":\"周卡\",\"subIsValid\":true}";
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // getEncoded of an RSA public key gives the X.509 form that the verifier's
        // X509EncodedKeySpec parses.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        assertTrue(BillingSignatureUtil.verifySignature(data, signature, key));
        assertFalse(BillingSignatureUtil.verifySignature(data.replace("周", "年"), signature, key));
    }
}
