/*
 * Base for the city guide screens. It fills CG_DATA in onCreate, so subclasses can use it once
 * super.onCreate has run.
 */
package com.tc.cg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CGBaseActivity extends Activity {

	public CGData CG_DATA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CG_DATA = CGData.getCGData(this);
	}

	public void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	/**
	 * The bundle's entries are copied into the intent as extras.
	 */
	public void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

}
