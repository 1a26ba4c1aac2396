/*
 * Carries one RFCOMM link for a Bluetooth match. start listens for a peer and connect dials a
 * chosen device, and whichever thread gets a socket hands it to connected. connected starts a
 * reader thread that splits the incoming bytes into packets at a four-byte marker and posts each
 * one to s_Handler, while write sends raw bytes on the same socket. State changes are synchronized
 * on the instance. Each worker thread passes itself in, so connected and failed can ignore threads
 * that stop has already replaced.
 */
package jp.evvonix.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

// Bluetooth対戦用の通信（RFCOMM接続１本）
// メッセージ: 1=接続した 2=受信パケット(arg1=長さ, obj=データ) 5=接続失敗・切断
public class BluetoothChatService {
	static final int MESSAGE_CONNECTED = 1;
	static final int MESSAGE_READ = 2;
	static final int MESSAGE_END = 5;
	/**
	 * Both sides must use the same UUID: listening registers it and dialing looks it up.
	 */
	static final UUID MY_UUID = UUID.fromString("3f1c6a2e-8d4b-4e8a-9b51-2c7d0e6f4a90");
	// パケットの区切り（sendNetworkPacketが末尾に付ける）
	private static final byte[] MARKER = { 12, 34, 56, 78 };

	// 通知先（接続まではピッカー、その後はレンダラ）
	public static Handler s_Handler;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Package-visible so tests can inject an incoming connection; non-null only while listening.
	 */
	BluetoothServerSocket mServerSocket;
	private Thread mConnectThread;		// 接続前のスレッド（待ち受けか接続）
	private BluetoothSocket mSocket;
	private Thread mConnectedThread;

	public BluetoothChatService(Handler handler) {
		// The handler is stored statically, so every instance posts to whichever handler was set
		// last.
		s_Handler = handler;
	}

	// 相手からの接続を待つ
	public synchronized void start() {
		// Calling stop first drops any earlier socket or thread, so repeated calls leave a single
		// listener.
		stop();
		try {
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("BluetoothChat", MY_UUID);
		} catch (IOException e) {
			// If the server socket can't be opened nothing is posted, so the picker stays open
			// without listening.
			return;
		}
		// The thread keeps its own reference because stop nulls the field.
		final BluetoothServerSocket server = mServerSocket;
		mConnectThread = new Thread() {
			public void run() {
				try {
					connected(server.accept(), this);
				} catch (IOException e) {
					// stop()で閉じられた
				}
			}
		};
		mConnectThread.start();
	}

	// 選んだ相手へ接続する
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		// Discovery is cancelled first because an ongoing scan slows a connection attempt on
		// Android.
		mAdapter.cancelDiscovery();
		mConnectThread = new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
					socket.connect();
					connected(socket, this);
				} catch (IOException e) {
					// A failed dial reports MESSAGE_END only if this thread is still the current
					// one.
					failed(this);
				}
			}
		};
		mConnectThread.start();
	}

	// 接続できたら受信スレッドを始める
	private synchronized void connected(final BluetoothSocket socket, Thread from) throws IOException {
		// A thread that stop or a later start or connect has replaced closes its socket, so only
		// the current attempt becomes the link.
		if (mConnectThread != from) {
			socket.close();
			return;
		}
		// The stream is taken before any field changes, so if it throws, the service state is left
		// as it was.
		final InputStream in = socket.getInputStream();
		mConnectThread = null;
		// Once linked, listening ends so no second peer can connect.
		close(mServerSocket);
		mServerSocket = null;
		mSocket = socket;
		mConnectedThread = new Thread() {
			public void run() {
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int match = 0;
				try {
					for (int bytes; (bytes = in.read(buffer)) >= 0; ) {
						for (int i = 0; i < bytes; i++) {
							packet.write(buffer[i]);
							// match counts marker bytes seen in a row and survives across reads; a
							// byte that breaks the run restarts the count at 1 if it is 12, else
							// at 0. Example: reads 9,8,12,34 then 56,78 reach 4 on the 78, and 9,8
							// is posted.
							match = buffer[i] == MARKER[match] ? match + 1 : (buffer[i] == MARKER[0] ? 1 : 0);
							if (match == MARKER.length) {
								// The marker is cut off the end, so a marker with nothing before
								// it yields an empty packet of length 0.
								byte[] data = Arrays.copyOf(packet.toByteArray(), packet.size() - MARKER.length);
								s_Handler.obtainMessage(MESSAGE_READ, data.length, -1, data).sendToTarget();
								packet.reset();
								match = 0;
							}
						}
					}
				} catch (IOException e) {
					// 切断
				}
				// Reached on end of stream or a read error; failed stays silent if stop has
				// already cleared this thread.
				failed(this);
			}
		};
		mConnectedThread.start();
		s_Handler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
	}

	// 接続失敗・切断を知らせる（stop()で止めたときは知らせない）
	private synchronized void failed(Thread from) {
		// Only a still-current thread may tear down and report, so a stop from the UI never causes
		// MESSAGE_END.
		if (mConnectThread == from || mConnectedThread == from) {
			stop();
			s_Handler.obtainMessage(MESSAGE_END).sendToTarget();
		}
	}

	// 送信
	public void write(byte[] out) {
		BluetoothSocket socket;
		// Only the socket reference is read under the lock, so a blocking write doesn't hold up
		// stop or failed.
		synchronized (this) {
			socket = mSocket;
		}
		try {
			if (socket != null) socket.getOutputStream().write(out);
		} catch (IOException e) {
			// 切断は受信スレッドが知らせる
		}
	}

	// ソケットを閉じてスレッドを止める
	public synchronized void stop() {
		close(mServerSocket);
		close(mSocket);
		// Interrupting doesn't unblock socket I/O; closing the sockets above is what makes accept
		// and read throw.
		if (mConnectThread != null) mConnectThread.interrupt();
		if (mConnectedThread != null) mConnectedThread.interrupt();
		mServerSocket = null;
		mSocket = null;
		mConnectThread = null;
		mConnectedThread = null;
	}

	/**
	 * Close errors are ignored because the socket is being discarded either way.
	 */
	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}
}
