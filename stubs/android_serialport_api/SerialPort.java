// Stands in for android_serialport_api.SerialPort (a UART device opened through a native
// library). It touches no hardware: it keeps the device and settings and records each opening in
// OPENED ("<path> <baudrate> <flags>") and each close in CLOSED ("<path>").
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialPort {

    public static final List<String> OPENED = new CopyOnWriteArrayList<>();
    public static final List<String> CLOSED = new CopyOnWriteArrayList<>();

    private final File mDevice;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (device == null) {
            throw new IOException("No serial device given");
        }
        mDevice = device;
        OPENED.add(device.getPath() + " " + baudrate + " " + flags);
    }

    public File getDevice() {
        return mDevice;
    }

    public void close() {
        CLOSED.add(mDevice.getPath());
    }
}
