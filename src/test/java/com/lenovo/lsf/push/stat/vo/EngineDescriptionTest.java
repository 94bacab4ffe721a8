/*
 * Checks that CryptoUtils.encrypt seals text with an RSA public key into fixed-size PKCS#1 blocks
 * that decrypt, in order, back to the text. It also checks that EngineDescription's HTTP header
 * has the same block shape. Both sides use the same URL-safe Base64 flags. The header test also
 * expects a second call to return the identical string.
 */
package com.lenovo.lsf.push.stat.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lenovo.lsf.push.Singletons;
import com.lenovo.lsf.push.reg.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineDescriptionTest {

    /**
     * URL-safe alphabet with no line breaks and no '=' padding; decoding with other flags would
     * reject or corrupt the strings that encrypt and getHttpHeader return.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    @Test
    public void encryptedBlocksDecryptBackToTheText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 512-bit key makes every cipher block 64 bytes, and PKCS#1 v1.5 padding leaves at most
        // 64 - 11 = 53 bytes of plaintext per block.
        generator.initialize(512);
        KeyPair pair = generator.generateKeyPair();
        String text = "{\"devId\":\"abc\",\"pkgName\":\"com.galbelor.qmcs.lenovo\",\"engineType\":\"push_sdk\"}";

        byte[] sealed = Base64.decode(CryptoUtils.encrypt(
                Base64.encodeToString(pair.getPublic().getEncoded(), FLAGS), text), FLAGS);

        // The 76-byte JSON does not fit in one 53-byte chunk, so it takes two chunks and therefore
        // two 64-byte blocks.
        assertEquals(2 * 64, sealed.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < sealed.length; i += 64) {
            // Each block is decrypted on its own, and the pieces are joined in order, so the split
            // points need no marker.
            plain.write(cipher.doFinal(sealed, i, 64));
        }
        assertEquals(text, plain.toString("UTF-8"));
    }

    @Test
    public void httpHeaderHoldsTheDescriptionInKeySizedBlocks() throws Exception {
        Singletons.reset();
        String header = EngineDescription.getHttpHeader(RuntimeEnvironment.getApplication());
        byte[] sealed = Base64.decode(header, FLAGS);
        // The description's JSON is longer than one 53-byte block of the 512-bit key.
        assertTrue(sealed.length >= 2 * 64);
        assertEquals(0, sealed.length % 64);
        // PKCS#1 v1.5 encryption pads with random bytes, so sealing the same text twice gives
        // different output; an equal string means the header from the first call is reused rather
        // than encrypted again.
        assertEquals(header, EngineDescription.getHttpHeader(RuntimeEnvironment.getApplication()));
    }
}
