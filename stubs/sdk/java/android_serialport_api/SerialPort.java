// Stand-in for the android_serialport_api serial-port library (outside SDK, native code not
// available here): no serial device can be opened, so the constructor throws IOException.
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		throw new IOException("no serial device: " + device);
	}

	public InputStream getInputStream() {
		return null;
	}

	public OutputStream getOutputStream() {
		return null;
	}

	public void close() {
	}
}
