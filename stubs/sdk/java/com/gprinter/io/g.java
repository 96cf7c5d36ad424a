// Stand-in for the Gprinter SDK (outside SDK, not available here): PortParameters, the settings
// of one printer port (type, Bluetooth address, USB name, IP, port number, open flag).
package com.gprinter.io;

public class g {
	private int portType;
	private String bluetoothAddr = "";
	private String usbDeviceName = "";
	private String ipAddr = "";
	private int portNumber;
	private boolean portOpen;

	public void a(int type) { portType = type; }
	public int d() { return portType; }
	public void a(String addr) { bluetoothAddr = addr; }
	public String a() { return bluetoothAddr; }
	public void b(String name) { usbDeviceName = name; }
	public String e() { return usbDeviceName; }
	public void c(String ip) { ipAddr = ip; }
	public String c() { return ipAddr; }
	public void b(int number) { portNumber = number; }
	public int b() { return portNumber; }
	public void a(boolean open) { portOpen = open; }
}
