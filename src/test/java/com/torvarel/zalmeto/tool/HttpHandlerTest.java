package com.torvarel.zalmeto.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

	@Test
	public void messagesAreDispatchedByWhat() {
		final List<String> calls = new ArrayList<String>();
		HttpHandler handler = new HttpHandler(RuntimeEnvironment.getApplication()) {
			protected void start() {
				calls.add("start");
			}

			protected void succeed(String body) {
				calls.add("succeed:" + body);
			}
		};

		handler.handleMessage(Message.obtain(handler, 0));
		// What 2 is success. The body's spaces, byte order mark and newline must be trimmed before
		// succeed gets it.
		handler.handleMessage(Message.obtain(handler, 2, "  \uFEFFhttp://host/app.apk \n"));
		// Success shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// What 1 is failure: it shows a toast and never calls succeed.
		handler.handleMessage(Message.obtain(handler, 1, new java.io.IOException("down")));

		assertEquals("[start, succeed:http://host/app.apk]", calls.toString());
		assertEquals("亲，真抱歉，访问超时了，检查一下网络吧～", ShadowToast.getTextOfLatestToast());
	}
}
