/*
 * Builds the app's main screen: four tab views swap the central area between a portal WebView, a
 * nearby-places panel and a settings panel. The WebView dials tel: links, keeps http(s) navigation
 * inside itself, passes the current position to certain pages, and routes JS dialogs and file
 * pickers through the hosting TracerActivity. The nearby panel holds three paged ListViews in a
 * ViewFlipper, one per place category. toplace and requestplace build a Baidu place-search URL
 * from the stored location and pass it to TracerServer, and setList then changetonear append the
 * results and update each list's load-more footer. The context must be a TracerActivity, because
 * many paths cast to it.
 */
package com.garnovio.tracer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.garnovio.tracer.controller.TracerServer;
import com.garnovio.tracer.controller.VfTouchListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Serves as the click listener for the four tab views and as the scroll listener for all three
 * near lists, so both kinds of callback first work out which view fired.
 */
public class Mainflater extends LinearLayout implements View.OnClickListener,AbsListView.OnScrollListener {
	private Resources resources;
	private Drawable carddrawable;
	public String phonenumber;
	private WebView webview;
	public RelativeLayout order;
	private RelativeLayout near,person,make;
	private Context context;
	private LayoutInflater inflater;
	private LinearLayout center; 
	private ImageView orderimg,nearimg,personimg,makeimg;
	private LinearLayout mainview;
	private LinearLayout currentview;
	private LinearLayout makeview;
	private boolean isWebview=true;
	/**
	 * Values for listaction: change makes changetonear flip the ViewFlipper to the loaded list,
	 * while update, the load-more path, leaves the displayed child alone.
	 */
	private static int update=0;
	private static int change=1;
	private int listaction;
	private ImageView personcard;
	private Button sharelubao;
	private ProgressBar progressbar;
	private Button changephone;
	/**
	 * Item count loaded per category, indexed 0 repast, 1 gas, 2 bank; zero means nothing is
	 * loaded, and the count divided by pagesize gives the next page number.
	 */
	private int[] totalsize=new int[3];
	private int pagesize=10;
	public int displayWidth,displayHeight;
	private ImageView sharecard;
	/**
	 * Per-category location of the last request and the one before it; if they differ while data
	 * is loaded, that category is cleared before it is fetched again.
	 */
	String[] oldlocation={"","",""};
	String[] location={"","",""};
	public DialogInterface.OnKeyListener keylistener;
	//near
	private LinearLayout nearview;
	private RelativeLayout repast,gas,bank;
	private ImageView bankiv,gasiv,hoteliv;
	private List<ImageView> nearivs;
	private List<ListView> nearlists;
	private List<List<Map<String,Object>>> listitems;
	private List<BaseAdapter> listAdapters;
	List<LinearLayout> lpfs;
	List<ProgressBar> listprogress;
	List<Button> listloadmore;
	/**
	 * Highlighted icons in the same order as nearivs (hotel, gas, bank), so one index selects both
	 * the view and its icon.
	 */
	private int[] nearivdrawables;
	private ViewFlipper vf;
	private String[] nearbuttons;
	/**
	 * Adapter position of the last visible row in each list, set in onScroll and compared with
	 * totalsize to tell when the footer has come into view.
	 */
	int[] lastVisibleIndex=new int[3];
	
	public Mainflater(Context context) {
		super(context);
		this.context=context;
		resources=context.getResources();
		initMain();
	}
	
