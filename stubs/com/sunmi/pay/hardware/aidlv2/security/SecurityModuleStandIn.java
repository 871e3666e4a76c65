// Plain stand-in for the terminal's security module (a device, not rebuilt): keys by index are
// handed to the constructor, and data is encrypted with TDES (DESede), CBC with the IV for
// encryptType 1 and ECB for 0.
package com.sunmi.pay.hardware.aidlv2.security;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityModuleStandIn implements SecurityOptV2 {
    public static final int ERROR_NO_KEY = -1;
    public static final int ERROR_DATA_LENGTH = -2;
    public static final int ERROR_CIPHER = -3;

    private final Map<Integer, byte[]> keys;

    /**
     * Keys of 16 (K1 K2) or 24 bytes by index.
     */
    public SecurityModuleStandIn(Map<Integer, byte[]> keys) {
        this.keys = keys;
    }

    @Override
    public int dataEncrypt(int keyIndex, byte[] dataIn, int encryptType, byte[] iv, byte[] dataOut) {
        byte[] key = keys.get(keyIndex);
        if (key == null) {
            return ERROR_NO_KEY;
        }
        if (dataIn.length % 8 != 0) {
            return ERROR_DATA_LENGTH;
        }
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, key.length);
        if (key.length == 16) {
            System.arraycopy(key, 0, key24, 16, 8);
        }
        try {
            Cipher cipher;
            if (encryptType == 0) {
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            } else {
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
            }
            byte[] out = cipher.doFinal(dataIn);
            System.arraycopy(out, 0, dataOut, 0, out.length);
            return 0;
        } catch (Exception e) {
            return ERROR_CIPHER;
        }
    }
}
