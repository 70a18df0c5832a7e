/*
 * Shows a route picker with one radio button per route in the site's route data, a route map image
 * with one key point marked, and the chosen route's description; a go button moves on to the map
 * screen. onCreate builds the buttons, reads the saved route index from SGSettings and hands it to
 * routeRefresh. Each button's view id is its route index, so onClick passes the id straight to
 * routeRefresh. routeRefresh saves the index, swaps the shared routeBitmap (recycling the old one)
 * and places the key point by scaling map coordinates onto the bitmap. onDestroy recycles whatever
 * bitmap is still held.
 */
package com.tc.sg;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tc.TCData;
import com.tc.TCUtil;
import com.touchchina.cityguide.R;

public class SGRoutesActivity extends SGBaseActivity implements
        OnClickListener {

    /**
     * Route list of the current site, copied from SG_DATA in onCreate; both the button builder and
     * routeRefresh index into its routes.
     */
    private SGData.SiteData.RouteData ROUTE_DATA;
    private ImageView goButton;
    private RadioGroup radioGroup;
    private RouteView routeView;
    private TextView descriptionText;
    
    /**
     * Bitmap currently shown in routeView; it is recycled before each replacement and again in
     * onDestroy, so only one route image is held at a time.
     */
    Bitmap routeBitmap;
    

    private String getIconPath(int index) {
        if(TCData.USE_2X){
            return SG_DATA.SG_PATH + "icons/routemap" + index + "@2x.png";
        }else{
            return SG_DATA.SG_PATH + "icons/routemap" + index + ".png";
        }
    }

    private void routeRefresh(int index) {

        // The index is persisted before drawing, so the choice survives a restart and is the one
        // SGSettingActivity shows as checked.
        SGSettings.putRouteIndex(this, SG_ID, index);
        
        TCUtil.recycleBitmap(routeBitmap);
        routeBitmap = TCUtil.getBitmap(this,getIconPath(index));
        
        // The key point is found by title: the first string of the route's first content entry is
        // compared with each POI title, and the first match wins.
        String title = ROUTE_DATA.routes.get(index).contents.get(0).contentArray[0];
        SGData.MapData.MapPoint mapPoint = null;
        for(SGData.PoiData.PoiPoint poiPoint : SG_DATA.SITE_DATA.mapData.poiData.poiPoints){
            if(poiPoint.title.equals(title)){
                mapPoint = poiPoint.mapPoint;
                break;
            }
        }

        routeView.setBitmap(routeBitmap);
        // Converts map coordinates to bitmap pixels by multiplying before dividing, e.g. a POI at
        // x=500 on a map 1000 wide drawn on a 320-pixel-wide bitmap lands at 500*320/1000 = 160.
        routeView.setKeyPoiPosition(mapPoint.x * routeBitmap.getWidth() / SG_DATA.SITE_DATA.mapData.width,
                                    mapPoint.y * routeBitmap.getHeight() / SG_DATA.SITE_DATA.mapData.height);
        
        descriptionText.setText(ROUTE_DATA.routes.get(index).description);
    }

    /**
     * Route radio buttons get their route index as view id in onCreate, so the id is used directly
     * as the index.
     */
    public void onClick(View view) {
        routeRefresh(view.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_route);

        ROUTE_DATA = SG_DATA.SITE_DATA.routeData;

        goButton = (ImageView) findViewById(R.id.goButton);
        goButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims on press and restores on release or cancel. Returning false lets the click listener
                // still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setAlpha(150);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).setAlpha(255);
                }
                return false;
            }
        });
        // Opens the map screen and finishes this one, so going back from the map does not return
        // to the picker.
        goButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SGRoutesActivity.this, SGMapActivity.class);
                TCUtil.finishActivity(SGRoutesActivity.this);
            }
        });
        
        routeView = (RouteView) findViewById(R.id.routeView);
        descriptionText = (TextView) findViewById(R.id.descriptionText);

        // Saved route index for this guide; 0 when nothing has been stored yet.
        int routeIndex = SGSettings.getRouteIndex(this, SG_ID);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // With a single route, one button with a one-piece background is added and checked
        // whatever the saved index is; its id 0 sends clicks to route 0.
        if (ROUTE_DATA.routes.size() == 1) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setGravity(Gravity.CENTER);
            // A drawable with no bitmap hides the radio circle, leaving only the background
            // selector and the text.
            radioButton.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            radioButton.setPadding(20, 0, 20, 0);
            radioButton.setTag(0);
            radioButton.setBackgroundResource(R.drawable.main_single_middle_selector);
            radioButton.setChecked(true);

            radioButton.setText(ROUTE_DATA.routes.get(0).name);

            radioButton.setId(0);
            radioButton.setOnClickListener(this);
            radioGroup.addView(radioButton);
        } else {
            for (int i = 0; i < ROUTE_DATA.routes.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setButtonDrawable(new BitmapDrawable((Bitmap) null));
                radioButton.setPadding(0, 0, 0, 0);
                radioButton.setTag(i);

                // The first and last buttons get end-piece backgrounds and the rest middle pieces,
                // so the buttons join into one segmented bar.
                if (i == 0) {
                    radioButton.setBackgroundResource(R.drawable.main_left_selector);
                } else if (i == ROUTE_DATA.routes.size() - 1) {
                    radioButton.setBackgroundResource(R.drawable.main_right_selector);
                } else {
                    radioButton.setBackgroundResource(R.drawable.main_middle_selector);
                }

                if (routeIndex == i) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                radioButton.setText(ROUTE_DATA.routes.get(i).name);

                radioButton.setId(i);
                radioButton.setOnClickListener(this);
                radioGroup.addView(radioButton);
            }
        }

        // Draws the saved route only after routeView and descriptionText are looked up, since
        // routeRefresh writes to both.
        routeRefresh(routeIndex);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last route bitmap when the screen goes away.
        TCUtil.recycleBitmap(routeBitmap);
    }

}