	/**
	 * Inflates the tab bar and all three content panels once, and keeps every panel but the
	 * current one detached; display metrics are read first because the card size below depends on
	 * displayWidth.
	 */
	protected void initMain(){
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay() .getMetrics(dm);
        displayWidth=dm.widthPixels;
        displayHeight= dm.heightPixels;
		inflater=LayoutInflater.from(context);
		inflater.inflate(R.layout.main, this, true);
		center=(LinearLayout) findViewById(R.id.center);
		order=(RelativeLayout) findViewById(R.id.order);
		orderimg=(ImageView) findViewById(R.id.orderimg);
		System.out.println("................"+resources.getText(R.string.order));
		person=(RelativeLayout) findViewById(R.id.person);
		personimg=(ImageView) findViewById(R.id.personimg);
		near=(RelativeLayout) findViewById(R.id.near);
		nearimg=(ImageView) findViewById(R.id.nearimg);
		make=(RelativeLayout) findViewById(R.id.make);
		makeimg=(ImageView) findViewById(R.id.makeimg);
		
		order.setOnClickListener(this);
		person.setOnClickListener(this);
		near.setOnClickListener(this);
		make.setOnClickListener(this);
		// mainview is inflated without a parent so it can be added to and removed from center as
		// the tabs change.
		mainview=(LinearLayout) inflater.inflate(R.layout.mainview, null);
		webview=(WebView) mainview.findViewById(R.id.webview);
		sharecard=(ImageView) mainview.findViewById(R.id.sharecard);
		sharecard.setVisibility(View.INVISIBLE);
		sharecard.bringToFront();
		// The share card floating over the WebView opens a two-button dialog; each button starts a
		// ShareRunnable on a new thread, with flag 1 or 0 and this user's share URL, then closes
		// the dialog.
		sharecard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String url="http://l2.tracer.example/auser/wxShare/"+((TracerActivity)context).getUserid();
				final FrameLayout sharecardframe=(FrameLayout) inflater.inflate(R.layout.sharecard, null);
				Button sharefs=(Button) sharecardframe.findViewById(R.id.sharefriends);
				Button sharef=(Button) sharecardframe.findViewById(R.id.sharefriend);
				final Dialog alertDialog=new AlertDialog.Builder(context)
				.setView(sharecardframe).setNegativeButton("取消", null).create();
				alertDialog.setCanceledOnTouchOutside(true);
				sharefs.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Runnable runnable=new ShareRunnable(1,url);
				        new Thread(runnable).start();
						alertDialog.dismiss();
					}
				});
				sharef.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Runnable runnable=new ShareRunnable(0,url);
				        new Thread(runnable).start();						
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
		// initWebView needs webview from mainview, and initNear must finish before any tab click
		// reaches toplace.
		initWebView();
		initNear();
		makeview=(LinearLayout) inflater.inflate(R.layout.make, null);
		personcard=(ImageView) makeview.findViewById(R.id.personcard);		
		//版本号
		final TextView makeversion=(TextView) makeview.findViewById(R.id.makeversion);
		makeversion.setText("v"+((TracerActivity)context).getVersion());
		System.out.println("wwwwwww"+personcard.getWidth());
		// Square card half the screen width; for example, 1080 px gives 540 by 540.
		LinearLayout.LayoutParams params=new LayoutParams((int) (displayWidth*0.5f),(int) (displayWidth*0.5f));
		personcard.setLayoutParams(params);
		sharelubao=(Button) makeview.findViewById(R.id.sharelubao);
		changephone=(Button) makeview.findViewById(R.id.changephone);
		// Unlike the share card, these buttons pass a fixed download link straight to
		// TracerActivity.shareWX on the UI thread: flag 1 for the first button, 0 for the second.
		sharelubao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final FrameLayout sharecardframe=(FrameLayout) inflater.inflate(R.layout.sharecard, null);
				Button sharefs=(Button) sharecardframe.findViewById(R.id.sharefriends);
				Button sharef=(Button) sharecardframe.findViewById(R.id.sharefriend);
				final Dialog alertDialog=new AlertDialog.Builder(context)
				.setView(sharecardframe).setNegativeButton("取消", null).create();
				alertDialog.setCanceledOnTouchOutside(true);
				sharefs.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((TracerActivity)context).shareWX(1,"http://www.tracer-app.example/download","示例应用","示例应用司机版");
						alertDialog.dismiss();
					}
				});
				sharef.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((TracerActivity)context).shareWX(0,"http://www.tracer-app.example/download","示例应用","示例应用司机版");
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
		// Shared by both phone dialogs, which are also non-cancelable, so back cannot close them;
		// only the first back event is consumed, and repeats return false.
		keylistener=new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {// 禁止返回键关闭提示框
                    return true;
                } else {
                    return false;
                }
			}
		};
		// First step of a phone change: the number entered is stored in phonenumber and a code is
		// requested for it; changephoneDialog is the second step and sends that stored number
		// together with the code.
		changephone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FrameLayout changephoneFrame=(FrameLayout) inflater.inflate(R.layout.changephone, null);
				final EditText phone=(EditText) changephoneFrame.findViewById(R.id.changephoneet);
				AlertDialog alertDialog=new AlertDialog.Builder(context).setTitle("更改手机号码").setIcon(R.drawable.ic_launcher)
						.setView(changephoneFrame).setOnKeyListener(keylistener).setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								phonenumber=phone.getText().toString();
								if(!phonenumber.equals("")&&phonenumber!=null)
								TracerServer.getInstance().getCode((TracerActivity)context,phonenumber);
								dialog.dismiss();
							}
						}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});
		// The portal panel starts out shown, which matches the initial true value of isWebview.
		currentview=mainview;
		center.addView(currentview);
	}
	
	/**
	 * Second step of the phone change. It reuses the changephone layout with a code hint and
	 * depends on phonenumber having been set by the first dialog.
	 */
	public void changephoneDialog(){
		FrameLayout changephoneFrame=(FrameLayout) inflater.inflate(R.layout.changephone, null);
		final EditText vcode=(EditText) changephoneFrame.findViewById(R.id.changephoneet);
		vcode.setHint("请输入验证码");
		
		AlertDialog alertDialog=new AlertDialog.Builder(context).setTitle("更改手机号码").setIcon(R.drawable.ic_launcher)
				.setView(changephoneFrame).setOnKeyListener(keylistener).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code=vcode.getText().toString();
						// mShowing is toggled so the dialog stays open until a code is entered
						if(code.equals("")||code==null){
							try {
								 // The field is looked up on the superclass of the dialog's class,
								 // which is Dialog when the dialog is an AlertDialog; reflection
								 // failures are printed and otherwise ignored.
								 Field field =dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
								 field.setAccessible(true);
								 field.set(dialog, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}else{
							// When a code is present, it is sent with the stored number, and
							// mShowing is set back to true so the button's click can close the
							// dialog.
							TracerServer.getInstance().changephone(phonenumber,code);
							try {
								 Field field =dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
								 field.setAccessible(true);
								 field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * Keeps the drawable so getCarddrawable can return the image that personcard currently shows.
	 */
	public void setpersoncard(Drawable drawable){
		carddrawable=drawable;
		personcard.setImageDrawable(drawable);
	}
	public Drawable getCarddrawable(){
		return carddrawable;
	}
	
	/**
	 * Builds parallel per-category lists of items, adapters, ListViews, footers, spinners and
	 * load-more buttons, all indexed 0 repast, 1 gas, 2 bank to match the query terms in
	 * nearbuttons.
	 */
	public void initNear(){
		nearbuttons=new String[]{resources.getString(R.string.repast),resources.getString(R.string.gas),resources.getString(R.string.bank)};
		listitems=new ArrayList<List<Map<String,Object>>>();
		nearivs=new ArrayList<ImageView>();
		nearview=(LinearLayout) inflater.inflate(R.layout.near, null);
		repast=(RelativeLayout) nearview.findViewById(R.id.repast);
		gas=(RelativeLayout) nearview.findViewById(R.id.gas);
		bank=(RelativeLayout) nearview.findViewById(R.id.bank);
		bankiv=(ImageView) nearview.findViewById(R.id.bankimg);
		gasiv=(ImageView) nearview.findViewById(R.id.gasimg);
		hoteliv=(ImageView) nearview.findViewById(R.id.hotelimg);
		// Added in hotel, gas, bank order so nearivs lines up with nearivdrawables and with the
		// category indices.
		nearivs.add(hoteliv);
		nearivs.add(gasiv);
		nearivs.add(bankiv);
		
		listAdapters=new ArrayList<BaseAdapter>();
		nearlists=new ArrayList<ListView>();
		listprogress=new ArrayList<ProgressBar>();
		lpfs=new ArrayList<LinearLayout>();
		listloadmore=new ArrayList<Button>();
		vf=(ViewFlipper) nearview.findViewById(R.id.viewflipper);
		for(int i=0;i<3;i++){
			// Each SimpleAdapter below is bound to this same list object, so rows appended later
			// by setList appear after notifyDataSetChanged.
			List<Map<String,Object>>  listitem=new ArrayList<Map<String,Object>>();
			listitems.add(listitem);
			listAdapters.add(null);
			ListView listview=(ListView) inflater.inflate(R.layout.nearlist, null);
			LinearLayout lpf=(LinearLayout) inflater.inflate(R.layout.listprogress, null);
			ProgressBar pb=(ProgressBar) lpf.findViewById(R.id.listpb);
			Button loadmore=(Button) lpf.findViewById(R.id.bt_load);
			listloadmore.add(loadmore);
			
			lpfs.add(lpf);
			listprogress.add(pb);
			nearlists.add(listview);
			vf.addView(listview);
			// The touch listener gets the flipper for swipes, and this object pages the list
			// through its scroll callbacks.
			listview.setOnTouchListener(new VfTouchListener(context,vf));
			listview.setOnScrollListener(this);
			BaseAdapter  simpleAdapter=new SimpleAdapter(context, listitem, R.layout.item,
					new String[] { "nearname", "nearaddress", "neartelephone","neardistance" }, new int[] {
					      R.id.nearname,R.id.nearaddress,R.id.neartelephone,R.id.neardistance});
			// Inserting at i pushes that pass's null placeholder to the right, so after the loop
			// the list is a0, a1, a2 followed by three nulls, and get(0..2) returns the adapters.
			listAdapters.add(i,simpleAdapter);
			// The footer holding the spinner and load-more button is added before setAdapter; its
			// row sits at the position equal to the item count, which onScrollStateChanged relies
			// on.
			nearlists.get(i).addFooterView(lpfs.get(i));
			nearlists.get(i).setAdapter(simpleAdapter);
		}
		nearivdrawables=new int[]{R.drawable.near_hotel_yellow,R.drawable.near_gas_yellow,R.drawable.near_bank_yellow};
		//near
		repast.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hoteliv.setImageResource(R.drawable.near_hotel_yellow);
				gasiv.setImageResource(R.drawable.near_gas_white);
				bankiv.setImageResource(R.drawable.near_bank_white);
				toplace(0);
			}
		});
		gas.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hoteliv.setImageResource(R.drawable.near_hotel_white);
				gasiv.setImageResource(R.drawable.near_gas_yellow);
				bankiv.setImageResource(R.drawable.near_bank_white);
				toplace(1);
			}
		});
		bank.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hoteliv.setImageResource(R.drawable.near_hotel_white);
				gasiv.setImageResource(R.drawable.near_gas_white);
				bankiv.setImageResource(R.drawable.near_bank_yellow);
				toplace(2);
			}
		});
	}
	
	
	
	/**
	 * Returns all four tabs to the unselected background and white icon; onClick calls this first
	 * and then highlights only the tab that was hit.
	 */
	public void resetButton(){
		order.setBackgroundDrawable(resources.getDrawable(R.drawable.noselectbg));
		near.setBackgroundDrawable(resources.getDrawable(R.drawable.noselectbg));
		person.setBackgroundDrawable(resources.getDrawable(R.drawable.noselectbg));
		make.setBackgroundDrawable(resources.getDrawable(R.drawable.noselectbg));
		orderimg.setImageResource(R.drawable.tab_order_white);
		nearimg.setImageResource(R.drawable.tab_tender_white);
		personimg.setImageResource(R.drawable.tab_profile_white);
		makeimg.setImageResource(R.drawable.tab_settings_white);
	}
	
	/**
	 * Configures the portal WebView: a 3 px horizontal progress bar inside it, DOM storage and app
	 * cache in a private cache directory, JavaScript and geolocation on, and zoom off.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(){
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 3, 0));
		webview.addView(progressbar);
		
		WebSettings websetting=webview.getSettings();
		websetting.setDomStorageEnabled(true);
		String appCacheDir = context.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		websetting.setAppCachePath(appCacheDir);
		websetting.setAllowFileAccess(true);
		websetting.setAppCacheEnabled(true);
		websetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		websetting.setJavaScriptEnabled(true);
		websetting.setSupportZoom(false);
		websetting.setGeolocationEnabled(true);
		websetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webview.setWebViewClient(new WebViewClient(){
			// Returns true for every URL, so the WebView never navigates on its own: tel: links
			// open the dialer, http and https are loaded into this same view, and any other scheme
			// is dropped.
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				if(url.startsWith("tel:")){
					Intent intent=new Intent("android.intent.action.DIAL",Uri.parse(url));
					context.startActivity(intent);
				}else if(url.startsWith("http:")||url.startsWith("https:")) {
					view.loadUrl(url);
				}
				return true;
			}
			
			public void onPageFinished(WebView view, String url) {
				// On pages whose URL contains one of these markers, the stored CurPoint string is
				// passed to the page's getLocationPosition script function after loading.
				if(url.contains("order_sign")||url.contains("order_gps")||url.contains("feedback_new")||url.contains("finish_order")){
					System.out.println(url);
					String CurPoint=((TracerActivity)context).getinfo("CurPoint");
					System.out.println("javascript:getLocationPosition('"+CurPoint+"')");
					view.loadUrl("javascript:getLocationPosition('"+CurPoint+"')");
				}
				// The share card is shown only on the exact persona center URL built from the
				// current userid and phone, and hidden on every other page, for example after
				// moving to the order tab.
				if(!url.equals("http://www.tracer.example/portal/persona_center.html?userid="+TracerServer.getInstance().tActivity.getUserid()+"&phone="+TracerServer.getInstance().tActivity.getC_phoneNumber())){
					sharecard.setVisibility(View.INVISIBLE);
					mainview.invalidate();	
				}
				if(url.equals("http://www.tracer.example/portal/persona_center.html?userid="+TracerServer.getInstance().tActivity.getUserid()+"&phone="+TracerServer.getInstance().tActivity.getC_phoneNumber())){
					sharecard.setVisibility(View.VISIBLE);
					mainview.invalidate();
				}
				super.onPageFinished(view, url);
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and shown again by the next load's first progress
				// report below 100.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() == View.GONE)
						progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
	
			// All three overloads take the same path: the upload callback goes to the activity,
			// and an image-only chooser starts with request code 2, so the activity's result for
			// that code can complete the page's file input.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				((TracerActivity)context).setUploadMessage(uploadMsg);
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i,
						"完成操作需要使用"), 2);
			}
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	            super.onGeolocationPermissionsShowPrompt(origin, callback);
	            // Grants the location request of every origin; false means the grant is not
	            // retained.
	            callback.invoke(origin, true, false);
	        }
	
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				((TracerActivity)context).setUploadMessage(uploadMsg);
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i, "完成操作需要使用"),
						2);
			}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				((TracerActivity)context).setUploadMessage(uploadMsg);
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				((Activity)context).startActivityForResult(Intent.createChooser(i,
						"完成操作需要使用"), 2);
			}
			// Returning true means the app shows the alert itself; the dialog cannot be cancelled,
			// so the page's alert ends only through result.confirm.
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)  
            {  
                AlertDialog.Builder b = new AlertDialog.Builder(context);  
                b.setTitle("示例应用提示");  
                b.setMessage(message);  
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  
                {  
                    public void onClick(DialogInterface dialog, int which)   
                    {  
                        result.confirm();  
                    }  
                });  
                b.setCancelable(false);  
                b.create();  
                b.show();  
                return true;  
            }  
            // OK confirms and Cancel cancels, which gives the page's confirm call its true or
            // false; because the dialog is not cancelable, one of the two buttons always answers
            // it.
            @Override  
            public boolean onJsConfirm(WebView view, String url, String message,  
                                       final android.webkit.JsResult result)  
            {  

                AlertDialog.Builder b = new AlertDialog.Builder(context);  
                b.setTitle("confirm");  
                b.setMessage(message);  
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  
                {  
                    public void onClick(DialogInterface dialog, int which)   
                    {  
                        result.confirm();  
                    }                      
                });  
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()  
                {  
                    public void onClick(DialogInterface dialog, int which)  
                    {  
                        result.cancel();  
                    }  
                });  
                b.setCancelable(false);  
                b.create();  
                b.show();  
                return true;  

            }  

            // Each page title becomes the activity's title.
            @Override  
            public void onReceivedTitle(WebView view, String title) {  
                ((Activity) context).setTitle(title);  
                super.onReceivedTitle(view, title);  
            }   
			
			// Older console callback that includes the line and source; messages go to the debug
			// log under a fixed tag.
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("MyApplication", message + " -- From line " + lineNumber + " of " + sourceID);
			}

		});
	}
	
	
	/**
	 * Syncs the category icons with a flipper position from 0 to 2 and then loads that category;
	 * nearivdrawables[index] is the highlighted icon for nearivs[index].
	 */
	public void vftouchchange(int index){
		hoteliv.setImageResource(R.drawable.near_hotel_white);
		gasiv.setImageResource(R.drawable.near_gas_white);
		bankiv.setImageResource(R.drawable.near_bank_white);
		nearivs.get(index).setImageResource(nearivdrawables[index]);
		toplace(index);
	}
	
	/**
	 * Loads url and makes sure center shows the portal panel, swapping it in only if another panel
	 * is current.
	 */
	public void toCaptureUrl(String url){
		webview.loadUrl(url);
		if(currentview!=mainview){
			center.removeView(currentview);
			currentview=mainview;
			center.addView(currentview);
		}
		if(!isWebview){
			currentview.removeView(nearview);
			currentview.addView(webview);
			isWebview=true;
		}
	}
	
	/**
	 * The portal tabs load their page and then bring mainview back; the near and settings tabs
	 * only swap panels, and near also selects the first category.
	 */
	@Override
	public void onClick(View view) {
		resetButton();
		if (order == view) {
			// r carries the current time, so every load from the order tab has a distinct URL.
			webview.loadUrl(("http://www.tracer.example/portal/deal_order_new.html?userid="+
					TracerServer.getInstance().tActivity.getUserid())+"&phonenumber="+
							TracerServer.getInstance().tActivity.getC_phoneNumber()+"&r="+System.currentTimeMillis());
			if (currentview != mainview) {
				center.removeView(currentview);
				currentview = mainview;
				center.addView(currentview);
			}
			if (!isWebview) {
				currentview.removeView(nearview);
				currentview.addView(webview);
				isWebview = true;
			}
			order.setBackgroundDrawable(resources.getDrawable(R.drawable.selectbg));
			orderimg.setImageResource(R.drawable.tab_order_yellow);
		} else if (near== view) {
			if (currentview != nearview) {
				center.removeView(currentview);
				currentview = nearview;
				center.addView(currentview);
			}
			near.setBackgroundDrawable(resources.getDrawable(R.drawable.selectbg));
			nearimg.setImageResource(R.drawable.tab_tender_yellow);
			// Opening the near tab always resets the selection to category 0.
			hoteliv.setImageResource(R.drawable.near_hotel_yellow);
			gasiv.setImageResource(R.drawable.near_gas_white);
			bankiv.setImageResource(R.drawable.near_bank_white);
			toplace(0);
		} else if (person == view) {
			webview.loadUrl("http://www.tracer.example/portal/persona_center.html?userid="
							+ TracerServer.getInstance().tActivity
									.getUserid()+"&phone="+
									TracerServer.getInstance().tActivity.getC_phoneNumber());
			if (currentview != mainview) {
				center.removeView(currentview);
				currentview = mainview;
				center.addView(currentview);
			}
			if (!isWebview) {
				currentview.removeView(nearview);
				currentview.addView(webview);
				isWebview = true;
			}
			person.setBackgroundDrawable(resources.getDrawable(R.drawable.selectbg));
			personimg.setImageResource(R.drawable.tab_profile_yellow);
		} else if (make == view) {
			if (currentview != makeview) {
				center.removeView(currentview);
				currentview = makeview;
				center.addView(currentview);
			}
			make.setBackgroundDrawable(resources.getDrawable(R.drawable.selectbg));
			makeimg.setImageResource(R.drawable.tab_settings_yellow);	
		}
	}
	
	/**
	 * Clears a category back to nothing loaded; because the adapter shares this list, the rows
	 * disappear once that adapter is notified.
	 */
	public void resetNearinfo(int index){
		totalsize[index]=0;
		listitems.get(index).clear();
	}
	
	/**
	 * Shows a category and fetches only when nothing is loaded: with data and an unchanged
	 * location it just flips to the list, while a changed location clears the data first so the
	 * first page is requested again.
	 */
	public void toplace(int index){
		if(((TracerActivity) context).isNetworkConnected(context)){
			listaction=change;
			oldlocation[index]=location[index];
			location[index]=((TracerActivity)context).getinfo("location");
			// Example: 20 items held and the location string has changed, so the category is
			// cleared, totalsize becomes 0, and the next branch fetches again.
			if(totalsize[index]!=0&&!oldlocation[index].equals(location[index])){
				resetNearinfo(index);
			}
			if(totalsize[index]==0){
				// Always 0 here, because totalsize is 0 on this branch.
				int pagenum=totalsize[index]/pagesize;
				String key_name = nearbuttons[index];
				String url = "http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json&query="
						+ key_name + "&page_size=" + pagesize + "&page_num=" + pagenum + "&scope=2&location="
						+ location[index] + "&radius=2000";
				Log.i("url pacle", url);
				// No request is made while no location is known; the list stays as it was.
				if (location[index] != null && !location[index].equals("null")) {
					TracerServer.getInstance().asyncPlace(url, null,index);
				}	
			}else{
				vf.setDisplayedChild(index);
			}
		}else{
			Toast.makeText(context, "网络异常",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Load-more path: marks the action as update so the flipper does not move, then requests the
	 * next page.
	 */
	public void updateplace(int index) {
		if (((TracerActivity) context).isNetworkConnected(context)) {
			listaction=update;
			requestplace(index);
		}else{
			Toast.makeText(context, "网络异常",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same location check as toplace, but it always requests the page after the ones held: with 20
	 * items and pagesize 10 it asks for page_num 2, and after a location change the reset makes it
	 * page 0.
	 */
	public void requestplace(int index){
		oldlocation[index]=location[index];
		location[index]=((TracerActivity)context).getinfo("location");
		if(totalsize[index]!=0&&!oldlocation[index].equals(location[index])){
			resetNearinfo(index);
		}
		int pagenum=totalsize[index]/pagesize;
		String key_name = nearbuttons[index];
		String url = "http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json&query="
				+ key_name + "&page_size=" + pagesize + "&page_num=" + pagenum + "&scope=2&location="
				+ location[index] + "&radius=2000";
		Log.i("url pacle", url);
		if (location[index] != null && !location[index].equals("null")) {
			TracerServer.getInstance().asyncPlace(url, null,index);
		}
	}
	
	/**
	 * Maps each raw result to the adapter's keys; every entry needs a detail_info map, because its
	 * distance is read for the distance label, so 350 shows as the prefix followed by 350m.
	 */
	public void setList(List<Map> lists,int index) {
		List<Map<String,Object>> listitems=new ArrayList<Map<String,Object>>();
		for (int i = 0; i < lists.size(); i++) {
			Map itemplace = lists.get(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("nearname", itemplace.get("name"));
			item.put("nearaddress", itemplace.get("address"));
			item.put("neartelephone", itemplace.get("telephone"));
			Map detail_info = (Map) itemplace.get("detail_info");
			item.put("neardistance", "距您" + detail_info.get("distance") + "m");
			listitems.add(item);
		}
		// New rows are appended to the category's existing list, which is the same object its
		// adapter was given.
		if(this.listitems.get(index)==null){
			this.listitems.add(index,listitems);	
		}else{
			this.listitems.get(index).addAll(listitems);
		}
	}

	/**
	 * Called after setList for the same index: refreshes the adapter, swaps the spinner for the
	 * load-more button, then hides the button when nothing new arrived or the last page was
	 * partial.
	 */
	public void changetonear(int index){
		System.out.println("changetonear   "+totalsize[index]+listitems.get(index).size()+oldlocation[index]);
		listAdapters.get(index).notifyDataSetChanged();
		
		listprogress.get(index).setVisibility(View.GONE);
		listloadmore.get(index).setVisibility(View.VISIBLE);
		// An unchanged count since the last call means no further results came back.
		if(totalsize[index]==listitems.get(index).size()){
			listloadmore.get(index).setVisibility(View.GONE);
		}
		totalsize[index] = listitems.get(index).size();
		System.out.println("total:" + totalsize[index]);
		// Example: 10 items, then 17; 17 % 10 is 7, so no further page is offered, while a count
		// of 20 keeps the button.
		if(totalsize[index]%pagesize!=0){
			listloadmore.get(index).setVisibility(View.GONE);
		}
		// Only the toplace path flips to the list; a load-more reply leaves the current child on
		// screen.
		if(listaction==change){
			vf.setDisplayedChild(index);
		}
	}
	
	/**
	 * Records the last visible position for whichever near list scrolled. Positions include the
	 * footer, so with ten items, firstVisibleItem 4 and 7 visible rows give 10, which is the
	 * footer's position.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		System.out.println("onScroll........."+"firstVisibleItem:"+firstVisibleItem+"visibleItemCount:"+visibleItemCount+"totalItemCount :"+totalItemCount );
		// A view that is not one of the three lists falls back to index 0, and
		// onScrollStateChanged does the same.
		int index=0;
		for(int i=0;i<3;i++){
			if(view==nearlists.get(i)){
				index=i;
				break;
			}
		}
		lastVisibleIndex[index]=firstVisibleItem+visibleItemCount-1;
	}
	

	@Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println("onScrollStateChanged........."); 
		int index=0;
		for(int i=0;i<3;i++){
			if(view==nearlists.get(i)){
				index=i;
				break;
			}
		}
		// Loads more only when scrolling stops, the loaded count is a whole number of pages, and
		// the footer at position totalsize is the last visible row; for example, 10 items with
		// lastVisibleIndex 10. An empty list also passes the page test, since 0 % 10 is 0.
		if(scrollState == SCROLL_STATE_IDLE&&listitems.get(index).size()%pagesize==0&&lastVisibleIndex[index] == totalsize[index]){
			listloadmore.get(index).setVisibility(View.GONE);
			listprogress.get(index).setVisibility(View.VISIBLE);
			final int m=index;
			((TracerActivity)context).mainhandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					updateplace(m);
				}
			}, 1000);
		} 
	} 
	
	/**
	 * Runs off the UI thread: looks up the driver's username, then calls shareWX with its flag and
	 * url, naming the card after the user when a username is found.
	 */
	public class ShareRunnable implements Runnable{

		String url;
		int flag;
		String shareName = "";
		public ShareRunnable(int flag,String url){
				this.flag=flag;
				this.url=url;
		}

		@Override
		public void run(){
			DefaultHttpClient client=new DefaultHttpClient();
			String infourl="http://l2.tracer.example/user/getDriverInfo/"+((TracerActivity)context).getUserid();
			HttpGet inforequest=new HttpGet(infourl.replace(" ", ""));
			
			HttpResponse inforesponse;
			String name = "";
			try {
				inforesponse = client.execute(inforequest);
				if(inforesponse!=null&&inforesponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					// The body is decoded as GBK and parsed by Gson into a plain Map, where JSON
					// numbers come back as Double; hence the cast before comparing status with
					// 100.
					String result=EntityUtils.toString(inforesponse.getEntity(),"GBK");
					Log.i("reslut shareWX", result+"");
					Gson gson = new Gson();
					Map m = gson.fromJson(result, Map.class);
					if (((Double) m.get("status")) == 100) {
						Map driver = (Map)m.get("driver");
						String username = (String)driver.get("username");
						// A blank or missing username leaves name and shareName empty, which
						// selects the generic card title below.
						if (username != null && !username.equals("")) {
							name = "司机： "+username;
							shareName = username;
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Reached on every path, because none of the catches above rethrows, so the client is
			// always shut down before sharing.
			client.getConnectionManager().shutdown();
			((TracerActivity)context).shareWX(flag,url,shareName.isEmpty()?"示例应用个人名片":"示例应用"+shareName+"的名片",name);
		}
	}
}
