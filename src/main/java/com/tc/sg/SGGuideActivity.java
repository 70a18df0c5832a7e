/*
 * Shows the site's guide collection as a list and, when an entry is tapped, picks a screen from
 * the prefix of the entry's url. The items come from the shared SG_DATA site data and are fed to a
 * GuideAdapter in onCreate. onDestroy asks that same adapter to clear its bitmaps, so onCreate
 * must have built it first. The back button closes the screen and dims while it is pressed.
 */
package com.tc.sg;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.tc.TCHtmlActivity;
import com.tc.TCPhotosActivity;
import com.touchchina.cityguide.R;

public class SGGuideActivity extends SGBaseActivity implements OnClickListener{
    private ImageView backButton;
    private ListView guideListview;
    
    private GuideAdapter guideAdapter;
    private SGData.SiteData.CollectionData collectionData;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backButton:
            onBackPressed();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_guide);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        // The touch listener only changes the button's alpha (100 while pressed, 255 on release or
        // cancel) and returns false, so the event still reaches the click listener that handles
        // the back action.
        backButton.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setAlpha(100);
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    ((ImageView)v).setAlpha(255);
                }
                return false;
            }
        });
        guideListview = (ListView) findViewById(R.id.guideListview);
        guideAdapter  = new GuideAdapter(this);
        guideAdapter.setItems(SG_DATA.SITE_DATA.collectionData.items);
        guideListview.setAdapter(guideAdapter);
        guideListview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                SGData.SiteData.CollectionData.Item item = (SGData.SiteData.CollectionData.Item) guideAdapter.getItem(position);
                Intent intent = null;
                Bundle bundle = new Bundle();
                if(item.url.startsWith("html://")){
                    String url = item.url.substring("html://".length());
                    intent = new Intent(SGGuideActivity.this,TCHtmlActivity.class);
                    bundle.putString("url", url);
                    bundle.putString("title", item.name);
                    intent.putExtras(bundle);
                }else if(item.url.startsWith("photos://")){
                    // A photos entry ignores the rest of its url and always hands over the site's
                    // whole album data.
                    intent = new Intent(SGGuideActivity.this,TCPhotosActivity.class);
                    bundle.putSerializable("album_data", SG_DATA.SITE_DATA.ALBUM_DATA);
                    intent.putExtras(bundle);
                }
                else if(item.url.startsWith("traffic://")){
                    // Traffic entries pass the stripped url together with SG_ID under "sg_id".
                    String url = item.url.substring("traffic://".length());
                    intent = new Intent(SGGuideActivity.this,SGTrafficActivity.class);
                    bundle.putString("url", url);
                    bundle.putInt("sg_id", SG_ID);
                    intent.putExtras(bundle);
                }
                // An entry of any other kind opens nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs after super.onDestroy(). guideAdapter is assigned in onCreate, so it is set by
		// the time the screen is destroyed.
		guideAdapter.clearBitmaps();
	}

    

}
