// Stand-in for the Gprinter SDK (outside SDK, not available here): PortParameters, the settings
// of one printer port (type, Bluetooth address, USB name, IP, port number, open flag).
package com.gprinter.io;

public class PortParameters {
	private int portType;
	private String bluetoothAddr = "";
	private String usbDeviceName = "";
	private String ipAddr = "";
	private int portNumber;
	private boolean portOpen;

	public void setPortType(int type) { portType = type; }
	public int getPortType() { return portType; }
	public void setBluetoothAddr(String addr) { bluetoothAddr = addr; }
	public String getBluetoothAddr() { return bluetoothAddr; }
	public void setUsbDeviceName(String name) { usbDeviceName = name; }
	public String getUsbDeviceName() { return usbDeviceName; }
	public void setIpAddr(String ip) { ipAddr = ip; }
	public String getIpAddr() { return ipAddr; }
	public void setPortNumber(int number) { portNumber = number; }
	public int getPortNumber() { return portNumber; }
	public void setPortOpenState(boolean open) { portOpen = open; }
}
