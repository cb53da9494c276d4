// Stands in for android_serialport_api.UartSend (LED bar commands over a UART). Each method
// returns a Runnable that, when run, records the command in SENT as
// "<device path> <port name> <command>" instead of writing to hardware.
package android_serialport_api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UartSend {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static Runnable UartAllOff(SerialPort port, String portName) {
        return send(port, portName, "all off");
    }

    public static Runnable UartAllR(SerialPort port, String portName) {
        return send(port, portName, "all red");
    }

    public static Runnable UartAllG(SerialPort port, String portName) {
        return send(port, portName, "all green");
    }

    public static Runnable UartAllRandG(SerialPort port, String portName) {
        return send(port, portName, "all red+green");
    }

    /** Sets lamps lamps to the colour red, green, blue (bytes read as 0-255). */
    public static Runnable UartAll(SerialPort port, String portName, int lamps, byte red, byte green, byte blue) {
        return send(port, portName, "all " + lamps + " rgb " + (red & 0xff) + "," + (green & 0xff) + "," + (blue & 0xff));
    }

    private static Runnable send(SerialPort port, String portName, String command) {
        return () -> SENT.add(port.getDevice().getPath() + " " + portName + " " + command);
    }
}
