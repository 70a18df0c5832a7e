/*
 * Shows a venue's traffic information as three tabs: surroundings, taxi and an HTML info page. A
 * radio group switches the tabs instead of the TabHost's own indicators. onCreate takes the mall's
 * traffic data, or the data of the venue whose id comes in the intent, and passes it to each tab's
 * activity through intent extras. It then registers the listener and checks the first button. The
 * listener keeps checkedId in step with the shown tab and refuses the surroundings tab when Google
 * Maps is unavailable.
 */
package com.tc.sg;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.tc.TCData;
import com.tc.TCData.TCSGTrafficData;
import com.tc.TCHtmlActivity;
import com.tc.TCUtil;
import com.tc.mall.MallData;
import com.touchchina.cityguide.R;

public class SGTrafficActivity extends TabActivity {

  public static final String KEY_URL = "url";
  public static final String KEY_SG_ID = "sg_id";

  /**
   * Tab tags, index-aligned with CLSES; when switching, the listener uses each radio button's view
   * tag as one of these tags.
   */
  private String[] TAGS = new String[] { "around", "taxi", "info" };

  private Class<?>[] CLSES;

  TabHost tabHost;

  private RadioGroup radioGroup;
  /**
   * Id of the radio button whose tab is showing; the listener compares against it to skip repeated
   * and reverted checks.
   */
  private int checkedId;

  String url;
  public int SG_ID;
  public TCSGTrafficData SG_TRAFFIC_DATA;

  private OnCheckedChangeListener radioGroupListener = new OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      // This also ends the re-entry caused by reverting below: checking the previous button again
      // calls back here with the stored id, which returns at once.
      if (SGTrafficActivity.this.checkedId == checkedId) {
        return;
      }

      View radioButton = radioGroup.findViewById(checkedId);
      String tag = (String) radioButton.getTag();

      if (!TCData.GOOGLE_MAP_USEABLE && tag.equals("around")) {
        radioGroup.check(SGTrafficActivity.this.checkedId);
        TCUtil.showTip(SGTrafficActivity.this, R.string.google_map_unuseable_tip);

      } else {
        SGTrafficActivity.this.checkedId = checkedId;

        tabHost.setCurrentTabByTag(tag);

      }

    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sg_traffic);

    Bundle extras = this.getIntent().getExtras();
    this.url = extras.getString(KEY_URL);
    // Integer.MAX_VALUE is the sentinel for no venue id, in which case the mall's traffic data is
    // used.
    this.SG_ID = extras.getInt(KEY_SG_ID, Integer.MAX_VALUE);

    if (SG_ID == Integer.MAX_VALUE) {
      this.SG_TRAFFIC_DATA = MallData.MALL_TRAFFIC_DATA;
    } else {
      this.SG_TRAFFIC_DATA = SGDataManager.getSGData(SG_ID).SITE_DATA.TRAFFIC_DATA;
    }

    tabHost = this.getTabHost();

    if (TCData.GOOGLE_MAP_USEABLE) {
      CLSES = new Class[] { SGAroundActivity.class, SGTaxiActivity.class, TCHtmlActivity.class };
    } else {
      // Without maps the first tab still exists but hosts the taxi screen, because it is the tab
      // left current when the radio group starts on the taxi button.
      CLSES = new Class[] { SGTaxiActivity.class, SGTaxiActivity.class, TCHtmlActivity.class };
    }

    for (int i = 0; i < TAGS.length; i++) {
      String tag = TAGS[i];
      Class<?> cls = CLSES[i];
      TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tag);

      Intent intent = new Intent(this, cls);

      // One extras bundle is reused for every tab; info is built last, so its title and url keys
      // are added after the other two intents took their extras.
      if (tag.equals("info")) {
        extras.putString("title", getString(R.string.sg_tab_button_name_info));
        extras.putString(KEY_URL, this.url);
        intent.putExtras(extras);

      } else if (tag.equals("around")) {

        // Only the initial checked button differs between the two branches; both pass the same
        // traffic data.
        if (TCData.GOOGLE_MAP_USEABLE) {
          checkedId = R.id.aroundRadioButton;
          extras.putSerializable("key_traffic_data", SG_TRAFFIC_DATA);
          intent.putExtras(extras);
        } else {
          checkedId = R.id.taxiRadioButton;
          extras.putSerializable("key_traffic_data", SG_TRAFFIC_DATA);
          intent.putExtras(extras);
        }

      } else if (tag.equals("taxi")) {

        extras.putSerializable("key_traffic_data", SG_TRAFFIC_DATA);
        intent.putExtras(extras);

      }

      tabSpec.setContent(intent);
      tabHost.addTab(tabSpec);
    }

    radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
    radioGroup.setOnCheckedChangeListener(radioGroupListener);
    // This fires the listener, which returns early because checkedId already holds this id, so the
    // first-added tab stays current.
    radioGroup.check(checkedId);

  }
}
