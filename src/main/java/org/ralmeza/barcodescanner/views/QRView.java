/*
 * Draws a grid of boolean cells as black squares on a white background, scaled to fit the view and
 * centred in it. setQRCodeData stores the grid and requests a redraw, and onDraw then paints from
 * the stored grid.
 */
package org.ralmeza.barcodescanner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view for drawing a QR Code. It only requires a two-dimensional data and it will draw for you. 
 */
public class QRView extends View {
	
	/**
	 * Shared by every instance; onDraw sets its colour before each use, so no colour carries over
	 * between draws.
	 */
	private static Paint paint= new Paint();
	
	/**
	 * Null means only the superclass drawing happens; modules.length is used for both sides, so
	 * the grid is treated as square.
	 */
	private boolean[][] modules;
	
	public QRView(Context context) {
		
		super(context);
	}
	
	public QRView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	public QRView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		if(modules!= null) {
			
			int width= canvas.getWidth();
			int height= canvas.getHeight();
			
			paint.setColor(Color.WHITE);
			
			canvas.drawRect(new Rect(0, 0, width, height), paint);
			
			int min= Math.min(width, height);
			
			// Whole-pixel cell size: a 300x400 view with 29 modules gives min 300 and size 10, so
			// the code spans 290 pixels, with marginX (300-290)/2 = 5 and marginY (400-290)/2 =
			// 55.
			int size= min/modules.length;
			
			// center the code inside the view
			int marginX= (width- size*modules.length)/2;
			int marginY= (height- size*modules.length)/2;
			
			paint.setColor(Color.BLACK);
			
			for(int i= 0; i< modules.length; i++) {
				
				for(int j= 0; j< modules.length; j++) {
					
					if(modules[i][j]) {
						
						// i picks the column (x) and j the row (y).
						canvas.drawRect(new Rect(i*size+ marginX, j*size+ marginY, i*size+ size+ marginX, j*size+ size+ marginY), paint);
					}
					
				}
				
			}
			
		}
		
	}
	
	public void setQRCodeData(boolean[][] modules) {
		
		this.modules= modules;
		this.invalidate();
	}
	
}
