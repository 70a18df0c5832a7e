/*
 * Settings screen for one site guide with three sections: a segmented route chooser, a zoom-button
 * toggle, and one on/off toggle per site type. Every control writes straight to SGSettings under
 * the guide's SG_ID as soon as it changes, so there is no separate save step. The per-type toggles
 * also update isCheck on the in-memory SG_DATA.SITE_TYPES entry, so other screens sharing SG_DATA
 * see the change without rereading preferences. The route section is built only when there is more
 * than one route and is hidden otherwise. Route radio buttons use the route index as their view
 * id, which onClick relies on.
 */
package com.tc.sg;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tc.TCUtil;
import com.touchchina.cityguide.R;

public class SGSettingActivity extends SGBaseActivity implements
        OnClickListener {

    private SGData.SiteData.RouteData ROUTE_DATA;

    private ImageView backButton;
    private LinearLayout routeSettingLayout;
    private RadioGroup radioGroup;
    private ToggleButton buttonToggleButton;

    public void onClick(View view) {
        // Radio buttons are told apart by type first, because their ids are plain route indexes
        // 0..n-1 and must not go through the R.id switch below.
        if (view instanceof RadioButton) {
            SGSettings.putRouteIndex(this, SG_ID, view.getId());
        } else {
            switch (view.getId()) {
            case R.id.backButton:
                // Hides the keyboard before leaving the screen.
                TCUtil.hideSoftKeyBroads(this);
                onBackPressed();
                break;

            default:
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_setting);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.cg_setting);

        ROUTE_DATA = SG_DATA.SITE_DATA.routeData;

        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the back button to alpha 100 while pressed and restores it on release or
                // cancel; returning false leaves the event for the click listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setAlpha(100);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setAlpha(255);
                }
                return false;
            }
        });

        routeSettingLayout = (LinearLayout) findViewById(R.id.routeSettingLayout);

        // The route chooser appears only for two or more routes; with none or one there is nothing
        // to choose, so the whole section is set GONE.
        if (SG_DATA.SITE_DATA.routeData != null && SG_DATA.SITE_DATA.routeData.routes.size() > 1) {
            int routeIndex = SGSettings.getRouteIndex(this, SG_ID);

            radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
            for (int i = 0; i < ROUTE_DATA.routes.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setGravity(Gravity.CENTER);
                // Width MATCH_PARENT with weight 1 gives each button an equal share of the group's
                // width, e.g. three routes get a third each.
                android.widget.RadioGroup.LayoutParams radioParams = new android.widget.RadioGroup.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                radioButton.setLayoutParams(radioParams);
                radioButton.setButtonDrawable(new BitmapDrawable((android.graphics.Bitmap) null));
                radioButton.setPadding(0, 0, 0, 0);
                radioButton.setTag(i);

                // First and last buttons take the end-piece backgrounds and the others middle
                // pieces, forming one segmented bar.
                if (i == 0) {
                    radioButton.setBackgroundResource(R.drawable.sub_left_selector);
                } else if (i == ROUTE_DATA.routes.size() - 1) {
                    radioButton.setBackgroundResource(R.drawable.sub_right_selector);
                } else {
                    radioButton.setBackgroundResource(R.drawable.sub_middle_selector);
                }

                // Only the button whose index equals the saved route index starts checked.
                if (routeIndex == i) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                radioButton.setText(ROUTE_DATA.routes.get(i).name);

                // The id is the route index that onClick stores with putRouteIndex.
                radioButton.setId(i);
                radioButton.setOnClickListener(this);
                radioGroup.addView(radioButton);
            }
        } else {
            routeSettingLayout.setVisibility(View.GONE);
        }
        
        buttonToggleButton = (ToggleButton) findViewById(R.id.buttonToggleButton);
        buttonToggleButton.setBackgroundResource(R.drawable.toggle_selector);
        
        // Empty on and off texts leave the toggle_selector background as the only sign of the
        // state.
        buttonToggleButton.setTextOff("");
        buttonToggleButton.setTextOn("");
        // Starts from the saved zoom-button flag, which is true when nothing has been stored.
        buttonToggleButton.setChecked(SGSettings.getZoomButtonShow(this, SG_ID));
        buttonToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGSettings.putZoomButtonShow(SGSettingActivity.this, SG_ID, isChecked);
            }
        });
        

        LinearLayout poiSettingLayout = (LinearLayout) findViewById(R.id.poiSettingLayout);

        // One row per site type: the type name on the left, a toggle on the right, and a 2-pixel
        // divider between rows but not after the last one.
        for (int i = 0; i < SG_DATA.SITE_TYPES.size(); i++) {
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layout.setPadding(10, 10, 10, 10);
            layout.setBackgroundResource(R.drawable.shape_rounded_up);

            TextView typeNameText = new TextView(this);
            RelativeLayout.LayoutParams typeNameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            typeNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
            typeNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            typeNameText.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
            typeNameText.setLayoutParams(typeNameParams);
            typeNameText.setText(SGUtil.getTypeName(this, SG_DATA.SITE_TYPES.get(i).type));

            layout.addView(typeNameText);

            ToggleButton toggleButton = new ToggleButton(this);
            // The tag holds the type's list position so the listener can find its SiteType.
            toggleButton.setTag(i);
            RelativeLayout.LayoutParams toggleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            toggleButton.setLayoutParams(toggleParams);
            toggleButton.setBackgroundResource(R.drawable.toggle_selector);
            toggleButton.setPadding(0, 0, 0, 0);

            toggleButton.setTextOff("");
            toggleButton.setTextOn("");

            // Initial state comes from the in-memory isCheck flag rather than from preferences.
            toggleButton.setChecked(SG_DATA.SITE_TYPES.get(i).isCheck);

            toggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                    // Finds the type through the tag, updates the shared in-memory flag, and
                    // persists it keyed by the type string.
                    SGData.SiteType siteType = SG_DATA.SITE_TYPES.get((Integer) buttonView.getTag());
                    siteType.isCheck = isCheck;
                    SGSettings.putPoiShow(SGSettingActivity.this, SG_ID, siteType.type, isCheck);
                }
            });

            layout.addView(toggleButton);

            poiSettingLayout.addView(layout);

            // Skipping the divider after the final row keeps a line from trailing the last toggle.
            if (i < SG_DATA.SITE_TYPES.size() - 1) {
                View line = new View(this);
                line.setBackgroundResource(R.color.view_background);
                line.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
                poiSettingLayout.addView(line);
            }

        }

    }

}
