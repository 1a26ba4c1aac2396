/*
 * Robolectric tests that drive the Bluetooth picker and BluetoothChatService through the
 * renderer's static entry points, with shadow adapters, devices and sockets in place of a radio.
 * They cover an incoming link carrying packets both ways until the peer hangs up, refusing the
 * enable prompt, and a scan that finds a device and dials it. The service works on its own threads
 * and reports through the main looper, so results are waited for with await.
 */
package jp.evvonix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import jp.co.melvinor.android.sf4hd.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class BluetoothTest extends GameTest {
	private BluetoothAdapter adapter;
	private BluetoothDevice peer;

	@Before
	public void startGame() {
		start();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// A fixed peer whose name appears in the picker rows.
		peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer");
	}

	/** Opens the picker as the engine does, with Bluetooth on or off. */
	private ActivityController<BluetoothChat> picker(boolean on) {
		shadowOf(adapter).setEnabled(on);
		// startPicker must launch the picker through the game activity with 7 carried as the ID
		// extra, which the next lines check.
		GlTest2Renderer.startPicker(7);
		Intent it = shadowOf(game).getNextStartedActivity();
		assertEquals(7, it.getIntExtra("ID", 0));
		return Robolectric.buildActivity(BluetoothChat.class, it).setup();
	}

	@Test
	public void incomingConnectionCarriesPacketsUntilItEnds() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
		// Set beforehand to prove that onCreate clears it.
		BluetoothChat.s_bluetooth_ok_flag = true;
		BluetoothChat chat = picker(true).get();
		assertFalse(BluetoothChat.s_bluetooth_ok_flag);
		// startBluetooth is expected to report 0 before a link exists and 1 after.
		assertEquals(0, GlTest2Renderer.startBluetooth(0));
		ListView paired = chat.findViewById(R.id.paired_devices);
		assertEquals("Peer\n00:11:22:33:44:55", paired.getAdapter().getItem(0));

		// Simulates the peer connecting to the server socket the picker opened, giving back the
		// local end of the link.
		BluetoothSocket socket = shadowOf(chat.mChatService.mServerSocket).deviceConnected(peer);
		await(() -> BluetoothChat.s_bluetooth_ok_flag);
		assertSame(chat.mChatService, BluetoothChat.s_ChatService);
		assertTrue(chat.isFinishing());
		assertEquals(1, GlTest2Renderer.startBluetooth(0));

		// Sending is expected to write the first three bytes of the renderer's send buffer plus
		// the four-byte marker, seven bytes in all.
		ByteBuffer send = (ByteBuffer) field("s_send_buf");
		send.position(0);
		send.put(new byte[] { 1, 2, 3 });
		GlTest2Renderer.sendNetworkPacket(3);
		byte[] sent = new byte[7];
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
		assertArrayEquals(new byte[] { 1, 2, 3, 12, 34, 56, 78 }, sent);

		OutputStream feed = shadowOf(socket).getInputStreamFeeder();
		ByteBuffer receive = (ByteBuffer) field("s_receive_buf");
		// The marker is split over two writes with a pause between them, so the reader must carry
		// its match count from one read to the next; only 9 and 8 should arrive.
		feed.write(new byte[] { 9, 8, 12, 34 });
		feed.flush();
		Thread.sleep(100);
		feed.write(new byte[] { 56, 78 });
		feed.flush();
		await(() -> receive.position() > 0);
		assertEquals(2, receive.position());
		assertEquals(9, receive.get(0));
		assertEquals(8, receive.get(1));
		// s_receive_flag is expected to read 1 while a packet waits, 0 once a frame has taken it,
		// and 2 after the link ends.
		assertEquals(1, field("s_receive_flag"));
		frame();
		assertEquals(0, field("s_receive_flag"));

		// Closing the feeder ends the peer's stream, so the reader reports MESSAGE_END and the
		// published service is expected to be cleared.
		feed.close();
		await(() -> BluetoothChat.s_ChatService == null);
		assertNull(BluetoothChat.s_ChatService);
		assertEquals(2, field("s_receive_flag"));
	}

	@Test
	public void pickerAsksToTurnBluetoothOnAndClosesWhenRefused() {
		ActivityController<BluetoothChat> c = picker(false);
		ShadowActivity.IntentForResult ask = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// Answering the enable prompt with CANCELED must close the picker.
		shadowOf(c.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void scanListsFoundDevicesAndPickingOneConnects() throws Exception {
		BluetoothChat chat = picker(true).get();
		chat.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		// A discovery result is faked with an ACTION_FOUND broadcast, and the main looper is idled
		// so the receiver runs.
		chat.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = chat.findViewById(R.id.new_devices);
		assertEquals(1, found.getAdapter().getCount());

		// Clicking the row makes the picker read the address from the row text and dial the peer,
		// which the shadow accepts.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		await(() -> BluetoothChat.s_bluetooth_ok_flag);
		assertTrue(BluetoothChat.s_bluetooth_ok_flag);
		assertTrue(chat.isFinishing());
		// stopBluetooth is expected to clear the published service.
		GlTest2Renderer.stopBluetooth(0);
		assertNull(BluetoothChat.s_ChatService);
	}
}
