/*
 * Converts density-independent pixels to screen pixels using the display metrics from a context.
 */
package org.ralmeza.util;

import android.content.Context;
import android.util.TypedValue;

public class UnitConverter {
	
	/**
	 * Converts density-independent pixels to pixels with the context's display metrics.
	 */
	public static float dpToPx(Context context, float dp) {
		
		// The dp value is multiplied by the display density, so 8 dp at density 2.0 gives 16 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
}
