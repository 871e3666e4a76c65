/*
 * Converts between hex text and byte arrays by delegating to ISOUtil, so output hex is uppercase
 * and an odd trailing hex character is dropped.
 */
package com.landeren.sbridge;

import fenvevel.jpos.iso.ISOUtil;

/**
 * Hex conversions for the data handed to the security module.
 */
public class TLVUtil {

    public static byte[] hexStr2Bytes(String hex) {
        return ISOUtil.hex2byte(hex);
    }

    public static String bytes2HexStr(byte[] bytes) {
        return ISOUtil.hexString(bytes);
    }
}
