package com.tc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.touchchina.cityguide.R;

/**
 * Shows the page at the "url" extra (an asset URL or a file on storage) under the "title" extra.
 * Also the content of the traffic screen's info tab.
 */
public class TCHtmlActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_html);
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.titleText)).setText(extras.getString("title"));
		findViewById(R.id.backButton).setOnClickListener(this);
		TCUtil.loadUrl(this, (WebView) findViewById(R.id.htmlWebView), extras.getString("url"));
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
