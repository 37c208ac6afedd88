/*
 * Checks the main screen of TracerActivity under Robolectric, with user 1001 and a position
 * already delivered. It covers the four tabs and their highlighted icons, and the URLs loaded into
 * the page view. It checks that the share card depends on the personal-centre page having
 * finished, and how tel: and web links are handled. It checks that order pages receive the stored
 * position. It calls the page view's WebChromeClient directly for progress, title, confirm,
 * geolocation and file-chooser behaviour, and builds ImageTextButton through each of its three
 * constructors.
 */
package com.garnovio.tracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Start.Host.class)
public class MainScreenTest {
	/**
	 * The personal-centre URL for user 1001 and phone 13800000001, the values open() stores.
	 */
	private static final String CENTRE = "http://www.tracer.example/portal/persona_center.html?userid=1001&phone=13800000001";
	private TracerActivity activity;
	private WebView webview;

	@Before
	public void open() {
		// The position is latitude then longitude, as Start.open parses it.
		activity = Start.open("1001", "13800000001", "39.9087,116.3975");
		webview = (WebView) activity.findViewById(R.id.webview);
	}

	private String url() {
		return shadowOf(webview).getLastLoadedUrl();
	}

	private String image(int id) {
		// The drawable's resource name tells a highlighted tab icon (the _yellow names) from a
		// plain one (the _white names).
		return Start.drawable((ImageView) activity.findViewById(id));
	}

	@Test
	public void startShowsThePageAreaAndFourTabs() {
		assertTrue(webview.isShown());
		int[] tabs = { R.id.order, R.id.near, R.id.person, R.id.make };
		String[] labels = { "订单", "附近", "个人中心", "设置" };
		for (int i = 0; i < 4; i++) {
			ViewGroup tab = (ViewGroup) activity.findViewById(tabs[i]);
			assertTrue(tab.getChildAt(0) instanceof ImageView);
			assertEquals(labels[i], ((TextView) tab.getChildAt(1)).getText().toString());
		}
		// At start the order tab icon is the plain one, not highlighted.
		assertEquals("tab_order_white", image(R.id.orderimg));
	}

	@Test
	public void orderTabHighlightsAndLoadsTheUsersOrders() {
		Start.step("order");
		// Only the prefix is checked, because the r= value at the end is not fixed.
		assertTrue(url(), url().startsWith(
				"http://www.tracer.example/portal/deal_order_new.html?userid=1001&phonenumber=13800000001&r="));
		assertEquals("tab_order_yellow", image(R.id.orderimg));
	}

	@Test
	public void shareCardShowsOnlyOnceThePersonalCentreHasFinished() {
		Start.step("person");
		assertEquals(CENTRE, url());
		View sharecard = activity.findViewById(R.id.sharecard);
		// Hidden until the page reports it finished loading.
		assertEquals(View.INVISIBLE, sharecard.getVisibility());
		Start.step("page:" + CENTRE);
		assertEquals(View.VISIBLE, sharecard.getVisibility());
		// Any other finished URL, even the same page with an extra parameter, hides the card
		// again.
		Start.step("page:" + CENTRE + "&from=order");
		assertEquals(View.INVISIBLE, sharecard.getVisibility());
	}

	@Test
	public void makeTabShowsTheVersion() {
		Start.step("make");
		// The shown version is the package versionName that getVersion returns.
		assertEquals("v1.0", ((TextView) activity.findViewById(R.id.makeversion)).getText().toString());
		assertEquals("tab_settings_yellow", image(R.id.makeimg));
	}

	@Test
	public void toCaptureUrlShowsTheUrlFromAnyTab() {
		Start.step("make");
		// Called straight on mainflater while the settings tab is shown, to prove the page view
		// comes back into view.
		activity.mainflater.toCaptureUrl("http://www.tracer.example/portal/order_gps.html");
		assertEquals("http://www.tracer.example/portal/order_gps.html", url());
		assertTrue(webview.isShown());
	}

	@Test
	public void linksDialOrStayAndOrderPagesGetThePosition() {
		Start.step("link:tel:01060000001");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// A tel: link opens the dialer with the number instead of loading it in the page.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01060000001", dial.getDataString());
		Start.step("link:https://www.tracer.example/portal/feedback_new.html");
		assertEquals("https://www.tracer.example/portal/feedback_new.html", url());
		Start.step("page:http://www.tracer.example/portal/order_sign.html?id=7");
		// Finishing an order_sign page runs a script with the CurPoint value, longitude first: the
		// fix 39.9087,116.3975 arrives as '116.3975,39.9087'.
		assertEquals("javascript:getLocationPosition('116.3975,39.9087')", url());
	}

	@Test
	public void pageProgressTitleDialogsGeolocationAndFileChooser() throws Exception {
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		chrome.onProgressChanged(webview, 40);
		// Child 0 of the page view is the progress indicator: visible at 40 percent, gone at 100.
		assertEquals(View.VISIBLE, webview.getChildAt(0).getVisibility());
		chrome.onProgressChanged(webview, 100);
		assertEquals(View.GONE, webview.getChildAt(0).getVisibility());
		chrome.onReceivedTitle(webview, "订单详情");
		assertEquals("订单详情", activity.getTitle().toString());

		final boolean[] answers = new boolean[2];
		// The JsResult records the page's answer in answers[0] once the dialog's button confirms
		// it.
		chrome.onJsConfirm(webview, CENTRE, "确定签收?", new JsResult(r -> answers[0] = r.getResult()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, before the answer is read.
		Start.settle(0);
		assertTrue(answers[0]);
		// The geolocation prompt is answered with allow, without asking the user.
		chrome.onGeolocationPermissionsShowPrompt(CENTRE, (origin, allow, retain) -> answers[1] = allow);
		assertTrue(answers[1]);

		// Starts as Uri.EMPTY so that a null delivery would also be caught by the last check.
		final Uri[] picked = { Uri.EMPTY };
		// openFileChooser is invoked by reflection because it is not part of the public
		// WebChromeClient API.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class)
				.invoke(chrome, (ValueCallback<Uri>) uri -> picked[0] = uri, "image/*");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 2 is the one TracerActivity.onActivityResult answers.
		assertEquals(2, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// receiveResult routes through onActivityResult, which passes the picked URI to the
		// callback stored by setUploadMessage.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/1")));
		assertEquals(Uri.parse("content://media/external/images/1"), picked[0]);
	}

	@Test
	public void imageTextButtonInflatesFromXmlOrCodeWithStateColours() {
		ImageTextButton button = new ImageTextButton(activity, activity.getResources().getLayout(R.layout.imgtextbutton));
		button.setImgResource(R.drawable.tab_order_yellow);
		assertNotNull(((ImageView) button.findViewById(R.id.imgview)).getDrawable());
		ColorStateList colors = ((TextView) button.findViewById(R.id.textview)).getTextColors();
		// The text colours are a state list: the pressed colour differs from the default one.
		assertNotEquals(colors.getDefaultColor(), colors.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
		ImageTextButton coded = new ImageTextButton(activity);
		coded.setText("订单");
		assertEquals("订单", ((TextView) coded.findViewById(R.id.textview)).getText().toString());
		// The three-argument constructor with null attributes must still accept an image.
		new ImageTextButton(activity, null, 0).setImgResource(R.drawable.tab_order_yellow);
	}
}
