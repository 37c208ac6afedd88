package com.garnovio.tracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, as a phone would after login, and prints what
 * the screen shows. With -Dsteps=FILE it then carries out the steps in FILE, one a line, printing the
 * screen after each, and waits for more lines until one says "quit". A step is a view's id (a click),
 * id=text (typing), ok / cancel (a dialog's buttons), swipe / swipeback / end (on the shown list),
 * page:URL (the page view finished URL) or link:URL (a link tapped in it).
 */
@RunWith(Start.Host.class)
public class Start {
	/**
	 * Robolectric, with org.apache.http from the httpclient library: android-all holds a few older
	 * org.apache.http.conn.ssl classes that would otherwise break its HTTPS requests.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws Exception {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Loads org.apache.http from the test classpath, outside Robolectric's class loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	/**
	 * The activity that step, find and print act on. Each open() replaces it.
	 */
	static TracerActivity activity;
	private static CharSequence lastToast;

	/** Logs in (the stored user id and phone), gives the phone a position and opens the app. */
	static TracerActivity open(String userid, String phone, String latLng) {
		Context app = RuntimeEnvironment.getApplication();
		// Written before the activity is built, so its first screen already sees the login.
		app.getSharedPreferences("tracer", Context.MODE_PRIVATE).edit()
				.putString("userid", userid).putString("phone", phone).commit();
		activity = Robolectric.buildActivity(TracerActivity.class).setup().get();
		if (latLng != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(latLng.split(",")[0]));
			location.setLongitude(Double.parseDouble(latLng.split(",")[1]));
			location.setTime(System.currentTimeMillis());
			// Sent after setup, when the activity's location listener is registered.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		}
		settle(200);
		return activity;
	}

	/** Runs the UI thread for a while, as background answers come in. */
	static void settle(long ms) {
		// The loop runs at least once, even for 0 ms. The idle at the end runs whatever was posted
		// during the last sleep.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Gives the request threads time to post their answers.
			SystemClock.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean await(BooleanSupplier done) {
		// 250 tries of at least 20 ms each: five seconds or more before giving up.
		for (int i = 0; i < 250; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			settle(20);
		}
		return false;
	}

	static View find(String id) {
		int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog stays reported after it is dismissed, hence the attached check. A view
		// in an open dialog wins over one with the same id in the activity.
		View view = dialog != null && dialog.getWindow().getDecorView().isAttachedToWindow()
				? dialog.findViewById(res) : null;
		return view != null ? view : activity.findViewById(res);
	}

	/** A finger put down at (x1,y1), moved to (x2,y2) and lifted. */
	static void drag(View view, float x1, float y1, float x2, float y2) {
		// Ten moves 100 ms apart, then a lift at 1500 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static void step(String step) {
		ViewFlipper flipper = (ViewFlipper) activity.mainflater.findViewById(R.id.viewflipper);
		// Null when no category flipper is on screen.
		ListView list = flipper == null ? null : (ListView) flipper.getChildAt(flipper.getDisplayedChild());
		WebView webview = (WebView) activity.mainflater.findViewById(R.id.webview);
		if (step.equals("ok") || step.equals("cancel")) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
					step.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (step.startsWith("swipe")) {
			// A 280 px move: "swipe" goes left to the next list, "swipeback" goes right. That
			// passes the 50 dp threshold below density 5.6.
			drag(list, step.equals("swipe") ? 300 : 20, 100, step.equals("swipe") ? 20 : 300, 100);
		} else if (step.equals("end")) {
			// Jumps to the last row, then a small upward drag so the list reports it scrolled to
			// the end.
			list.setSelection(list.getCount() - 1);
			settle(100);
			drag(list, 100, 200, 100, 180);
		} else if (step.startsWith("page:")) {
			// Both "page:" and "link:" are 5 characters long.
			shadowOf(webview).getWebViewClient().onPageFinished(webview, step.substring(5));
		} else if (step.startsWith("link:")) {
			shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, step.substring(5));
		} else if (step.contains("=")) {
			((TextView) find(step.substring(0, step.indexOf('='))))
					.setText(step.substring(step.indexOf('=') + 1));
		} else {
			find(step).performClick();
		}
		settle(0);
	}

	static void print() {
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.getWindow().getDecorView().isAttachedToWindow()) {
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		// Compared by reference, so every new toast is printed once, even when it repeats the last
		// text.
		if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != lastToast) {
			lastToast = ShadowToast.getTextOfLatestToast();
			System.out.println("-- toast: " + lastToast);
		}
		// Drains the started intents, so a test can't read them after print().
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("-- started: " + i + " " + (i.getExtras() == null ? "" : i.getExtras()));
		}
	}

	/** The name of the drawable resource an image view shows. */
	static String drawable(ImageView view) {
		int res = shadowOf(view.getDrawable()).getCreatedFromResId();
		// Prints "image" when the drawable wasn't created from a resource.
		return res > 0 ? view.getResources().getResourceEntryName(res) : "image";
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
		if (view instanceof WebView) {
			System.out.println(indent + id + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + id + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + id + "<" + drawable((ImageView) view) + ">");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Indentation grows only under views that have an id.
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
			}
		}
	}

	@Test
	public void run() throws Exception {
		open(System.getProperty("userid", "1001"), System.getProperty("phone", "13800000001"),
				System.getProperty("location", "39.9087,116.3975"));
		print();
		if (System.getProperty("steps") == null) {
			return;
		}
		BufferedReader steps = new BufferedReader(new FileReader(System.getProperty("steps")));
		// A null line means the end of the file so far. It waits 200 ms for more lines, stops only
		// at "quit" and skips blank lines.
		for (String step; !"quit".equals(step = steps.readLine());) {
			if (step == null) {
				SystemClock.sleep(200);
			} else if (!step.trim().isEmpty()) {
				System.out.println("> " + step);
				step(step.trim());
				settle(1000);
				print();
			}
		}
	}
}
