/*
 * An activity whose click handler does nothing.
 */
package bralavia.wos;

import android.app.Activity;
import android.view.View;

public class WosFirstActivity_new extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}

}
