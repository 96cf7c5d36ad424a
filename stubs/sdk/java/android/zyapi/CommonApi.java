// Stand-in for the PDA vendor's android.zyapi.CommonApi (outside SDK, JNI not available here):
// GPIO and COM-port access. There is no device: every call fails (-1).
package android.zyapi;

public class CommonApi {
	public int setGpioDir(int gpio, int dir) {
		return -1;
	}

	public int getGpioIn(int gpio) {
		return -1;
	}

	public int setGpioOut(int gpio, int value) {
		return -1;
	}

	public int openCom(String path, int baudrate, int dataBits, char parity, int stopBits) {
		return -1;
	}

	public void closeCom(int fd) {
	}
}
