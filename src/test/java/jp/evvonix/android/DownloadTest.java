/*
 * Tests the renderer's download-and-unzip helpers and storage utilities against a local HTTP
 * server on a free port. serve builds four ZIP bodies and maps each to a path: a plain archive,
 * the same archive behind a four-byte length, one whose entry climbs out of the target folder, and
 * one with nested folders. The tests step the streamed download entry by entry and run
 * ZipDownloadUncompresser2 to its end or error state. They also check SD-card queries against
 * Robolectric's shadow environment and file-system stats.
 */
package jp.evvonix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadTest extends GameTest {
	private HttpServer server;
	private String url;
	private File sd;

	/** A ZIP of the given entries, each holding its own name. */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	@Before
	public void serve() throws Exception {
		byte[] plain = zip("a.dat", "b.dat");
		ByteArrayOutputStream sized = new ByteArrayOutputStream();
		// DataOutputStream writes the length big-endian as four bytes ahead of the ZIP.
		new DataOutputStream(sized).writeInt(plain.length);
		sized.write(plain);
		byte[][] bodies = { plain, sized.toByteArray(), zip("../x"), zip("d/", "d/e/c.dat") };
		String[] paths = { "/plain.zip", "/sized.zip", "/evil.zip", "/nested.zip" };
		// Port 0 lets the system pick a free port; url is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (int i = 0; i < paths.length; i++) {
			byte[] body = bodies[i];
			// Each handler sends its whole body with the exact length as Content-Length.
			server.createContext(paths[i], exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		start();
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	@Test
	public void streamedDownloadUnzipsEachEntryWithOrWithoutSizePrefix() throws Exception {
		int zipSize = zip("a.dat", "b.dat").length;
		for (String name : new String[] { "plain", "sized" }) {
			assertEquals(1, GlTest2Renderer.OpenHttpData_intoSD2(url + "/" + name + ".zip", name));
			// Only the sized archive announces its length, so getStreamSize is expected to give
			// the ZIP size for it and 0 for the plain one.
			int expectedSize = name.equals("sized") ? zipSize : 0;
			assertEquals(expectedSize, GlTest2Renderer.getStreamSize(0));
			// Each SaveHttpData_intoSD call is expected to extract one entry and return 1; with
			// two entries the third call returns 0.
			assertEquals(1, GlTest2Renderer.SaveHttpData_intoSD(0));
			assertEquals(1, GlTest2Renderer.getFileCnt(0));
			// Mid-stream the loaded count is expected to exceed the first entry's name length plus
			// 30, the fixed size of a ZIP local file header.
			assertTrue(GlTest2Renderer.getLoadedSize(0) > "a.dat".length() + 30);
			assertEquals(1, GlTest2Renderer.SaveHttpData_intoSD(0));
			assertEquals(0, GlTest2Renderer.SaveHttpData_intoSD(0));
			// After the last entry the loaded size is expected to equal the announced size: the
			// full ZIP for sized, 0 for plain.
			assertEquals(expectedSize, GlTest2Renderer.getLoadedSize(0));
			GlTest2Renderer.CloseHttpData_intoSD(0);
			// Closing is expected to bring the file count to both entries.
			assertEquals(2, GlTest2Renderer.getFileCnt(0));
			assertArrayEquals("b.dat".getBytes(), Files.readAllBytes(new File(sd, name + "/b.dat").toPath()));
		}

		assertEquals(1, GlTest2Renderer.OpenHttpData_intoSD2(url + "/evil.zip", "evil"));
		// An entry named ../x is expected to be refused with -1, with nothing written beside the
		// target folder.
		assertEquals(-1, GlTest2Renderer.SaveHttpData_intoSD(0));
		GlTest2Renderer.CloseHttpData_intoSD(0);
		assertFalse(new File(sd, "x").exists());

		assertEquals(1, GlTest2Renderer.OpenHttpData_intoSD2(url + "/nested.zip", "nested"));
		// Folder entries and nested paths are expected to be recreated under the target, here as
		// nested/d/e/c.dat.
		assertEquals(1, GlTest2Renderer.SaveHttpData_intoSD(0));
		GlTest2Renderer.CloseHttpData_intoSD(0);
		assertArrayEquals("d/e/c.dat".getBytes(), Files.readAllBytes(new File(sd, "nested/d/e/c.dat").toPath()));
	}

	@Test
	public void uncompresserThreadExtractsAndDeletesTheArchiveOrFails() throws Exception {
		ZipDownloadUncompresser2 download = new ZipDownloadUncompresser2(1, url + "/sized.zip", "res");
		download.start();
		download.join(10000);
		// join with a timeout returns even if the thread hangs, so the state check is what catches
		// that case.
		assertEquals(ZipDownloadUncompresser2.STATE_END, download.getThisState());
		assertEquals(2, download.getLoadedCnt());
		assertArrayEquals("a.dat".getBytes(), Files.readAllBytes(new File(sd, "res/a.dat").toPath()));
		// The downloaded archive is expected to be deleted after extraction, leaving only its
		// entries.
		assertFalse(new File(sd, "res/sized.zip").exists());
		ZipDownloadUncompresser2 nested = new ZipDownloadUncompresser2(3, url + "/nested.zip", "res");
		nested.start();
		nested.join(10000);
		assertEquals(ZipDownloadUncompresser2.STATE_END, nested.getThisState());
		assertArrayEquals("d/e/c.dat".getBytes(), Files.readAllBytes(new File(sd, "res/d/e/c.dat").toPath()));

		// With the server stopped the connection fails, and the thread is expected to end in
		// STATE_ERROR.
		server.stop(0);
		ZipDownloadUncompresser2 failed = new ZipDownloadUncompresser2(2, url + "/plain.zip", "res");
		failed.start();
		failed.join(10000);
		assertEquals(ZipDownloadUncompresser2.STATE_ERROR, failed.getThisState());
	}

	@Test
	public void storageUtilitiesReportAndChangeExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, GlTest2Renderer.isMountedSD(0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, GlTest2Renderer.isMountedSD(0));
		ShadowStatFs.registerStats(sd, 500000, 300000, 250000);
		// 250000 available blocks give 4 * 250000 / 1024 = 976 in integer arithmetic.
		assertEquals(4 * 250000 / 1024, GlTest2Renderer.getSdCardFreeBlocks(0));

		File dir = new File(sd, "old");
		dir.mkdir();
		new FileOutputStream(new File(dir, "1")).close();
		new FileOutputStream(new File(dir, "2")).close();
		// The two files in the folder are counted; a missing folder gives -1.
		assertEquals(2, GlTest2Renderer.getSdCardFileCount(dir.getPath()));
		assertEquals(-1, GlTest2Renderer.getSdCardFileCount(sd + "/none"));
		// deleteFolder takes a path under the SD root and is expected to empty the folder yet
		// leave it present, since the count then reads 0 rather than -1; a missing folder is
		// ignored.
		GlTest2Renderer.deleteFolder("/old");
		GlTest2Renderer.deleteFolder("/none");
		assertEquals(0, GlTest2Renderer.getSdCardFileCount(dir.getPath()));
		// The expected value is the total space of the volume holding the folder, in whole
		// megabytes.
		assertEquals((int) (dir.getTotalSpace() / 1024 / 1024), GlTest2Renderer.getFolderSize("/old"));

		// A version int written and read back comes out unchanged; reading a missing file gives
		// -1.
		assertEquals(1, GlTest2Renderer.writeResVer("/ver.dat", 0x01020304));
		assertEquals(0x01020304, GlTest2Renderer.getResVer("/ver.dat"));
		assertEquals(-1, GlTest2Renderer.getResVer("/none.dat"));
	}
}
