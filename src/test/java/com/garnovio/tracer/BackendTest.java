/*
 * Runs the phone-number change and the share flows against a local backend, driving TracerActivity
 * through Start's steps. The verification code is taken from the backend's log file,
 * stubs/server.log, as a user would read it from a text message. Success is judged by the stored
 * phone number, the dialogs still attached and the toasts. Shares are judged by the intent that
 * starts WeChat and its message extras.
 */
package com.garnovio.tracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Change phone and the shares, against the stand-in backend (stubs/server.py) on this machine. */
@RunWith(Start.Host.class)
public class BackendTest {
	/**
	 * Assigned by Start.open at the start of each test.
	 */
	private TracerActivity activity;

	/** Asks for a code for the number and returns the code dialog that opens. */
	private Dialog askCode(String phone) {
		// Open the settings tab, then its change-phone button, then type the number into the
		// dialog's field.
		Start.step("make");
		Start.step("changephone");
		Start.step("changephoneet=" + phone);
		// Kept so the wait below can tell when a new dialog has replaced it.
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		Start.step("ok");
		// Start.await checks up to 250 times with at least 20 ms of UI running between checks, so
		// it gives the backend about five seconds or more.
		assertTrue(Start.await(() -> ShadowDialog.getLatestDialog() != numberDialog));
		return ShadowDialog.getLatestDialog();
	}

	/** The code the stand-in "sent" to the phone, read from its log. */
	private static String sentCode(String phone) throws Exception {
		String code = null;
		// The last matching line wins, so a code sent later for the same number replaces an
		// earlier one.
		for (String line : Files.readAllLines(Paths.get("stubs/server.log"))) {
			if (line.contains("verify code for " + phone + ":")) {
				// The code is the text after the last space: a line ending ": 123456" yields
				// "123456".
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		// Null when the log has no line for the number.
		return code;
	}

	private Intent share(String... steps) {
		for (String step : steps) {
			Start.step(step);
		}
		// An array, because the lambda below cannot assign to a local variable.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each share is read once.
		assertTrue(Start.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals("com.tencent.mm", started[0].getComponent().getPackageName());
		return started[0];
	}

	@Test
	public void changePhoneWithTheSentCodeThenPagesUseTheNewNumber() throws Exception {
		activity = Start.open("1001", "13800000001", null);
		Dialog codeDialog = askCode("13900000009");
		// The code dialog reuses the changephoneet field id; its hint shows the field now asks for
		// the code.
		assertEquals("请输入验证码", ((EditText) codeDialog.findViewById(R.id.changephoneet)).getHint().toString());
		Start.step("changephoneet=" + sentCode("13900000009"));
		Start.step("ok");
		// The stored number changes only once changephone's callback has seen a status of 100.
		assertTrue(Start.await(() -> "13900000009".equals(activity.getC_phoneNumber())));
		// The code dialog has been closed.
		assertFalse(codeDialog.getWindow().getDecorView().isAttachedToWindow());
		Start.step("order");
		// The orders page URL is built from the new stored number.
		assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl()
				.contains("&phonenumber=13900000009&"));
	}

	@Test
	public void emptyNumberSendsNothingEmptyCodeKeepsTheDialogWrongCodeIsRefused() throws Exception {
		activity = Start.open("1001", "13800000001", null);
		Start.step("make");
		Start.step("changephone");
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		// OK with an empty number leaves the same dialog as the latest one, so no code request was
		// made.
		Start.step("ok");
		Start.settle(500);
		assertSame(numberDialog, ShadowDialog.getLatestDialog());

		Dialog codeDialog = askCode("13900000008");
		Start.step("ok");
		// An empty code keeps the code dialog attached.
		assertTrue(codeDialog.getWindow().getDecorView().isAttachedToWindow());
		// Chooses a code that differs from the one really sent, whatever that code is.
		String wrong = sentCode("13900000008").equals("000000") ? "000001" : "000000";
		Start.step("changephoneet=" + wrong);
		Start.step("ok");
		assertTrue(Start.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		// The refused code left the stored number unchanged.
		assertEquals("13800000001", activity.getC_phoneNumber());
	}

	/** The driver's personal card, shared from the personal centre with the given button. */
	private Intent shareCard(String userid, String button) {
		activity = Start.open(userid, "13800000001", null);
		Start.step("person");
		// Finishing the personal-centre page makes the share-card button visible; MainScreenTest
		// checks the same thing.
		Start.step("page:http://www.tracer.example/portal/persona_center.html?userid=" + userid + "&phone=13800000001");
		return share("sharecard", button);
	}

	@Test
	public void shareCardToMomentsCarriesTheDriversName() {
		Intent wx = shareCard("1001", "sharefriends");
		assertEquals("http://l2.tracer.example/auser/wxShare/1001", wx.getStringExtra("_wxwebpageobject_webpageUrl"));
		assertEquals("示例应用张师傅的名片", wx.getStringExtra("_wxobject_title"));
		assertEquals("司机： 张师傅", wx.getStringExtra("_wxobject_description"));
		// Scene 1 is the timeline, reached through the "sharefriends" button; the next test shows
		// "sharefriend" giving scene 0, a chat.
		assertEquals(1, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareCardOfAnUnknownDriverIsThePlainCard() {
		Intent wx = shareCard("9999", "sharefriend");
		// User 9999 gets the card title that carries no driver name.
		assertEquals("示例应用个人名片", wx.getStringExtra("_wxobject_title"));
		assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareAppToAFriendSendsTheDownloadLink() {
		activity = Start.open("1001", "13800000001", null);
		Intent wx = share("make", "sharelubao", "sharefriend");
		assertEquals("http://www.tracer-app.example/download", wx.getStringExtra("_wxwebpageobject_webpageUrl"));
		assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}
}
