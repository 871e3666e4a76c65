/*
 * Defines the callback contract an implementer supplies to receive results from the bridge's
 * terminal operations. Every method returns void, so results flow one way to the implementer: JSON
 * objects for operation replies, the printer service object on connection, EMV candidate lists for
 * application choice, a Bundle for card data, and plain codes and strings for PIN, key and
 * transaction events.
 */
package com.landeren.sbridge;

import android.os.Bundle;

import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.List;

import org.json.JSONObject;

public interface SunmiPosUtilsCallback {
    void testResponse(JSONObject test);
    void cmpResponse(JSONObject cmp);
    void revResponse(JSONObject rev);
    void buResponse(JSONObject bu);
    void revMsgResponse(JSONObject revMsg);
    void mailResponse(JSONObject mail);
    void techResponse(JSONObject tech);
    void tmsResponse(JSONObject tms);
    void rbResponse(JSONObject rb);
    void advResponse(JSONObject adv);
    void closeResponse(JSONObject closePos);
    /**
     * Hands over the SunmiPrinterService instance itself, so the implementer can keep it and call
     * it directly.
     */
    void onHPrintServConnected(SunmiPrinterService service);

    void onHPinError(int error);

    void onHPrintServDisconnected();

    void onHPrintReturnString(String result);

    void onHPrintRaiseException(int code, String msg);

    void onHPrintResultResponse(int code, String msg);

    void onHPrintRunResult(boolean isSuccess);

    void onHTermRiskManagement();

    void onHWaitAppSelect(List<EMVCandidateV2> appNameList, boolean isFirstSelect);

    void onHFindRFCard(String uuid);

    void onHConfirmCardNo(String cardNo);

    void onHRequestShowPinPad(int pinType, int remainTime);

    void onHPinLength(int len);

    void onHPinConfirm(int result, String pinBlock);

    void onHInitKey(String result);

    void onHRequestSignature();

    void onHCertVerify(int type, String contents);

    void onHCardDataExchangeComplete();

    void onHAppFinalSelect(String tag9F06value);

    void onHFindICCard(String atr);

    void onHOnlineProc();

    void onHRequestDataExchange(String cardNo);

    void onHFindError(String msg);

    void onHTransResult(int resultCode, String type);

    void onHFindMagCard(Bundle info);

    /**
     * Receives a StringBuilder rather than a String, so an implementation reads, and could alter,
     * the caller's own buffer.
     */
    void onGetTlvData(StringBuilder tlv);

    void onHAddAid();

    void onHAddRid();

    void onGetsEFTSECInfo(JSONObject objet);

    void onHPinCancel();

    void onGetKeyInfo(String message);

    void onHGetKsn(String message);

    void onHKsnIncreased(String message);

    void setsIsoResponse(boolean iso);

    void onHConfirmationCodeVerified();

    void onTransmitApdu(JSONObject objet);
}
