/*
 * Connects to a Bluetooth receipt printer through the bound print service and prints the delivery
 * list passed in by PrintConnectionHelper. The user picks a device either from the paired list or
 * through BluetoothDevicesActivity. Both paths fill printerPort and call connectPrinter, which
 * saves the settings in slot currentPortIndex and opens the port. The service answers by
 * broadcast: a connect status of 5 triggers printReceipt, which asks for the printer status tagged
 * REQUEST_PRINT_RECEIPT. A status reply of 0 for that tag builds and sends the ESC receipt,
 * reports success to the helper's listener and closes the activity. All of these steps share
 * printerService, which is set only once the service binding completes.
 */
package com.obvovik.jsapi.PrintControl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.io.PortParameters;
import com.gprinter.save.PortParamDataBase;
import com.gprinter.service.GpPrintService;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.thirdpart.qrcode.QrcodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterActivity extends Activity
{
	private static final String TAG = "PrinterActivity";
	/**
	 * Tags passed to queryPrinterStatus; the status broadcast echoes the tag in
	 * "printer.request_code", and statusReceiver branches on it.
	 */
	private static final int REQUEST_QUERY_STATUS = 0xfe;
	private static final int REQUEST_CHECK_STATUS = 0xfd;
	private static final int REQUEST_PRINT_RECEIPT = 0xfc;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BLUETOOTH = 2;
	public static final int REQUEST_SELECT_DEVICE = 3;
	public static final int REQUEST_CHANGE_PRINTER = 4;
	
	/**
	 * Key under which a BluetoothDevicesActivity result carries the chosen address;
	 * onActivityResult reads it.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private ListView deviceList = null;
	private TextView pairedDevicesLabel = null;
	private ArrayAdapter<String> deviceAdapter;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Index given to the service for status queries and sends. It stays 0, the same as
	 * currentPortIndex, so commands go to the port that connectPrinter opens.
	 */
	private int printerIndex = 0;
	/**
	 * Working settings for the next connection, filled from the chosen device and copied into
	 * printerPorts[currentPortIndex] by connectPrinter.
	 */
	private PortParameters printerPort;
	private GpService printerService = null;
	private PrinterServiceConnection serviceConnection = null;
	private Context context = null;

	/**
	 * One slot per saved port, keyed "0" to "19" in PortParamDataBase. initPrinterPorts fills all
	 * 20, and statusReceiver indexes the array by the broadcast's printer.id.
	 */
	private PortParameters[] printerPorts = new PortParameters[20];
	private int currentPortIndex = 0;

	private SVProgressHUD progressHud = null;
	
	private ImageView previewImage;
	private Button printButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.activity_print);

		Log.e(TAG, "onCreate");
		context = this;
		// Binding completes asynchronously, so printerService stays null until onServiceConnected
		// runs.
		bindPrintService();

		// bindViews must run before initDeviceList, which uses deviceList and pairedDevicesLabel.
		bindViews();

		initPrinterPorts();

		initDeviceList();

		progressHud = new SVProgressHUD(context);

		printerPort = new PortParameters();
		// connectPrinter copies this port type into the saved slot; the address fields are set
		// later, when a device is chosen.
		printerPort.setPortType(4);


		// One receiver handles all four actions and onReceive tells them apart by action string;
		// onDestroy unregisters it.
		registerReceiver(statusReceiver, new IntentFilter("action.connect.status"));

		registerReceiver(statusReceiver, new IntentFilter("action.device.real.status"));
		registerReceiver(statusReceiver, new IntentFilter("action.device.receipt.response"));
		registerReceiver(statusReceiver, new IntentFilter("action.device.label.response"));
	}
	
	private void bindViews(){
		pairedDevicesLabel = (TextView) findViewById(ResourceIds.IdRes.tvPairedDevices);
		deviceList = (ListView) findViewById(ResourceIds.IdRes.lvPairedDevices);
		previewImage = (ImageView) findViewById(ResourceIds.IdRes.ivPrintPreview);
		printButton = (Button) findViewById(ResourceIds.IdRes.btnPrint);
		// The button does not print directly: it starts device selection, and printing follows
		// only after the service reports the connection.
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBluetoothDevices();
			}
		});
	}

	private void initPrinterPorts()
	{
		// Each slot is reloaded from the saved settings and marked closed; statusReceiver or
		// connectPrinter set it open again only when the service reports the port open.
		for (int i = 0; i < 20; i++)
		{
			PortParamDataBase myPrinterSetting = new PortParamDataBase(this);
			printerPorts[i] = new PortParameters();

			printerPorts[i] = myPrinterSetting.queryPortParamDataBase("" + i);
			printerPorts[i].setPortOpenState(false);
		}

	}


	protected void initDeviceList()
	{
		deviceAdapter = new ArrayAdapter<String>(this, ResourceIds.LayoutRes.item_text_list);

		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(onDeviceClickListener);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// Each entry is the device name, a newline and then the address; onDeviceClickListener
		// relies on the address being the last part.
		if(pairedDevices.size() > 0){
			pairedDevicesLabel.setVisibility(View.VISIBLE);
			for(BluetoothDevice device : pairedDevices){
				deviceAdapter.add(device.getName()+ "\n" + device.getAddress());
			}
		}else{
			// This placeholder entry is ignored when tapped.
			deviceAdapter.add("没匹配到任何蓝牙设备");
		}
	}

	/**
	 * Tapping a paired device connects to it directly, without going through
	 * BluetoothDevicesActivity.
	 */
	private AdapterView.OnItemClickListener onDeviceClickListener = new AdapterView.OnItemClickListener()
	{

		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String info = ((TextView) view).getText().toString();
			if (info.equals("没匹配到任何蓝牙设备") || info.equals("没找到任何蓝牙设备"))
			{
				return;
			}
			// A Bluetooth address in the XX:XX:XX:XX:XX:XX form is 17 characters, so
			// "Printer\n00:11:22:33:44:55" yields "00:11:22:33:44:55".
			String address = info.substring(info.length() - 17);

            printerPort.setBluetoothAddr(address);
            // Clearing the IP and port number leaves only the Bluetooth address in the settings
            // that connectPrinter saves.
            printerPort.setIpAddr("");
            printerPort.setPortNumber(0);

            connectPrinter();
		}
	};
	
	/**
	 * Opens the device picker, first asking the user to turn Bluetooth on if it is off;
	 * onActivityResult continues the flow under REQUEST_ENABLE_BLUETOOTH or REQUEST_SELECT_DEVICE.
	 */
	public void openBluetoothDevices(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(context, "该设备不支持蓝牙",Toast.LENGTH_SHORT).show();
			return;
		}
		if (!adapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
		}else{
			Intent serverIntent = new Intent(context, BluetoothDevicesActivity.class);
			startActivityForResult(serverIntent, REQUEST_SELECT_DEVICE);
		}
	}

	protected void connectPrinter()
	{
		// The HUD is dismissed in statusReceiver when the connect status reaches 5.
		progressHud.showWithStatus("连接中...");

        printerPorts[currentPortIndex].setPortType(printerPort.getPortType());
        printerPorts[currentPortIndex].setBluetoothAddr(printerPort.getBluetoothAddr());
        printerPorts[currentPortIndex].setIpAddr(printerPort.getIpAddr());
        printerPorts[currentPortIndex].setUsbDeviceName(printerPort.getUsbDeviceName());
        printerPorts[currentPortIndex].setPortNumber(printerPort.getPortNumber());

        // The slot's saved row is deleted and rewritten, so initPrinterPorts reloads the chosen
        // printer the next time the activity starts.
        PortParamDataBase myPrinterSetting = new PortParamDataBase(PrinterActivity.this);
        myPrinterSetting.deleteDataBase("" + currentPortIndex);
        myPrinterSetting.insertPortParam(currentPortIndex, printerPorts[currentPortIndex]);
        // rel stays 0 if a remote call throws, and it is then read as ordinal 0. The service must
        // return an ordinal within GpCom.ERROR_CODE.values(), or the lookup throws.
        int rel = 0;

        try
        {
            // Any connection still open on this slot is closed first. A RemoteException here is
            // only logged, and the open is still tried.
            printerService.closePort(currentPortIndex);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Printing does not start here; it starts from the action.connect.status broadcast
            // handled in statusReceiver.
            rel = printerService.openPort(currentPortIndex, printerPorts[currentPortIndex].getPortType(),
                    printerPorts[currentPortIndex].getBluetoothAddr(),0);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        GpCom.ERROR_CODE result = GpCom.ERROR_CODE.values()[rel];

        if (GpCom.ERROR_CODE.SUCCESS != result)
        {
            // An already open port is only marked open. On SUCCESS nothing is done here, because
            // statusReceiver acts on the connect broadcast.
            if (GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN == result){
                printerPorts[currentPortIndex].setPortOpenState(true);
            } else{
                Toast.makeText(PrinterActivity.this, GpCom.getErrorText(result), Toast.LENGTH_SHORT).show();
            }
        }
	}

	protected void printReceipt()
	{
		try
		{
			progressHud.showWithStatus("连接成功，正在打印中...");
			// A command type of 0 is taken as receipt mode. The query itself prints nothing: it
			// requests a status broadcast tagged REQUEST_PRINT_RECEIPT, and the handler for that
			// broadcast prints.
			if (0 == printerService.getPrinterCommandType(printerIndex))
			{
				printerService.queryPrinterStatus(printerIndex, 1000, REQUEST_PRINT_RECEIPT);
			}
			else
			{
				Toast.makeText(this, "Printer is not receipt mode",Toast.LENGTH_SHORT).show();
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once Bluetooth is enabled, the flow goes on to the device picker, as
		// openBluetoothDevices does when Bluetooth is already on.
		if(requestCode == REQUEST_ENABLE_BLUETOOTH){
			if(resultCode == Activity.RESULT_OK){
				Intent serverIntent = new Intent(context, BluetoothDevicesActivity.class);
				startActivityForResult(serverIntent, REQUEST_SELECT_DEVICE);
			}else
				Toast.makeText(this,"蓝牙没有打开",Toast.LENGTH_SHORT).show();
		}else if(requestCode == REQUEST_SELECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // These are the same settings a tap in the paired list produces, but the address
                // comes from the picker's result instead of the list text.
                String address = data.getExtras().getString(
                        EXTRA_DEVICE_ADDRESS);

                printerPort.setBluetoothAddr(address);
                printerPort.setIpAddr("");
                printerPort.setPortNumber(0);

                connectPrinter();
            }
        }else if (requestCode == REQUEST_CHANGE_PRINTER) {
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras().getString(
                        EXTRA_DEVICE_ADDRESS);
                // For this request the returned address is stored as the USB device name, not as
                // the Bluetooth address.
                printerPort.setUsbDeviceName(address);
            }
        }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Log.e(TAG, "onResume");
	}
	
	@Override
    public void onDestroy()
    {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // serviceConnection is set by bindPrintService in onCreate; unbinding and unregistering
        // undo the two registrations made there.
        if (serviceConnection != null)
        {
            unbindService(serviceConnection);
        }
        unregisterReceiver(statusReceiver);
    }

    private void bindPrintService()
    {
        serviceConnection = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps printerService in step with the binding: it is set on connect and set to null on
     * disconnect.
     */
    class PrinterServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i("ServiceConnection", "onServiceDisconnected() called");
            // connectPrinter, printReceipt and the print methods dereference printerService
            // directly, so they require the service to be connected.
            printerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            printerService = GpService.Stub.asInterface(service);
        }
    }
    
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d("TAG", action);
			
			// Status replies carry the tag that was given to queryPrinterStatus; each tag leads to
			// a different action below.
			if (action.equals("action.device.real.status")) {

				// 业务逻辑的请求码，对应哪里查询做什么操作
				int requestCode = intent.getIntExtra("printer.request_code", -1);
				// 判断请求码，是则进行业务操作
				if (requestCode == REQUEST_QUERY_STATUS) {

					// A missing status defaults to 16 (0x10), which sets the timeout bit. The
					// other values are bit flags: for example, 6 (0x02|0x04) appends both the
					// out-of-paper text and the cover-open text.
					int status = intent.getIntExtra("action.printer.real.status",16);
					String str;
					if (status == 0) {
						str = "打印机正常";
					} else {
						str = "打印机 ";

						// Every mask is below 0x80, so the byte cast keeps the value non-negative,
						// and the test is simply whether that bit is set.
						if ((byte) (status & 0x01) > 0) {
							str += "脱机";
						}

						if ((byte) (status & 0x02) > 0) {
							str += "缺纸";
						}

						if ((byte) (status & 0x04) > 0) {
							str += "打印机开盖";
						}

						if ((byte) (status & 0x08) > 0) {
							str += "打印机出错";
						}

						if ((byte) (status & 0x10) > 0) {
							str += "查询超时";
						}
					}

					Toast.makeText(getApplicationContext(), "打印机："+printerIndex+" 状态：" + str,Toast.LENGTH_SHORT).show();

				} else if (requestCode == REQUEST_CHECK_STATUS) {// 打印完成后查询状态，如果是正常状态，则打印标签
					int status = intent.getIntExtra(
							"action.printer.real.status", 16);
					// Only status 0 leads to printLabel; any set bit shows an error toast instead.
					if (status == 0) {
						printLabel();
					} else {
						Toast.makeText(PrinterActivity.this.context, "query printer status error", Toast.LENGTH_SHORT).show();
					}
				}else if (requestCode == REQUEST_PRINT_RECEIPT) {// 查询状态正常后打印出库单
					int status = intent.getIntExtra(
							"action.printer.real.status", 16);
					Log.i(TAG, "REQUEST_PRINT_RECEIPT:"+status);
					// On status 0 the receipt is sent, the HUD closed and the listener told of
					// success. The activity then finishes, and its onDestroy unbinds the service.
					if (status == 0) {
						printDeliveryList();
						progressHud.dismiss();
                        // Calling getInstance here also replaces the helper's stored context with
                        // this activity.
                        PrintConnectionHelper.getInstance(PrinterActivity.this.context).notifyPrintResult(false,"打印完成");
                        PrinterActivity.this.finish();
					} else {
						Toast.makeText(PrinterActivity.this.context, "query printer status error", Toast.LENGTH_SHORT).show();
					}
				}

			} else if ("action.connect.status".equals(intent.getAction())) {

				// Both extras default to 0 when absent, and a type of 0 marks slot 0 closed.
				int type = intent.getIntExtra("connect.status", 0);
				int id = intent.getIntExtra("printer.id", 0);
				
				Log.d("PrinterActivity","connect status "+type);
				// Types 2 and 0 both mark the port closed. Type 5 marks it open and starts the
				// status query that leads to printing. Type 4 only hides the title-bar progress
				// indicator.
				if (type == 2){
					printerPorts[id].setPortOpenState(false);
				}else if (type == 0){
					printerPorts[id].setPortOpenState(false);
				}else if (type == 5){
					printerPorts[id].setPortOpenState(true);
					// 连接成功后再查询打印机状态。
					// 如果直接打印，一般出现打印机还在工作，第二个打印任务会丢失。所以先查询一下，然后再在查询的回调函数里面执行打印。
					progressHud.dismiss();
					printReceipt();
				}else if (type == 4){
					setProgressBarIndeterminateVisibility(false);
				}
			}
		}
	};
	
	/**
	 * Reads "object" from the printStr JSON. sumNumber and sumWeight are required, and a missing
	 * one throws JSONException, so nothing is printed. Without cklist the receipt has no goods
	 * rows.
	 */
	void printDeliveryList(){
		// This is the extra that PrintConnectionHelper.openPrinterActivity put on the launching
		// intent.
		String printStr =  getIntent().getStringExtra("printStr");
		if(printStr == null){
			Log.i("PrinterActivity","无打印数据");
			return;
		}
		
		try {
			//转JSON对象
			JSONObject resultJson = new JSONObject(printStr);
			
			//取打印内容
			JSONObject info = resultJson.getJSONObject("object");
			// optString returns an empty string for a missing field, so the matching receipt line
			// prints its label with nothing after it.
			String company = info.optString("company");
			String code = info.optString("code");
			String qrcode = info.optString("qrcode");
			String ckname = info.optString("ckname");
			String time = info.optString("time");
			String sumNumber = info.getString("sumNumber");
			String sumWeight = info.getString("sumWeight");
			
			//组指令
			EscCommand command = new EscCommand();
			command.addInitializePrinter();
			
			//cklist
	        List<String> goodsList = new ArrayList<String>();
			// All rows are built before any layout commands. If an array element is not an object,
			// getJSONObject throws JSONException and nothing is printed.
			JSONArray ckList = info.optJSONArray("cklist");
			
			for(int i=0; ckList != null && i<ckList.length(); i++){
				JSONObject cklist = ckList.getJSONObject(i);
				
				String Pm = cklist.optString("Pm");//品名
		        String Cz = cklist.optString("Cz");//材质
		        String Gg = cklist.optString("Gg");//规格
		        String Cd = cklist.optString("Cd");//产地
		        String ActualQuantity = cklist.optString("ActualQuantity");//实际提货数量
		        String ActualWeight = cklist.optString("ActualWeight");//实际提货重量
		        
		        String recordTxt = Pm+"/"+Cz+"/"+Gg;
		        // Pads the name/material/spec text to 18 characters: "A/B/C" (5 characters) gets
		        // 13 spaces. Longer text is left as it is and pushes the later columns to the
		        // right.
		        if(recordTxt.length() < (14+4)){
		        	StringBuilder sb = new StringBuilder(recordTxt);
		        	for(int x=0; x<((14+4)-recordTxt.length()); x++){
		        		sb.append(" ");
		        	}
		        	recordTxt = sb.toString();
		        }
		        // Each row ends in a newline, so every addText call below prints one goods row per
		        // line.
		        recordTxt += "\t"+Cd+"      "+ActualQuantity+"件/"+ActualWeight+"吨\n";
		        Log.i("PrinterActivity", recordTxt);
		        
		        goodsList.add(recordTxt);
			}
			command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
			// The logo is rasterized at width 180 under CENTER justification, before the text
			// switches to LEFT.
			command.addRastBitImage(BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.sjblogo), 180, 0);
	        command.addPrintAndLineFeed();//下拉一行
	        command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,EscCommand.ENABLE.OFF,EscCommand.ENABLE.OFF);//字体
	        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
	        command.addText("提货单位："+company+"\n");
	        command.addText("货主编号："+code+"\n");
	        command.addText("仓库单位："+ckname+"\n");
	        command.addText("------------------------------------------------\n");
	        command.addText("品名/材质/规格\t\t产地\t  数量/重量\n");
	        for(int i=0; i<goodsList.size(); i++){
	        	command.addText(goodsList.get(i));
	        }
	        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
	        command.addText("合计\t\t\t\t    ");
	        command.addText(sumNumber+"件/"+sumWeight+"吨\n");
	        command.addText("------------------------------------------------\n");
	        command.addText("出库时间："+time+"\n");
	        command.addPrintAndLineFeed();//下拉一行
	        command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
	        command.addText("第一联：仓储单位\n");
	        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
	        command.addText("提货人签字：\t\t\t");
	        command.addText("第二联：随货同行\n");
	        command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
	        command.addText("第三联：门卫放行\n");
	        command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
	        // The QR code encodes the qrcode field at 140 by 140 pixels, with a small app-icon
	        // bitmap passed to the encoder, and is printed at width 140.
	        command.addRastBitImage(QrcodeUtils.encodeQrCode(qrcode, 140, 140, BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.appicon16x16), null, 0), 140, 0);

			command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
			command.addText("扫一扫，查看\n");
	        command.addText("示例仓储平台《电子出库单》\n");

			command.addPrintAndFeedLines((byte)8);
	        command.addCutPaper();
	        
	        // The service takes the command as a Base64 string, so the command bytes are converted
	        // to a byte array and encoded.
	        String sendStr = Base64.encodeToString(GpUtils.ByteTo_byte(command.getCommand()), Base64.DEFAULT);
	        
	    	try {
	    		//调用打印机打印并回传状态
	    		//根据序号
				int rel = printerService.sendEscCommand(printerIndex, sendStr);
				// rel is an ordinal of GpCom.ERROR_CODE; any value other than SUCCESS is shown as
				// a toast with its error text.
				GpCom.ERROR_CODE result = GpCom.ERROR_CODE.values()[rel];
				if (GpCom.ERROR_CODE.SUCCESS != result)
				{
					Toast.makeText(getApplicationContext(), GpCom.getErrorText(result), Toast.LENGTH_SHORT).show();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			// Any JSON error, including a missing sumNumber or sumWeight, ends here with only a
			// log entry.
			Log.i("PrinterActivity","无打印数据");
		}
	}

	/**
	 * The label is sent with sendLabelCommand, the receipt with sendEscCommand. This is reached
	 * only from a status reply tagged REQUEST_CHECK_STATUS.
	 */
	void printLabel(){
		LabelCommand command = new LabelCommand();
		command.addSize(60,60);// 设置标签尺寸，按照实际尺寸设置
		command.addGap(0);// 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
		command.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);
		command.addReference(0,0);
		command.addTear(EscCommand.ENABLE.ON);
		command.addCls();// 清除打印缓冲区

		command.addText(20,30,
				LabelCommand.FONTTYPE.KOREAN,
				LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1,
				LabelCommand.FONTMUL.MUL_1,
				"조선말");// 绘制韩文
		command.addText(100,30,
				LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1,
				LabelCommand.FONTMUL.MUL_1,
				"简体字");// 绘制简体中文
		command.addText(180,30,
				LabelCommand.FONTTYPE.TRADITIONAL_CHINESE,
				LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1,
				LabelCommand.FONTMUL.MUL_1,
				"繁體字");// 绘制繁体中文


		// The bitmap is drawn at its own pixel width, taken from bmp.getWidth().
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.qrcode_sample);
		command.addBitmap(20, 60, LabelCommand.BITMAP_MODE.OVERWRITE, bmp.getWidth(), bmp);
		command.addQRCode(105,75,
				LabelCommand.EEC.LEVEL_L,
				5,
				LabelCommand.ROTATION.ROTATION_0,
				" www.smarnet.cc");
		command.add1DBarcode(50,
				350,
				LabelCommand.BARCODETYPE.CODE128,
				100,
				LabelCommand.READABEL.EANBEL,
				LabelCommand.ROTATION.ROTATION_0,
				"SMARNET");
		command.addPrint(1,1);
		command.addSound(2,100);

		command.addCashdrwer(
				LabelCommand.FOOT.F5,
				255,
				255);
		// The label is encoded the same way as the receipt but sent with sendLabelCommand instead
		// of sendEscCommand.
		String sendStr = Base64.encodeToString(GpUtils.ByteTo_byte(command.getCommand()), Base64.DEFAULT);

		try
		{
			
			int rel = printerService.sendLabelCommand(printerIndex, sendStr);
			// As with the receipt, a non-SUCCESS ordinal only produces a toast.
			GpCom.ERROR_CODE result = GpCom.ERROR_CODE.values()[rel];
			if (GpCom.ERROR_CODE.SUCCESS != result)
			{
				Toast.makeText(getApplicationContext(), GpCom.getErrorText(result), Toast.LENGTH_SHORT).show();
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
