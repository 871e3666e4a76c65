/*
 * Builds a dynamic proxy of the callback interface that records each call as the method name, a
 * colon and its first argument. It then calls two methods with the interface's own parameter
 * types, and the assertions check the first record and the call count.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertEquals;

import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SunmiPosUtilsCallbackTest {

    @Test
    public void listenerTakesTheSunmiTypes() {
        List<Object> received = new ArrayList<>();
        SunmiPosUtilsCallback callback = (SunmiPosUtilsCallback) Proxy.newProxyInstance(
                SunmiPosUtilsCallback.class.getClassLoader(), new Class<?>[] { SunmiPosUtilsCallback.class },
                (proxy, method, args) -> {
                    // Only args[0] is recorded, so the boolean passed to onHWaitAppSelect leaves
                    // no trace.
                    received.add(method.getName() + ":" + args[0]);
                    return null;
                });
        SunmiPrinterService service = new SunmiPrinterService() { };
        callback.onHPrintServConnected(service);
        callback.onHWaitAppSelect(new ArrayList<>(), true);
        assertEquals("onHPrintServConnected:" + service, received.get(0));
        assertEquals(2, received.size());
    }
}
