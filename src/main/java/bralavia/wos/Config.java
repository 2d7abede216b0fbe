/*
 * Static helper that asks the package manager for this app's own installed package info.
 */
package bralavia.wos;

import android.content.Context;

public class Config {

	// 当前安装的版本号（清单里的 versionCode），取不到时为 -1
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}
}
