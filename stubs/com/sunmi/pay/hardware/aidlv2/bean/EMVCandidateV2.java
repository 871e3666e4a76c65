// Stand-in for the Sunmi pay SDK's EMVCandidateV2, which no registry serves. No member of it is
// called here, so it is empty.
package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * Empty here, while the SDK bean carries candidate application fields.
 */
public class EMVCandidateV2 {
}
