/*
 * Signs a message with HMAC-SHA256 and returns the digest as hex through StringUtils.toHex.
 */
package com.brarinex.connectsdk;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class HmacSigner {

    /**
     * Key and message are encoded with the platform default charset. A missing algorithm or a
     * rejected key surfaces as SignatureException, and a null key or message throws
     * NullPointerException.
     */
    public static String computeHmacSha256(String key, String message) throws SignatureException {
        String result;

        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(message.getBytes());

            result = StringUtils.toHex(rawHmac);
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("error building signature, no such algorithm in device HmacSHA256");
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key HmacSHA256");
        }

        return result;
    }
}
