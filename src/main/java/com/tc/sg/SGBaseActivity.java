/*
 * Base activity that reads the site id and the from-other-application flag from its launching
 * intent, looks up the matching SGData, and passes both values on to activities it starts, so
 * subclasses share the same site.
 */
package com.tc.sg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SGBaseActivity extends Activity {

	public static final String KEY_FROM_OTHER_APPLICATION = "from_other_app";
	public static final String KEY_SG_ID = "sg_id";
	public SGData SG_DATA;
	public int SG_ID;
	public boolean FROM_OTHER_APPLICATION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Expects extras whenever an intent exists; a missing id reads as 0 and a missing flag
			// as true.
			SG_ID = bundle.getInt(KEY_SG_ID);
			FROM_OTHER_APPLICATION = bundle.getBoolean(
					KEY_FROM_OTHER_APPLICATION, true);
			// Null when no data with this id has been registered in SGDataManager.
			SG_DATA = SGDataManager.getSGData(SG_ID);
		}
	}

	public void startActivity(Context context, Class<?> cls) {
		final Intent intent = new Intent(context, cls);
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_SG_ID, SG_ID);
		bundle.putBoolean(KEY_FROM_OTHER_APPLICATION, FROM_OTHER_APPLICATION);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public void startActivity(Context context, Class<?> cls, Bundle bundle) {
		final Intent intent = new Intent(context, cls);
		// Writes into the caller's bundle, so these two keys override any values it already held.
		bundle.putInt(KEY_SG_ID, SG_ID);
		bundle.putBoolean(KEY_FROM_OTHER_APPLICATION, FROM_OTHER_APPLICATION);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

}
