package com.normevia.main;

import static com.normevia.main.RemarkTestSupport.app;
import static com.normevia.main.RemarkTestSupport.logIn;
import static com.normevia.main.RemarkTestSupport.server;
import static com.normevia.main.RemarkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import cli.liwen.myandroidRemark.LoginActivity;
import cli.liwen.myandroidRemark.RemarkList;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(application);

	/** The service as the widget starts it; its views are handed to the widget each tick. */
	private String tapTarget(ServiceController<RemarkServer> service, int widget) throws Exception {
		// A click listener on this view shows that the service has handed its views to the widget
		// at least once.
		waitUntil(() -> shadowOf(widgets).getViewFor(widget).findViewById(R.id.broadcastTextView).hasOnClickListeners());
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetImg).performClick();
		String started = shadowOf(application).getNextStartedActivity().getComponent().getClassName();
		// Destroyed so that its background work ends before the next step.
		service.destroy();
		return started;
	}

	@Test
	public void widgetKeepsTheServiceRunningAndShowsItsBlinkingViews() throws Exception {
		server();
		// Only the saved name is checked for the tap; this user is never registered.
		logIn("someone");
		int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.remark_appwidget);
		// Android builds a new provider for each broadcast; a later update keeps the one wake lock.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		new WidgetProvider().onUpdate(application, widgets, new int[] { widget });
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
		// The start request from the widget arrives later, so the test waits for it.
		waitUntil(() -> shadowOf(application).peekNextStartedService() != null);
		assertEquals(RemarkServer.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

		// Robolectric records started services but doesn't run them, so the test builds this one
		// itself.
		ServiceController<RemarkServer> service = Robolectric.buildService(RemarkServer.class).create().startCommand(0, 1);
		Set<Integer> images = new HashSet<Integer>();
		waitUntil(() -> {
			View view = shadowOf(widgets).getViewFor(widget);
			// Samples the image on every pass; seeing both drawables shows the image blinks.
			images.add(shadowOf(((ImageView) view.findViewById(R.id.widgetImg)).getDrawable()).getCreatedFromResId());
			return images.contains(R.drawable.dabai) && images.contains(R.drawable.dabaiclose);
		});
		assertEquals(RemarkList.class.getName(), tapTarget(service, widget));

		new WidgetProvider().onDeleted(application, new int[] { widget });
		assertEquals(RemarkServer.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertFalse(lock.isHeld());
		// The update timer ends with the widget and starts the stopped service no more.
		shadowOf(Looper.getMainLooper()).idle();
		// Anything started during the following 1.5 seconds would come from a timer still running.
		shadowOf(application).clearStartedServices();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(application).peekNextStartedService());
	}

	@Test
	public void loggedOutWidgetTapOpensLogin() throws Exception {
		server();
		int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.remark_appwidget);
		// No logIn, so no credentials are saved and the tap must open LoginActivity.
		ServiceController<RemarkServer> service = Robolectric.buildService(RemarkServer.class).create().startCommand(0, 1);
		assertEquals(LoginActivity.class.getName(), tapTarget(service, widget));
		new WidgetProvider().onDeleted(application, new int[] { widget });
	}
}
