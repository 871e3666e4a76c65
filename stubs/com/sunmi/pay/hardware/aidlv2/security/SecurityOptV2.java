// Stand-in for the Sunmi pay SDK's SecurityOptV2 (the terminal's security module interface),
// which no registry serves: only the member that this library calls.
package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

public interface SecurityOptV2 {

    /**
     * Encrypts dataIn with the key at keyIndex into dataOut; 0 on success, else an error code.
     */
    int dataEncrypt(int keyIndex, byte[] dataIn, int encryptType, byte[] iv, byte[] dataOut) throws RemoteException;
}
