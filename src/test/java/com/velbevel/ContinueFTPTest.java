package com.velbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velbevel.data.UploadData;
import com.velbevel.ftp.ContinueFTP;
import com.velbevel.ftp.UploadStatus;
import com.velbevel.stubs.Device;
import com.velbevel.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** ContinueFTP against the FTP side of the server stand-in. */
public class ContinueFTPTest extends AppHarness {

	private final List<Integer> progress = new ArrayList<>();

	private UploadStatus upload(byte[] bytes, String name) throws Exception {
		File local = new File(app.getCacheDir(), name);
		Files.write(local.toPath(), bytes);
		UploadData data = new UploadData();
		data.filePath = local.getPath();
		data.remoteFilePath = "/" + name;
		ContinueFTP ftp = new ContinueFTP(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// the progress as it is when sent; msg.obj is the one UploadData that goes on changing
				progress.add(((UploadData) msg.obj).progress);
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		});
		assertTrue(ftp.connect("127.0.0.1", 21, StubServer.FTP_USER, StubServer.FTP_PASSWORD));
		UploadStatus status = ftp.upload(data);
		Device.waitFor(() -> false, 100);
		assertArrayEquals(bytes, Files.readAllBytes(new File(server.files, name).toPath()));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		return status;
	}

	private static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	@Test
	public void uploadsAWholeFileWithItsProgress() throws Exception {
		assertEquals(UploadStatus.Upload_New_File_Success, upload(bytes(200000), "whole.bin"));
		assertTrue(progress.size() > 10);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) > progress.get(i - 1));
		}
	}

	@Test
	public void resumesFromThePartAlreadyThere() throws Exception {
		byte[] bytes = bytes(200000);
		Files.write(new File(server.files, "part.bin").toPath(), Arrays.copyOf(bytes, 70000));
		assertEquals(UploadStatus.Upload_From_Break_Success, upload(bytes, "part.bin"));
		assertTrue(progress.get(0) >= 35);
	}
}
