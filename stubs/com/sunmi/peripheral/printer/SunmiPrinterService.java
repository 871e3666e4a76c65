// Stand-in for the Sunmi printer SDK's SunmiPrinterService, which no registry serves. No member
// of it is called here, so it is empty.
package com.sunmi.peripheral.printer;

/**
 * Declares no methods, unlike the SDK's printer service.
 */
public interface SunmiPrinterService {
}
