/*
 * Keeps the app's single screen alive and serves as the shared context that TracerServer and the
 * view code reach through TracerServer.tActivity. onCreate registers the activity with the server,
 * opens the "tracer" preferences, creates the UI-thread handler and the Mainflater view, then
 * subscribes to GPS fixes. Each fix is stored in preferences, which is also where the user id and
 * phone live; getinfo and setinfo are the only path to them. It also hands a picked file back to a
 * waiting page callback, and builds WeChat web-page share requests.
 */
package com.garnovio.tracer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ValueCallback;

import com.garnovio.tracer.controller.TracerServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class TracerActivity extends Activity implements LocationListener {
	public static final String WX_APP_ID = "YOUR_WX_APPID";
	public Handler mainhandler;
	public Mainflater mainflater;
	private SharedPreferences info;
	private ValueCallback<Uri> uploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any TracerServer request, because request() posts its answers through
		// tActivity.mainhandler and the callbacks read this activity's state.
		TracerServer.getInstance().tActivity = this;
		info = getSharedPreferences("tracer", Context.MODE_PRIVATE);
		mainhandler = new Handler();
		// info and mainhandler are assigned first, so anything Mainflater reaches through this
		// activity while it is built already finds them set.
		mainflater = new Mainflater(this);
		setContentView(mainflater);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fixes arrive on this listener at most every 10000 ms and only after a move of at least
		// 10 m.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The two keys hold the same fix in opposite orders: latitude 39.9087 and longitude
		// 116.3975 give "39.9087,116.3975" here and "116.3975,39.9087" under CurPoint.
		setinfo("location", location.getLatitude() + "," + location.getLongitude());
		setinfo("CurPoint", location.getLongitude() + "," + location.getLatitude());
	}

	public String getinfo(String key) {
		// Returns null for a key never stored.
		return info.getString(key, null);
	}

	public void setinfo(String key, String value) {
		// commit() writes synchronously on the calling thread before it returns.
		info.edit().putString(key, value).commit();
	}

	public String getUserid() {
		return getinfo("userid");
	}

	public String getC_phoneNumber() {
		return getinfo("phone");
	}

	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// An empty string stands for an unknown version rather than null.
			return "";
		}
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// False when there is no active network at all, so callers need no null check.
		return networkInfo != null && networkInfo.isAvailable();
	}

	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 is handled, the code MainScreenTest sees the file chooser started
		// with; other results are left alone.
		if (requestCode == 2 && uploadMessage != null) {
			// A cancelled pick or an empty result still answers the page, with null, so its file
			// input is not left waiting.
			uploadMessage.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
			// Clearing the callback makes each answer a one-shot; a later result finds nothing to
			// call.
			uploadMessage = null;
		}
	}

	public void shareWX(int flag, String url, String title, String description) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		api.registerApp(WX_APP_ID);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A flag of 1 posts to the timeline; any other value sends to a single chat.
		req.scene = flag == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
