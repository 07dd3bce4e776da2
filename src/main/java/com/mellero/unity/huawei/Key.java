package com.mellero.unity.huawei;

/**
 * The app's purchase public key (Base64 X.509), set by HuaweiActivity.initIAP.
 */
public class Key {
    public static String publicKey;

    public static String getPublicKey() {
        return publicKey;
    }
}
