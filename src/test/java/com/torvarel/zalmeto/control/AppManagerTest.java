package com.torvarel.zalmeto.control;

import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.server;
import static com.normevia.main.RemarkTestSupport.use;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cli.liwen.myandroidRemark.MainActivity;
import cli.liwen.myandroidRemark.RemarkList;

import com.torvarel.zalmeto.tool.HttpConnectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.RemarkStubServer;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	/** The main screen opens, is offered the server's newer version and the user accepts it. */
	private MainActivity acceptNewerVersion(RemarkStubServer newer) throws Exception {
		// Points requests at this test's server, which offers the newer version, instead of the
		// shared one.
		use(newer);
		logIn("someone");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The version check answers from another thread, so the offer dialog appears later.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("系统版本更新", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work, which replaces the offer with the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return activity;
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		File apk = File.createTempFile("remark-1.1", ".apk");
		// 5000 zero bytes, compared byte for byte with the downloaded file.
		Files.write(apk.toPath(), new byte[5000]);
		// Offers version 1.1 to any older app version, on a free port.
		RemarkStubServer newer = RemarkStubServer.start(0, "1.1", apk);
		// A device's external storage has its download folder; Robolectric's starts empty.
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		MainActivity activity = acceptNewerVersion(newer);

		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File downloaded = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download/HxjbApp.apk").getPath(), downloaded.getPath());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
		// Each test that starts its own server stops it; the next server() call points the proxy
		// at the shared one again.
		newer.stop();
	}

	@Test
	public void failedDownloadIsShownAndNotInstalled() throws Exception {
		// No download folder is created here.
		RemarkStubServer newer = RemarkStubServer.start(0, "1.1", File.createTempFile("remark-1.1", ".apk"));
		// Without the download folder the package can't be written.
		MainActivity activity = acceptNewerVersion(newer);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil(() -> "下载失败，请检查网络".contentEquals(shadowOf(progress).getMessage()));
		// The progress dialog becomes cancelable after the failure, so the user can dismiss it.
		assertTrue(shadowOf(progress).isCancelable());
		assertNull(shadowOf(activity).getNextStartedActivity());
		newer.stop();
	}

	@Test
	public void currentVersionShowsNothing() throws Exception {
		server();
		logIn("someone");
		Robolectric.buildActivity(RemarkList.class).setup();
		// Gives a version check 1.5 seconds; an offer in that time would show as a dialog.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedRequestIsReportedAsWhatOne() throws Exception {
		server();
		final List<Message> messages = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copies the message, because the looper recycles the original after dispatch.
				messages.add(Message.obtain(msg));
			}
		};
		// The server answers 404 for this path, and HttpURLConnection reports that as
		// FileNotFoundException when the body is read.
		new HttpConnectionUtils(handler).post("http://remark-server.example/index.php?s=/Nothing/here",
				new ArrayList<NameValuePair>());
		waitUntil(() -> messages.size() == 2);
		// What 0 marks the start of the request and what 1 its failure.
		assertEquals(0, messages.get(0).what);
		assertEquals(1, messages.get(1).what);
		assertTrue(messages.get(1).obj instanceof FileNotFoundException);
	}
}
