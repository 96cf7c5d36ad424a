// Stand-in for the PDA vendor's android.zyapi.CommonApi (outside SDK, JNI not available here):
// GPIO and COM-port access, answering as the handheld does. Each GPIO keeps the level last set
// (reading one gives that level, 0 at first); openCom hands out a new handle, and the bytes on the
// line go through the serial-port stand-in.
package android.zyapi;

import java.util.HashMap;
import java.util.Map;

public class CommonApi {
	private static final Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
	private static int nextFd = 3;

	public int setGpioDir(int gpio, int dir) {
		return 0;
	}

	public int getGpioIn(int gpio) {
		synchronized (levels) {
			Integer level = levels.get(gpio);
			return level == null ? 0 : level;
		}
	}

	public int setGpioOut(int gpio, int value) {
		synchronized (levels) {
			levels.put(gpio, value == 0 ? 0 : 1);
		}
		return 0;
	}

	public int openCom(String path, int baudrate, int dataBits, char parity, int stopBits) {
		synchronized (CommonApi.class) {
			return nextFd++;
		}
	}

	public void closeCom(int fd) {
	}
}
