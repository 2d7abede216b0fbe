// Stand-in for the app maker's toast helper: shows a short Toast on the main thread from any thread.
package com.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class Toasts {
	public static void toast(Context context, String text) {
		show(context, text, null);
	}

	/** yOffset：离屏幕顶部的距离 */
	public static void toast(Context context, String text, int yOffset) {
		show(context, text, yOffset);
	}

	private static void show(final Context context, final String text, final Integer yOffset) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				if (yOffset != null)
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
				t.show();
			}
		});
	}
}
