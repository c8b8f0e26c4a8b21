package com.normevia.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import cli.liwen.remark.service.RemarkService;
import stubs.RemarkStubServer;
import zalmeto.remark.domain.Remarks;
import zhao.com.web.WebServer;

/** Points the app's server names at an in-process stand-in server and waits for the app's threads. */
public final class RemarkTestSupport {
	/** Every test user's password: a space, '&' and Chinese must reach the server as typed. */
	public static final String PSW = "p w&密";
	/**
	 * One server serves every test in the JVM; fresh user names keep tests apart on it.
	 */
	private static RemarkStubServer server;
	private static int userCount;

	public static RemarkStubServer server() throws IOException {
		if (server == null) {
			// Port 0 picks a free port; null means no newer version is offered.
			server = RemarkStubServer.start(0, null, null);
		}
		use(server);
		return server;
	}

	public static void use(RemarkStubServer stub) {
		// These properties are JVM-wide, so plain HTTP requests go through the local server
		// whatever the host name. They are set on every call so that a test's own server can take
		// over.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Fails the test if the condition doesn't hold within 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs the handler work posted to the main thread, so results the app posts from its
			// threads become visible.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Registers a fresh user on the server through the app's WebServer; returns the name. */
	public static String registeredUser() throws IOException {
		server();
		// The counter keeps names distinct even when nanoTime repeats, so registering never meets
		// an existing name.
		String name = "user" + System.nanoTime() + (userCount++);
		// Uri.encode keeps the space, '&' and Chinese of the password intact in the path.
		new WebServer(app()).retUrlRes("http://remark-server.example/index.php?s=/Extend/register/userName/" + name + "/psw/" + Uri.encode(PSW));
		return name;
	}

	/** Saves the credentials the way LoginActivity does. */
	public static void logIn(String user) {
		// commit writes the preferences synchronously, so a service started next reads them.
		app().getSharedPreferences("temp", Context.MODE_PRIVATE).edit().putString("userName", user)
				.putString("psw", PSW).commit();
	}

	/** Sends a remark of the user to the server through RemarkService, as MainActivity does, and waits until it is stored. */
	public static void saveOnServer(String user, String content, String media, String repeat, long toTime, int repeatNum)
			throws InterruptedException {
		Remarks remark = new Remarks();
		remark.setUserName(user);
		remark.setPsw(PSW);
		remark.setContent(content);
		remark.setMedia(media);
		remark.setRepeat(repeat);
		remark.setToTime(toTime);
		remark.setRepeatNum(repeatNum);
		RemarkService.save(remark);
		// Matches anywhere in the server's XML, so the content should be distinct from other
		// remarks of the user.
		waitUntil(() -> serverRemarks(user).contains(content));
	}

	/** Downloads the user's remark file as LoginActivity does; returns its path. */
	public static String downloadRemarkFile(String user) {
		new WebServer(app()).getWebRemakInfo("http://remark-server.example/index.php?s=/Extend/getXmlRemInfos/userName/" + user + "/psw/" + Uri.encode(PSW));
		return Environment.getExternalStorageDirectory() + "/3gpfile/remarkInfo.xml";
	}

	/** The user's remarks as the server's XML. */
	public static String serverRemarks(String user) {
		return new WebServer(app()).retUrlRes(
				"http://remark-server.example/index.php?s=/Extend/getXmlRemInfos/userName/" + user + "/psw/" + Uri.encode(PSW));
	}
}
