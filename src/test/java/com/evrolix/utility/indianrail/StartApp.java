package com.evrolix.utility.indianrail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example, not a test: with the server replacement running (AppTest starts it), it
 * launches the manifest's launcher activity in Robolectric, the app's host here, and prints what
 * each screen shows while it accepts the EULA and asks for a PNR's status.
 * Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrolix.utility.indianrail");
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		print(launcher);
		EULA eula = next(launcher, EULA.class);
		print(eula);
		eula.findViewById(R.id.eulaAccept).performClick();
		Home home = next(eula, Home.class);
		print(home);
		type(home, R.id.pnrbox, "4521836793");
		PNRStatus status = open(home, R.id.Button01, PNRStatus.class);
		awaitData(status);
		String call = pageFinished(status.findViewById(R.id.webview));
		System.out.println("== PNRStatus\n   [page " + call.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ") + "]");
	}

	static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closing)" : ""));
		print(screen.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("   [page " + ((WebView) view).getUrl() + "]");
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("   " + view.getClass().getSimpleName() + ": "
					+ (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
