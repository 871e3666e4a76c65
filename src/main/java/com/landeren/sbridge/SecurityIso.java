package com.landeren.sbridge;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

public class SecurityIso {

    private int mEncryptType = 1;


    /**
     * Encrypts the hex in keyEnc with the key at index typeKey, using dataIn as a hex IV. Returns
     * hex, or a marker string on failure.
     */
    public String dataEncrypt(SecurityOptV2 security, String dataIn, String keyEnc, String typeKey) {
        try {
            System.out.println("Data Encrypt LIB----> " + dataIn + " ----- " + typeKey);
            int kyeIndex;
            System.out.println("Data Encrypt LIB----> " + security);
            try {
                // typeKey must parse to 0..19. Non-numbers return "Error Index", and numbers
                // outside that range return "Wrong Index".
                kyeIndex = Integer.valueOf(typeKey);
                if (kyeIndex > 19 || kyeIndex < 0) {

                    System.out.println("Data Encrypt LIB----> kyeIndex Out");
                    return "Wrong Index";
                }
            } catch (Exception e) {
                e.printStackTrace();

                System.out.println("Data Encrypt LIB----> ERROR");
                return "Error Index";
            }
            byte[] bytesIn = TLVUtil.hexStr2Bytes(keyEnc);
            System.out.println("Data Encrypt dataIn length LIB----> " + bytesIn.length);
            byte[] bytesOut = new byte[bytesIn.length];
            // mEncryptType is always 1 here, so an IV is always built.
            byte[] iv = mEncryptType != 0 ? TLVUtil.hexStr2Bytes(dataIn) : null;

            System.out.println("Data Encrypt bytes dataIn LIB----> -------------------------");
            System.out.println("Data Encrypt keyIndex LIB----> "+ String.valueOf(kyeIndex));

            int res = security.dataEncrypt(kyeIndex, bytesIn, mEncryptType, iv, bytesOut);

            // A nonzero result code returns "Error". Any exception returns null.
            if (res == 0) {
                String data = TLVUtil.bytes2HexStr(bytesOut);
                System.out.println("Data Encrypt LIB----> " + data);
                return data;
            } else {
                System.out.println("Data Encrypt ERROR 2 LIB----> " + res);
                return "Error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
