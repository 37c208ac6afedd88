/*
 * A compound button that inflates an image-and-label layout into itself and passes image, text,
 * colour and size setters to the two child views. The one- and two-argument constructors both run
 * the two-argument one, which makes the view clickable and focusable and sets the label colours;
 * calling only the three-argument constructor skips that setup.
 */
package com.garnovio.tracer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageTextButton extends RelativeLayout {

	private ImageView imgView;
	private TextView textView;

	public ImageTextButton(Context context) {
		this(context, null);
		System.out.println("构造1");
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		System.out.println("构造3");
		this.setClickable(true);
		this.setFocusable(true);
		
		// The label colour comes from a colour state list resource, so it follows the button's
		// state; if parsing fails, the default colour stays.
		XmlResourceParser xrp = getResources().getXml(R.color.text_color);
		try {
			ColorStateList csl = ColorStateList.createFromXml(getResources(),
					xrp);// 提供给文字的是一个ColorStateList(色彩状态表，其实就是文字颜色选择器以及N种文字状态)。
			setTextColor(csl);
		} catch (Exception e) {
		}
		xrp.close();
		
	}

	public ImageTextButton(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		// The child views exist only after inflating with attachToRoot true, so the lookups below
		// must follow this call.
		LayoutInflater.from(context).inflate(R.layout.imgtextbutton, this, true);
		imgView = (ImageView) findViewById(R.id.imgview);
		textView = (TextView) findViewById(R.id.textview);
	}

	public void setImgResource(int resourceID) {
		imgView.setImageResource(resourceID);
	}

	public void setText(CharSequence charSequence) {
		if (textView == null) {
			System.out.println("................null textView");
		}
		textView.setText(charSequence);
	}

	public void setTextColor(ColorStateList colors) {
		textView.setTextColor(colors);
	}

	public void setTextSize(float size) {
		textView.setTextSize(size);
	}

}
