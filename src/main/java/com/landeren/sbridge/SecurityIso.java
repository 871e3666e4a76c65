package com.landeren.sbridge;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

public class SecurityIso {

    private int mEncryptType = 1;


    /**
     * Encrypts the hex in dataHex with the key at index keyIndex, using ivHex as a hex IV. Returns
     * hex, or a marker string on failure.
     */
    public String dataEncrypt(SecurityOptV2 security, String ivHex, String dataHex, String keyIndex) {
        try {
            System.out.println("Data Encrypt LIB----> " + ivHex + " ----- " + keyIndex);
            int index;
            System.out.println("Data Encrypt LIB----> " + security);
            try {
                // keyIndex must parse to 0..19. Non-numbers return "Error Index", and numbers
                // outside that range return "Wrong Index".
                index = Integer.valueOf(keyIndex);
                if (index > 19 || index < 0) {

                    System.out.println("Data Encrypt LIB----> kyeIndex Out");
                    return "Wrong Index";
                }
            } catch (Exception e) {
                e.printStackTrace();

                System.out.println("Data Encrypt LIB----> ERROR");
                return "Error Index";
            }
            byte[] bytesIn = TLVUtil.hexStr2Bytes(dataHex);
            System.out.println("Data Encrypt dataIn length LIB----> " + bytesIn.length);
            byte[] bytesOut = new byte[bytesIn.length];
            // mEncryptType is always 1 here, so an IV is always built.
            byte[] iv = mEncryptType != 0 ? TLVUtil.hexStr2Bytes(ivHex) : null;

            System.out.println("Data Encrypt bytes dataIn LIB----> -------------------------");
            System.out.println("Data Encrypt keyIndex LIB----> "+ index);

            int res = security.dataEncrypt(index, bytesIn, mEncryptType, iv, bytesOut);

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
