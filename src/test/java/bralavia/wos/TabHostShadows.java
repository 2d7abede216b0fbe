package bralavia.wos;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support: Robolectric's own TabActivity/TabHost shadows start no tab activities. These
 * replace them with shadows that add nothing, so the framework's TabHost runs, and give
 * LocalActivityManager a startActivity that builds each tab's activity with Robolectric.
 */
public class TabHostShadows {

	public static final Class<?>[] ALL = { RealTabActivity.class, RealTabHost.class, RealTabSpec.class,
			TabActivities.class };

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		private Activity mCurrent;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			mCurrent = mActivities.get(id);
			if (mCurrent == null) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// Not made visible on a window of its own: its decor view goes into the TabHost, as on a phone
				mCurrent = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				mActivities.put(id, mCurrent);
			}
			return mCurrent.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}
	}
}
