// Stand-in for a WebView file-upload helper library: the camera intent for a new photo file and
// the path of the file a chooser or the camera returned.
package com.kenchung.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImageUtil {
	public static String getDirPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/upload";
	}

	/** 拍照：照片存到 getDirPath() 下以时间命名的 jpg */
	public static Intent takeBigPicture() {
		File dir = new File(getDirPath());
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/** 选中文件的路径；没有选中的 Uri 时是拍照的输出文件；都没有时 null */
	public static String retrievePath(Context context, Intent source, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri != null) {
			if ("file".equals(uri.getScheme()))
				return uri.getPath();
			Cursor c = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c == null)
				return null;
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}
		Uri out = source == null ? null : (Uri) source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		return out == null ? null : out.getPath();
	}
}
