/*
 * Lists the site's extra entries from SG_DATA.MORE_DATA and opens each tapped entry's url in
 * TCHtmlActivity, with the entry's title. onCreate wires the back button, which dims while
 * pressed, then registers the item listener, then builds and attaches the MoreAdapter. The
 * listener reads moreAdapter only when a row is tapped, which happens after onCreate has assigned
 * it, so registering the listener first does no harm.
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
import com.touchchina.cityguide.R;

public class SGMoreActivity extends SGBaseActivity implements OnClickListener{
    private ImageView backButton;
    private ListView moreListview;

    private MoreAdapter moreAdapter;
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
        setContentView(R.layout.sg_more);
        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Alpha drops to 100 on press and returns to 255 on release or cancel; returning
                // false lets the click still reach onClick.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView)v).setAlpha(100);
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    ((ImageView)v).setAlpha(255);
                }
                return false;
            }
        });
        moreListview = (ListView) findViewById(R.id.moreListview);
        moreListview.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                SGData.MoreData.Item item = (SGData.MoreData.Item) moreAdapter.getItem(position);
                Intent intent = new Intent(SGMoreActivity.this,TCHtmlActivity.class);
                Bundle bundle = new Bundle();
                // Unlike the guide screen, the url is passed exactly as stored, with no prefix
                // stripped.
                bundle.putString("url", item.url);
                bundle.putString("title", item.title);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        moreAdapter = new MoreAdapter(this);
        // The adapter gets its items before it is attached, so the list's first layout already has
        // them.
        moreAdapter.setMoreItems(SG_DATA.MORE_DATA.getMoreItems());
        moreListview.setAdapter(moreAdapter);
    }

}
