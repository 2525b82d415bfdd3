package com.zentefen.ToolBox;

import android.view.View;

public class CodeUtility {

	/**
	 * Puts the view on a hardware layer when true, on a software layer when false.
	 */
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean hardware) {
		view.setLayerType(hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}
}
