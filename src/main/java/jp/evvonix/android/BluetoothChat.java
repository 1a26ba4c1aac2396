/*
 * Shows a device picker for a two-player Bluetooth match and, while it is open, also listens for
 * an incoming connection through a BluetoothChatService. onCreate fills the paired and
 * found-device lists and registers a receiver for discovery results. It then either asks the user
 * to enable Bluetooth or goes straight to setup, which lists bonded devices and starts listening.
 * Tapping a row dials that device, and the service reports back through mHandler. On success
 * mHandler publishes the service in the static s_ChatService, sets s_bluetooth_ok_flag and closes
 * the picker; on failure it goes back to listening unless the picker is closing.
 */
package jp.evvonix.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.melvinor.android.sf4hd.R;

// Bluetooth対戦の相手選択画面（開いている間は相手からの接続も待つ）
public class BluetoothChat extends Activity {
	/**
	 * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
	 * prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	// 接続済みの通信（レンダラが使う）
	public static BluetoothChatService s_ChatService;
	/**
	 * Reset on each onCreate and set only by mHandler once a link exists, so a true left over from
	 * an earlier match is cleared before the new picker runs.
	 */
	public static boolean s_bluetooth_ok_flag;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Package-visible so tests can reach its server socket; this is the instance copied into
	 * s_ChatService on success.
	 */
	BluetoothChatService mChatService;
	private ArrayAdapter<String> mPairedDevices;
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		s_bluetooth_ok_flag = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mPairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		// Both lists share one click listener, so a paired row and a found row connect the same
		// way.
		setList(R.id.paired_devices, mPairedDevices);
		setList(R.id.new_devices, mNewDevices);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
				mNewDevices.clear();
				// Cancelling before starting makes each press of the scan button begin discovery
				// afresh with an emptied list.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter.startDiscovery();
			}
		});
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		// Built before the enable check so that setup, reached here or after the user agrees, has
		// a service to start.
		mChatService = new BluetoothChatService(mHandler);
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			setup();
		}
	}

	// Bluetoothを有効にしたか
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// Any answer other than OK, including backing out of the system prompt, closes the
			// picker.
			if (resultCode == RESULT_OK) setup();
			else finish();
		}
	}

	// ペアリング済みの機器を並べて接続を待つ
	private void setup() {
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			// Each row is name, newline, address; mDeviceClickListener relies on the address being
			// the final 17 characters.
			mPairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
		mChatService.start();
	}

	private void setList(int id, ArrayAdapter<String> adapter) {
		ListView list = findViewById(id);
		list.setAdapter(adapter);
		list.setOnItemClickListener(mDeviceClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery and the receiver are torn down whenever the picker is destroyed, connected or
		// not.
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
		// 接続しないで閉じたときは待ち受けをやめる
		if (s_ChatService != mChatService) mChatService.stop();
	}

	// 機器を選ぶと接続する（行の末尾17文字がアドレス）
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// A Bluetooth address in the form AA:BB:CC:DD:EE:FF is 17 characters, so the tail of
			// the row text is the address whatever the name holds.
			String address = info.substring(info.length() - 17);
			mChatService.connect(mBluetoothAdapter.getRemoteDevice(address));
		}
	};

	// 検索で見つかった機器を並べる
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices already appear in the paired list, so only unbonded ones are added
			// here.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				mNewDevices.add(device.getName() + "\n" + device.getAddress());
			}
		}
	};

	// 通信からの知らせ
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothChatService.MESSAGE_CONNECTED:
				// Publishing before finish lets onDestroy see that this service is in use and
				// leave its link open.
				s_ChatService = mChatService;
				s_bluetooth_ok_flag = true;
				finish();
				break;
			// The service sends this after a failed dial or a dropped link; the isFinishing check
			// keeps a closing picker from opening a new server socket.
			case BluetoothChatService.MESSAGE_END:
				// 接続できなかったので待ち受けに戻る
				if (!isFinishing()) mChatService.start();
				break;
			}
		}
	};
}
