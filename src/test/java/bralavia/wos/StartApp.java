package bralavia.wos;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): with the backend stand-in running, boots the activity the manifest names as
 * launcher, prints the texts on its screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

	@Test
	public void start() throws Exception {
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Activity screen = start(launcher);
		showScreen(screen, "start");
	}
}
