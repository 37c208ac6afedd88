/*
 * Sends the app's backend calls and hands each parsed answer to a callback on the UI thread.
 * request() runs one new thread per call, POSTs form fields (or GETs when there are none), and
 * parses a 200 body as JSON into a Map. It posts the Map, or null on any failure, through
 * tActivity.mainhandler. The public calls wrap request(): succeeded() decides from the status
 * field and shows the error toast. tActivity, set in TracerActivity.onCreate, must be present
 * before any call.
 */
package com.garnovio.tracer.controller;

import android.content.Context;
import android.widget.Toast;

import com.garnovio.tracer.LugouUrl;
import com.garnovio.tracer.TracerActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TracerServer {
	private static TracerServer tracerServer;
	/**
	 * Set by TracerActivity.onCreate. The callbacks and request() both read it.
	 */
	public TracerActivity tActivity;

	interface Callback {
		/**
		 * Receives null when the request failed or the status was not 200.
		 */
		void done(Map result);
	}

	public static synchronized TracerServer getInstance() {
		if (tracerServer == null) {
			tracerServer = new TracerServer();
		}
		return tracerServer;
	}

	public void getCode(final TracerActivity activity, String phone) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		// On success the code dialog is opened on the activity passed in, not on tActivity.
		request(LugouUrl.lugouUrl + LugouUrl.getCode, params, new Callback() {
			@Override
			public void done(Map result) {
				if (succeeded(activity, result)) {
					activity.mainflater.changephoneDialog();
				}
			}
		});
	}

	public void changephone(final String phone, String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", tActivity.getUserid()));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("code", code));
		request(LugouUrl.lugouUrl + LugouUrl.changePhone, params, new Callback() {
			@Override
			public void done(Map result) {
				if (succeeded(tActivity, result)) {
					// The new number is stored only after the server accepts the code, so a
					// refused code leaves the old one in place.
					tActivity.setinfo("phone", phone);
					Toast.makeText(tActivity, "手机号码已更改", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void asyncPlace(String url, List<NameValuePair> params, final int index) {
		request(url, params, new Callback() {
			@Override
			public void done(Map result) {
				// No status check here. A failed request or an answer without "results" changes
				// nothing and shows no toast.
				if (result != null && result.get("results") != null) {
					tActivity.mainflater.setList((List<Map>) result.get("results"), index);
					tActivity.mainflater.changetonear(index);
				}
			}
		});
	}

	private boolean succeeded(Context context, Map result) {
		// Gson reads every JSON number as a Double, so a status of 100 arrives as 100.0; comparing
		// with Double.valueOf(100) matches it, where an Integer would not.
		if (result != null && Double.valueOf(100).equals(result.get("status"))) {
			return true;
		}
		// A null result means the request itself failed, so a fixed network-error text is shown
		// instead of the server's msg.
		Toast.makeText(context, result == null ? "网络异常" : (String) result.get("msg"), Toast.LENGTH_SHORT).show();
		return false;
	}

	// GET without params, else a form POST; off the UI thread, the answer (null on failure) back on it
	private void request(final String url, final List<NameValuePair> params, final Callback callback) {
		// Each call gets its own thread, so answers to overlapping calls may come back in any
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map m = null;
				try {
					HttpUriRequest request;
					if (params == null) {
						request = new HttpGet(url);
					} else {
						HttpPost post = new HttpPost(url);
						post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						request = post;
					}
					HttpResponse response = new DefaultHttpClient().execute(request);
					// Any other status leaves m null, the same outcome as an exception.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						m = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), Map.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Map result = m;
				// The handler was created on the main thread in onCreate, so the callback runs
				// there and may show toasts and change views.
				tActivity.mainhandler.post(new Runnable() {
					@Override
					public void run() {
						callback.done(result);
					}
				});
			}
		}).start();
	}
}
