/*
 * Checks CipherUtil.doCheck against purchase JSON that HuaweiActivityTest builds and signs with
 * SHA256withRSA. The untouched content must pass under the signer's Base64 public key. Altered
 * content, the other key pair's public key, and empty, null or malformed content, signature or key
 * strings must each give false rather than throw.
 */
package com.mellero.unity.huawei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase check: a signature counts only when it verifies under the key. */
@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {
    /**
     * Base64 of the X.509 encoding of the public half of KEYS, the key string doCheck gets in
     * every case except the two key cases.
     */
    private static final String KEY = HuaweiActivityTest.publicKey(HuaweiActivityTest.KEYS);

    @Test
    public void onlyAGoodSignatureOfTheSameContentUnderTheKeyVerifies() throws Exception {
        String content = HuaweiActivityTest.purchase("coins_100", 0, 0);
        String signature = HuaweiActivityTest.sign(content, HuaweiActivityTest.KEYS.getPrivate());
        assertTrue(CipherUtil.doCheck(content, signature, KEY));
        assertFalse(CipherUtil.doCheck(content.replace("coins_100", "coins_999"), signature, KEY));
        assertFalse(CipherUtil.doCheck(content, signature, HuaweiActivityTest.publicKey(HuaweiActivityTest.OTHER_KEYS)));
    }

    @Test
    public void emptyMissingOrBrokenInputsDoNotVerify() throws Exception {
        String content = HuaweiActivityTest.purchase("coins_100", 0, 0);
        String signature = HuaweiActivityTest.sign(content, HuaweiActivityTest.KEYS.getPrivate());
        assertFalse(CipherUtil.doCheck("", signature, KEY));
        assertFalse(CipherUtil.doCheck(content, null, KEY));
        assertFalse(CipherUtil.doCheck(content, signature, ""));
        assertFalse(CipherUtil.doCheck(content, "not a signature", KEY));
        assertFalse(CipherUtil.doCheck(content, signature, "bm90IGEga2V5"));
    }
}
