/*
 * Shows short text messages as toasts through static methods that share one Context, one reusable
 * Toast and an optional custom ToastView. init must run first: it stores the context and derives
 * the edge offsets from the screen size. showText builds the Toast once, then updates it on later
 * calls, and places it by the chosen ToastPosition. setCustomView drops the cached Toast so the
 * next message is rebuilt around the new view.
 */
package org.ralmeza.toast;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A text auto adapter which can show text in system or custom way.
 */
public class Toaster {
	/**
	 * All state is static and shared by every caller; context stays null until init, and every
	 * show or setPosition call needs it.
	 */
	private static Context context;
	private static ToastPosition position= ToastPosition.CENTER_BOTTOM;
	private static Toast toast;
	private static ToastView customView;
	private static int offsetX;
	private static int offsetY;
	
	public static enum ToastPosition {
		
		//四方
		CENTER, CENTER_BOTTOM, CENTER_TOP, CENTER_LEFT, CENTER_RIGHT,
		
		//四角
		LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
	}
	
	/**
	 * Offsets are one twelfth of the screen: 1080x1920 pixels gives offsetX 90 and offsetY 160.
	 */
	private static void updateOffsets() {
		
		DisplayMetrics outMetrics= context.getResources().getDisplayMetrics();
		
		setOffsets(outMetrics.widthPixels/ 12, outMetrics.heightPixels/ 12);
	}
	
	/**
	 * Show the text with a resource ID and the short duration.
	 */
	public static void showResource(int resId) {
		
		showResourceWithDuration(resId, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Show the text with a resource ID and a custom duration.
	 */
	public static void showResourceWithDuration(int resId, int dura) {
		
		String r;
		
		try {
			
			r= context.getResources().getString(resId);
			
		}catch(Exception e) {
			
			// When the lookup throws, the toast shows the numeric ID itself.
			r= String.valueOf(resId);
		}
		
		showText(r, dura);
	}
	
	/**
	 * Invoke this before calling Toaster functions.
	 */
	public static void init(Context context) {
		
		Toaster.context= context;
		
		updateOffsets();
	}
	
	/**
	 * Show the text with a custom duration.
	 */
	public static void showText(String text, int dura) {
		
		// The first message builds the Toast; later ones reuse it, updating its duration and its
		// text on the system view or the custom one.
		if(toast== null) {
			
			toast= makeToast(text, dura);
			
		}else{
			
			toast.setDuration(dura);
			
			if(customView== null) {
				
				toast.setText(text);
				
			}else{
				
				customView.setText(text);
			}
			
		}
		
		// An axis keeps offset 0 wherever the gravity centres it, and CENTER uses no offset at
		// all.
		int x= 0, y= 0, gravity= 0;
		
		switch(position) {
			case CENTER:
				gravity= Gravity.CENTER;
				break;
			case CENTER_BOTTOM:
				gravity= Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
				y= offsetY;
				break;
			case CENTER_TOP:
				gravity= Gravity.TOP| Gravity.CENTER_HORIZONTAL;
				y= offsetY;
				break;
			case CENTER_LEFT:
				gravity= Gravity.LEFT| Gravity.CENTER_VERTICAL;
				x= offsetX;
				break;
			case CENTER_RIGHT:
				gravity= Gravity.RIGHT| Gravity.CENTER_VERTICAL;
				x= offsetX;
				break;
			case LEFT_TOP:
				gravity= Gravity.TOP| Gravity.LEFT;
				x= offsetX;
				y= offsetY;
				break;
			case RIGHT_TOP:
				gravity= Gravity.TOP| Gravity.RIGHT;
				x= offsetX;
				y= offsetY;
				break;
			case LEFT_BOTTOM:
				gravity= Gravity.BOTTOM| Gravity.LEFT;
				x= offsetX;
				y= offsetY;
				break;
			case RIGHT_BOTTOM:
				gravity= Gravity.BOTTOM| Gravity.RIGHT;
				x= offsetX;
				y= offsetY;
				break;
		}
		
		toast.setGravity(gravity, x, y);
		
		toast.show();
	}
	
	/**
	 * Set the position of the text.
	 */
	public static void setPosition(ToastPosition position) {
		
		if(position== null) {
			
			// Null falls back to the default bottom-centre position.
			Toaster.position= ToastPosition.CENTER_BOTTOM;
			
		}else{
			
			Toaster.position= position;
		}
		
		// Recomputes offsets from the display, so this also needs init to have run.
		updateOffsets();
	}
	
	public static void setCustomView(ToastView v) {
		
		customView= v;
		// Clearing the cached toast makes the next showText call makeToast, which then uses v, or
		// the system layout if v is null.
		toast= null;
	}
	
	/**
	 * Builds either the platform's standard text toast or a bare Toast wrapping the shared custom
	 * view.
	 */
	private static Toast makeToast(String text, int dura) {
		
		if(customView== null) {
			
			return Toast.makeText(context, text, dura);
		}else{
			
			Toast toast= new Toast(context);
			customView.setText(text);
			toast.setDuration(dura);
			toast.setView(customView);
			
			return toast;
		}
		
	}
	
	private static void setOffsets(int offsetX, int offsetY) {
		
		Toaster.offsetX= offsetX;
		Toaster.offsetY= offsetY;
	}
}
