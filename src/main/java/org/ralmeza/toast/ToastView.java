/*
 * Builds a rounded, semi-transparent red box holding one multi-line text line for use as a toast's
 * content. The box's colour and corner radius live in one GradientDrawable that the setters change
 * in place. Toaster fills the text through the package-private setText.
 */
package org.ralmeza.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A custom view for Toaster.
 */
public class ToastView extends FrameLayout {
	
	/**
	 * Alpha 170 of 255 makes both the text and the background partly see-through.
	 */
	private static final int TEXT_COLOR= Color.argb(170, 255, 255, 255);
	private static final int BACKGROUND_COLOR= Color.argb(170, 255, 0, 0);
	
	private TextView messageView;
	
	/**
	 * One drawable kept for the view's lifetime, so colour and radius changes stay in a single
	 * background.
	 */
	private GradientDrawable background= new GradientDrawable();
	
	public ToastView(Context context) {
		
		super(context);
		init(context);
	}
	
	@SuppressWarnings("deprecation")
	private final void init(Context context) {
		
		messageView= new TextView(context);
		
		FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		messageView.setLayoutParams(params);
		messageView.setSingleLine(false);
		messageView.setId(android.R.id.message);
		// The single-argument setTextSize uses scaled pixels (sp).
		messageView.setTextSize(18);
		messageView.setTextColor(TEXT_COLOR);
		
		addView(messageView);
		
		// Padding and radius here are in raw pixels.
		this.setPadding(30, 30, 30, 30);
		
		background.setColor(BACKGROUND_COLOR);
		background.setCornerRadius(20);
		
		setBackgroundDrawable(background);
		
	}
	
	/**
	 * unit is a TypedValue COMPLEX_UNIT_* constant.
	 */
	public void setTextSizeUnit(int unit, float size) {
		
		messageView.setTextSize(unit, size);
	}
	
	/**
	 * Recolours the rounded drawable instead of replacing the background, so the corner radius is
	 * kept.
	 */
	@Override
	public void setBackgroundColor(int color) {
		
		background.setColor(color);
	}
	
	public void setPadding(int padding) {
		
		setPadding(padding, padding, padding, padding);
	}
	
	public void setRadius(float radius) {
		
		background.setCornerRadius(radius);
	}
	
	/**
	 * Null shows as empty text.
	 */
	void setText(String text) {
		
		if(text!= null) {
			
			messageView.setText(text);
		}else{
			
			messageView.setText("");
		}
		
	}
	
	public void setTextColor(int color) {
		
		messageView.setTextColor(color);
	}
	
	public void setTextSize(float size) {
		
		messageView.setTextSize(size);
	}
}
