package com.evrolix.utility.indianrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import enquiryserver.EnquiryServer;

/**
 * Starts the server replacement and walks the app as a person would: the launcher first, the EULA
 * accepted, then the screens the app itself opens. Robolectric's WebView runs no script, so the
 * tests play the page: they finish its loading and read the call the screen pushed into it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The screen built last by next(), and the launcher built last by home(). */
	static ActivityController<? extends Activity> controller, launcher;

	@BeforeClass
	public static void startServer() {
		// the server's clock, so that its day/month dates fall in the year of its bookings
		System.setProperty("enquiryserver.now", "2027-01-01T09:00");
		EnquiryServer.start();
	}

	/** The launcher after a first start: the EULA comes first and is accepted. */
	static Home home() {
		Home first = Robolectric.buildActivity(Home.class).setup().get();
		EULA eula = next(first, EULA.class);
		eula.findViewById(R.id.eulaAccept).performClick();
		Home home = next(eula, Home.class);
		launcher = controller;
		return home;
	}

	/** Clicks a control and builds the screen that it started. */
	static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
		from.findViewById(viewId).performClick();
		return next(from, type);
	}

	/** Builds the screen that the given one started last, from the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		ActivityController<T> built = Robolectric.buildActivity(type, started(from, type)).setup();
		controller = built;
		return built.get();
	}

	/** The intent of the screen that the given one started last, checked to be for that type. */
	static Intent started(Activity from, Class<? extends Activity> type) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The object that the screen registered for the page as "interface". */
	@SuppressWarnings("unchecked")
	static <T> T page(WebView webView) {
		return (T) shadowOf(webView).getJavascriptInterface("interface");
	}

	static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	static void type(Activity activity, int viewId, String text) {
		((TextView) activity.findViewById(viewId)).setText(text);
	}

	/** Waits for the screen's fetch to end (its dataloaded flag), then runs what it posted. */
	static void awaitData(Activity activity) throws Exception {
		Field loaded = activity.getClass().getDeclaredField("dataloaded");
		loaded.setAccessible(true);
		for (int i = 0; i < 200 && !loaded.getBoolean(activity); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Finishes loading the page and returns the last call the screen made on it. */
	static String pageFinished(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		idle();
		return lastCall(webView);
	}

	/** The last URL pushed into the page, with the screens' \\uXXXX escapes undone. */
	static String lastCall(WebView webView) {
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(shadowOf(webView).getLastLoadedUrl());
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(
					String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(out).toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
