// Stand-in for the android_serialport_api serial-port library (outside SDK, native code not
// available here): the serial line is a pair of files that system properties name.
// "serialport.input" is what the device on the line sends: reads block until bytes are appended to
// it (as a serial read waits for the device), available() counts the bytes not yet read.
// "serialport.output" receives what the app writes (dropped when unset). Without
// "serialport.input" there is no device, and the constructor throws IOException.
package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
	private final RandomAccessFile line;
	private final OutputStream out;
	private volatile boolean closed;

	/**
	 * The device file, baudrate and flags are not used here except in the error message, whereas
	 * the library opens that device node at that baud rate.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		String input = System.getProperty("serialport.input");
		if (input == null) throw new IOException("no serial device: " + device);
		line = new RandomAccessFile(input, "r");
		String output = System.getProperty("serialport.output");
		out = output == null ? OutputStream.nullOutputStream() : new FileOutputStream(output, true);
	}

	private final InputStream in = new InputStream() {
		private long position;

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (available() == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			synchronized (line) {
				line.seek(position);
				int n = line.read(b, off, Math.min(len, available()));
				position += n;
				return n;
			}
		}

		@Override
		public int available() throws IOException {
			if (closed) throw new IOException("port closed");
			return (int) (line.length() - position);
		}
	};

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		closed = true;
		try {
			out.close();
			line.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
