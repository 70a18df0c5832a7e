/*
 * Taxi info screen that reads a serialized TCSGTrafficData from the KEY_TRAFFIC_DATA extra and
 * shows the taxi destination. It loads the taxi page into a WebView only when its url names an
 * existing file. A call button logs the number and then dials it. One onClick handles both the
 * back and call buttons by view id.
 */
package com.tc.sg;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCData.TCSGTrafficData;
import com.tc.TCUtil;
import com.touchchina.cityguide.R;

import java.io.File;

public class SGTaxiActivity extends Activity implements OnClickListener {
    public static final String KEY_TRAFFIC_DATA = "key_traffic_data";
    
    TCSGTrafficData TRAFFIC_DATA;
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.backButton:
            onBackPressed();
            break;
            
        case R.id.callButton:
            // The number is logged before the call is placed with it.
            TCUtil.flurryLog("telTaxi", TRAFFIC_DATA.taxi.telephone);
            TCUtil.call(SGTaxiActivity.this, TRAFFIC_DATA.taxi.telephone);
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_taxi);
        
        Bundle bundle = getIntent().getExtras();
        // The caller must put the traffic data under KEY_TRAFFIC_DATA; it is kept as a field
        // because onClick reads the telephone later.
        TRAFFIC_DATA = (TCSGTrafficData)bundle.getSerializable(KEY_TRAFFIC_DATA);

        ((TextView) findViewById(R.id.titleText)).setText(getString(R.string.sg_tab_button_name_taxi));
        
        findViewById(R.id.backButton).setOnClickListener(this);
        
        ((TextView)findViewById(R.id.destinationText)).setText(TRAFFIC_DATA.taxi.destination);
        
        WebView taxiWebView = (WebView)findViewById(R.id.taxiWebView);
        taxiWebView.setBackgroundColor(Color.BLACK);
        
        // The url is checked as a file path; when no such file exists the WebView stays empty on
        // its black background.
        if(new File(TRAFFIC_DATA.taxi.url).exists()){
            TCUtil.loadUrl(this, taxiWebView, TRAFFIC_DATA.taxi.url);
        }
        
        View callButton = findViewById(R.id.callButton);
        
        callButton.setOnClickListener(this);
        callButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The id check limits the effect to the call button, which dims to alpha 100 while
                // pressed; returning false lets the click still reach onClick.
                if(view.getId() == R.id.callButton){
                    ImageView imageView = (ImageView)view;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageView.setAlpha(100);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        imageView.setAlpha(255);
                    }
                }
                return false;
            }
        });
    }

}
