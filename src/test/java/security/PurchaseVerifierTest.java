/*
 * Checks that PurchaseVerifier.verifyPurchase accepts a purchase only when the signature matches
 * both the data and the given public key. Signatures are made here with a fresh RSA key pair.
 */
package security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void acceptsOnlyTheSignatureOfTheLicenceKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair licence = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        // The key is passed as X.509-encoded bytes in Base64 without line breaks.
        String key = Base64.encodeToString(licence.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"productId\":\"berichtneu.2021\",\"purchaseState\":0}";

        // Accepted only when licence key, data and signature match; a foreign key, altered data
        // (purchase state 0 changed to 1) or an empty signature give false rather than an
        // exception.
        assertTrue(PurchaseVerifier.verifyPurchase(key, json, sign(licence, json)));
        assertFalse(PurchaseVerifier.verifyPurchase(key, json, sign(other, json)));
        assertFalse(PurchaseVerifier.verifyPurchase(key, json.replace("0}", "1}"), sign(licence, json)));
        assertFalse(PurchaseVerifier.verifyPurchase(key, json, ""));
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        // The first check passing shows that verifyPurchase checks SHA1withRSA signatures over the
        // UTF-8 bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
