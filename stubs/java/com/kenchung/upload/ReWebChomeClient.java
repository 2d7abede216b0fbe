// Stand-in for a WebView file-upload helper library: the chrome client's callback interface that
// an activity implements to answer a page's file chooser.
package com.kenchung.upload;

import android.net.Uri;
import android.webkit.ValueCallback;

public class ReWebChomeClient {
	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}
}
