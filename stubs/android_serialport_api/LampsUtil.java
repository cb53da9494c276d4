// Stands in for android_serialport_api.LampsUtil (the lamp layout of the APPC10SLB's UART LED
// bars): numL1 is how many lamps hang on line 1, as UartSend.UartAll takes it.
package android_serialport_api;

public class LampsUtil {

    public static final int numL1 = 1;
}
