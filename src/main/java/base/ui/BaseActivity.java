package base.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that sets the layout it is given when created; 0 leaves the content to the subclass.
 */
public abstract class BaseActivity extends Activity {

	private final int contentLayoutId;

	public BaseActivity(int contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (contentLayoutId != 0) {
			setContentView(contentLayoutId);
		}
	}
}
