package com.zentefen.ToolBox;

import android.os.Build;
import android.view.View;

public class CodeUtility {

	/**
	 * Puts the view on a hardware layer when true, on a software layer when false. Layer types
	 * need API 11 or later; older devices keep the default.
	 */
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean hardware) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
