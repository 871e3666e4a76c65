/*
 * Checks SecurityIso.dataEncrypt against a module built with a single 16-byte key at index 3. The
 * index arrives as text in the fourth argument, and the expected output has as many hex characters
 * as the third argument.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertEquals;

import com.sunmi.pay.hardware.aidlv2.security.SecurityModuleStandIn;

import java.util.Collections;

import org.junit.Test;

public class SecurityIsoTest {

    @Test
    public void dataEncryptUsesTheKeyAtTheIndex() {
        SecurityModuleStandIn module = new SecurityModuleStandIn(Collections.singletonMap(3,
                TLVUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210")));
        SecurityIso iso = new SecurityIso();
        // TDES-CBC of the two blocks, as openssl des-ede-cbc gives it
        assertEquals("3EB3B72576BBBE838C98FA373C34756E",
                iso.dataEncrypt(module, "1122334455667788", "00000000000000001111111111111111", "3"));
        // Index 20 is expected to give "Wrong Index", non-numeric text "Error Index", and index 4,
        // which has no key in the module, the generic "Error".
        assertEquals("Wrong Index", iso.dataEncrypt(module, "1122334455667788", "0000000000000000", "20"));
        assertEquals("Error Index", iso.dataEncrypt(module, "1122334455667788", "0000000000000000", "x"));
        assertEquals("Error", iso.dataEncrypt(module, "1122334455667788", "0000000000000000", "4"));
    }
}
