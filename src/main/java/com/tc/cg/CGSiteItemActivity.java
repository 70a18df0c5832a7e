package com.tc.cg;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.sg.SGBaseActivity;
import com.tc.sg.SGStartActivity;
import com.touchchina.cityguide.R;

/**
 * One item of the city data, named by the extras sg_type and sg_id: icon, name, type, region,
 * rating, price and opening times; an item with a site guide offers to open it.
 */
public class CGSiteItemActivity extends CGBaseActivity {

	private SGItem sgItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_site_item);

		Bundle extras = getIntent().getExtras();
		int id = extras.getInt("sg_id");
		for (SGItem item : CGData.getCGSGData(CG_DATA, extras.getString("sg_type")).sgItems) {
			if (item.id == id) {
				sgItem = item;
				break;
			}
		}

		((ImageView) findViewById(R.id.site_item_icon)).setImageBitmap(TCUtil.getRoundedCornerBitmap(TCUtil.getBitmap(this, sgItem.icon)));
		((TextView) findViewById(R.id.site_item_name)).setText(sgItem.name);
		((TextView) findViewById(R.id.site_item_type)).setText(sgItem.siteType);
		((TextView) findViewById(R.id.site_item_region)).setText(sgItem.region);
		// both are on a 0-10 scale, shown as 0-5 stars as in the plan day
		((RatingBar) findViewById(R.id.site_item_rating)).setRating(sgItem.commentGrade / 2);
		((RatingBar) findViewById(R.id.site_item_price)).setRating(sgItem.price / 2);
		((TextView) findViewById(R.id.site_item_time)).setText(sgItem.openTime);

		View guideButton = findViewById(R.id.site_item_guide);
		guideButton.setVisibility(sgItem.isMain ? View.VISIBLE : View.GONE);
		guideButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt(SGBaseActivity.KEY_SG_ID, sgItem.id);
				bundle.putBoolean(SGBaseActivity.KEY_FROM_OTHER_APPLICATION, false);
				startActivity(CGSiteItemActivity.this, SGStartActivity.class, bundle);
			}
		});
	}

}
