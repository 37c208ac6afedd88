/*
 * Network endpoints kept as compile-time string constants. Relative paths such as the login and
 * register ones carry no host. DriverInfoUrl and sharecardUrl are joined to lugouUrl here, so they
 * are full URLs that end in a slash.
 */
package com.garnovio.tracer;

public class LugouUrl {
	public static final String lugouUrl = "https://l2.vendor.example/";
	public static final String login="auser/login";
	public static final String register="auser/register";
	public static final String getCode="phone/getVerifyCode";
	public static final String changePhone="auser/changePhone";
	public static final String DriverInfoUrl=lugouUrl+"user/getDriverInfo/";
	public static final String updateversion="auser/version";
	public static final String sharecardUrl=lugouUrl+"auser/wxShare/";
	public static final String orderUrl="http://www.vendor.example/app/deal_order_new.html";
	public static final String persona_centerUrl="http://www.vendor.example/app/persona_center.html";
	public static final String sharelubaoUrl="http://www.vendor.example/download";
	public static final String submitPosition="auser/submitPositionDeviceid";
	public static final String baiduSearch="http://api.map.baidu.com/place/v2/search";
	public static final String baiduGeocoder="http://api.map.baidu.com/geocoder/v2/";
	/**
	 * Ends with the postStr query parameter, so callers append its value directly.
	 */
	public static final String lbsUrl="http://pos.vendor.example/lbs/pos?postStr=";
}
