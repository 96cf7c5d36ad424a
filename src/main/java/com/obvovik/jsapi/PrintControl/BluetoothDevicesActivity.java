/*
 * Picks a Bluetooth device and returns its address. Bonded devices fill the list in onCreate, and
 * the scan button starts discovery, whose broadcasts add new unbonded devices and restore the
 * title when discovery ends. A tap reads the address back out of the row text. The receiver lives
 * from onCreate to onDestroy.
 */
package com.obvovik.jsapi.PrintControl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.ResourceIds;

/**
 * Lists the bonded Bluetooth devices as "name\naddress" and, after a tap on scan, the devices found
 * nearby. Tapping a device returns RESULT_OK with its address under
 * PrinterActivity.EXTRA_DEVICE_ADDRESS.
 */
public class BluetoothDevicesActivity extends Activity {
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Rows are "name\naddress" strings or a single placeholder line.
	 */
	private ArrayAdapter<String> devicesAdapter;
	private TextView titleText;
	private Button scanButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.dialog_bluetooth_devices);
		// Leaving by back therefore reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		titleText = (TextView) findViewById(ResourceIds.IdRes.tvNewDevices);
		scanButton = (Button) findViewById(ResourceIds.IdRes.btBluetoothScan);
		ListView devicesList = (ListView) findViewById(ResourceIds.IdRes.lvNewDevices);
		devicesAdapter = new ArrayAdapter<String>(this, ResourceIds.LayoutRes.item_text_list);
		devicesList.setAdapter(devicesAdapter);
		devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String info = devicesAdapter.getItem(position);
				// Placeholder rows have no newline and are ignored; a MAC address written as six
				// colon-separated hex pairs is 17 characters, so the address is the row's last 17.
				if (info == null || info.length() < 17 || info.indexOf('\n') < 0) return;
				// Any running scan is stopped before leaving.
				if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
				Intent intent = new Intent();
				intent.putExtra(PrinterActivity.EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before discovery can start, and removed in onDestroy.
		registerReceiver(discoveryReceiver, filter);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		titleText.setText("已配对的设备");
		if (bluetoothAdapter != null) {
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				devicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
		// With no adapter or no bonded devices, the list holds a placeholder instead.
		if (devicesAdapter.getCount() == 0) devicesAdapter.add("没匹配到任何蓝牙设备");
	}

	private void startScan() {
		if (bluetoothAdapter == null) return;
		titleText.setText("正在扫描...");
		scanButton.setEnabled(false);
		// A scan already running is restarted rather than left going.
		if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already listed from onCreate.
				if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED) return;
				String row = device.getName() + "\n" + device.getAddress();
				// Repeated ACTION_FOUND broadcasts for one device are dropped by matching the
				// exact row string.
				if (devicesAdapter.getPosition(row) < 0) {
					// The first real device replaces either placeholder.
					devicesAdapter.remove("没匹配到任何蓝牙设备");
					devicesAdapter.remove("没找到任何蓝牙设备");
					devicesAdapter.add(row);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				titleText.setText("选择设备");
				// The button is only re-enabled here, so one scan runs at a time from this screen.
				scanButton.setEnabled(true);
				if (devicesAdapter.getCount() == 0) devicesAdapter.add("没找到任何蓝牙设备");
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan, and the receiver is removed so no broadcast reaches the finished
		// activity.
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(discoveryReceiver);
	}
}
