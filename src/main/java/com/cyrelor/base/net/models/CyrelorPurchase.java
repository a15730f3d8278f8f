/*
 * Plain Gson model; verifyReceipt checks a signature using the platform's java.security classes.
 */
package com.cyrelor.base.net.models;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A purchase recorded by the server: the SKU, its kind ("subscription" or a single purchase), the
 * purchase's json and the receipt, a signature over that json.
 */
public class CyrelorPurchase {
    public String skuId;
    public String type;
    public String json;
    public String receipt;

    /**
     * True only if {@code receipt} is a valid SHA1withRSA signature (base64) of {@code json} under
     * {@code key}, a base64 X.509 RSA public key. An empty or bad key, receipt or json refuses.
     */
    public boolean verifyReceipt(String receipt, String key, String json) {
        // The parameters shadow the fields of the same names, so the fields are checked only when
        // they are passed in.
        if (TextUtils.isEmpty(receipt) || TextUtils.isEmpty(key) || json == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            // The key is decoded from base64 into X.509 bytes and turned into an RSA public key
            // before the json is fed in.
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            // The json is checked as UTF-8 bytes, so it must be passed exactly as it was received.
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(receipt, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
