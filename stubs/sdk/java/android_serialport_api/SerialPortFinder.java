// Stand-in for the android_serialport_api serial-port library (outside SDK, not available here):
// SerialPortFinder finds no serial device.
package android_serialport_api;

public class SerialPortFinder {
}
