package org.jalbevo.android.ui.reader;

import android.content.Context;

/**
 * The object a reader page sees as "Android".
 */
public class JavaScriptInterface {
	protected Context context;

	public JavaScriptInterface(Context context) {
		this.context = context;
	}
}
