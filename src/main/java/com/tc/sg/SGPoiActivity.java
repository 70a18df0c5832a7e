/*
 * Shows one point of interest: its title, a rounded preview image, the rating and comment count,
 * an introduction page in a WebView and, when the point has audio, a list of its tracks tied to a
 * player. onCreate looks the point up by the "poi_point_id" extra. initView then finds the views
 * and sets the listeners before initModel fills them, so that order must stay. A background
 * MarkDataTask fetches the rating and writes it into the PoiPoint, and onResume and
 * onActivityResult redisplay the rate and count from that object. Playback state is kept in
 * SG_DATA.MY_AUDIO rather than in this activity, and AudioController reports back through a
 * listener.
 */
package com.tc.sg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tc.TCPhotosActivity;
import com.tc.TCUtil;
import com.tc.logic.CGMarkData;
import com.tc.weibo.WeiboActivity;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SGPoiActivity extends SGBaseActivity implements OnClickListener,OnTouchListener{
    /**
     * Intent extra key. The visited toggle is shown only when this is true and the site has
     * routes; a missing extra reads as false.
     */
    public static final String POI_IS_ATTRACT       = "POI_IS_ATTRACT";
    /**
     * Extra key read in onActivityResult to pick the point whose rating is shown.
     */
    public static final String KEY_POI_POINT_ID = "poi_point_id";
    
    private TextView headTitleText;
    private TextView titleText;
    private ImageView backButton;
    private ImageView weiboButton;
    private ImageView previewButton;
    private RatingBar markRatingBar;
    private TextView  commentCountText;
    private ImageView markButton;
    private TextView  introduceButton;
    private WebView   introduceWeb;
    private TextView  storyButton;
    private ImageView visitedImage;
    private ListView audio_info;
    
    private RelativeLayout webLayout;
    private LinearLayout audioLayout;
    private RelativeLayout visitedBar;
    
    private SimpleAdapter simpleAdapter;
    /**
     * Backing rows for the audio list, one map per audio with "indicator", "name" and
     * "description". The "indicator" value is a drawable id on the row now playing and null on
     * every other row.
     */
    private ArrayList<HashMap<String, Object>> arrayList;
    
    private AudioController audioController;
    private SGData.PoiData.PoiPoint poiPoint;
    
    private void initModel() {
        headTitleText.setText(poiPoint.title);
        // The first album image doubles as the preview, so the album needs at least one entry.
        Bitmap bitmap = TCUtil.getBitmap(this, poiPoint.album.get(0));
        bitmap = TCUtil.getRoundedCornerBitmap(bitmap);//获取预览图片
        previewButton.setImageBitmap(bitmap);
        // The visited toggle gets its click listener only here, when the bar is visible; the touch
        // listener set in initView stays either way.
        if(SG_DATA.SITE_DATA.routeData.routes.size()>0&&getIntent().getExtras().getBoolean(POI_IS_ATTRACT)==true){
            visitedBar.setVisibility(View.VISIBLE);
            visitedImage.setOnClickListener(this);
            if(poiPoint.hasVisited)
                visitedImage.setImageResource(R.drawable.poi_has_visted);
            else
                visitedImage.setImageResource(R.drawable.poi_not_visited);
        }else{
            visitedBar.setVisibility(View.GONE);
        }
        
        if(poiPoint.audios!=null){//若兴趣点存在音频，则显示音频相关的布局和内容
            audioController=(AudioController)findViewById(R.id.audioController);//获取音频控制器
            audioController.inPOI();
            // needPoiAudio binds the shared player to this point before starting it, so playback
            // begins on this point's tracks; refreshUI redraws the playing marker.
            audioController.setPoiAudioListener(new AudioController.PoiAudioListener() {//设置自动播放的监听
                @Override
                public void setPOIcenter() {}
                @Override
                public void refreshUI() {
                    refreshAudio_info();
                }
                @Override
                public void needPoiAudio() {
                    SG_DATA.MY_AUDIO.setAudioPOI(poiPoint);
                    audioController.setAudio(SG_DATA.MY_AUDIO);
                    SG_DATA.MY_AUDIO.start();
                }
            });
            audio_info=(ListView)findViewById(R.id.audio_info);
            arrayList=new ArrayList<HashMap<String, Object>>();           
            for(SGData.PoiData.PoiPoint.Audio audio:poiPoint.audios){
                HashMap<String, Object> map=new HashMap<String, Object>();
                map.put("indicator", null);
                map.put("name", audio.name);
                map.put("description", audio.description);
                arrayList.add(map);
            }
            simpleAdapter=new SimpleAdapter(this, arrayList, R.layout.audio_info_item, new String[]{"indicator","name","description"}, new int[]{R.id.audio_info_item_indicator,R.id.audio_info_item_name,R.id.audio_info_item_description});
            audio_info.setAdapter(simpleAdapter);
            audio_info.setOnItemClickListener(new OnItemClickListener() {//设置播放列表的点击监听，点击哪个则播放哪个音频，若是音频未开始播放则开始播放该音频
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    // Without audio support only a tip is shown. When the controller already holds
                    // a player, the tap just switches tracks. Otherwise playingAudioIndex is set
                    // before setAudioPOI and start, so playback begins on the tapped track;
                    // tapping row 2, for example, starts audio 2 rather than the index stored
                    // earlier.
                    if(SGService.isAudioSupport){
                        if(audioController.getAudio()!=null){
                            audioController.getAudio().playSelectedAudio(position);
                        }else{
                            poiPoint.playingAudioIndex=position;
                            SG_DATA.MY_AUDIO.setAudioPOI(poiPoint);
                            audioController.setAudio(SG_DATA.MY_AUDIO);
                            SG_DATA.MY_AUDIO.start();
                        }
                    }else{
                        TCUtil.showTip(SGPoiActivity.this, R.string.sg_audio_error);
                    }
                }
            });
            
            
            if(SG_DATA.MY_AUDIO.getAudioPOI()!=null&&SG_DATA.MY_AUDIO.getAudioPOI().id==poiPoint.id)//若当前音频就在该兴趣点，则将当前音频传给控制器，以同步播放状态
                audioController.setAudio(SG_DATA.MY_AUDIO);
            // Draws the marker once at startup: on the first row when no player is attached,
            // otherwise on the player's current index.
            refreshAudio_info();
            storyButton.setVisibility(View.VISIBLE);

        }else{//若兴趣点不存在音频，则隐藏音频相关的布局和内容
            // INVISIBLE keeps the story tab's space in the layout, while GONE removes the audio
            // panel entirely.
            storyButton.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.GONE);
        }
        
        TCUtil.loadUrl(this, introduceWeb, poiPoint.url);
    }
    private void initView() {
        headTitleText = (TextView) findViewById(R.id.headTitleText);
        titleText     = (TextView) findViewById(R.id.titleText);
        
        backButton    = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(this);
        
        weiboButton   = (ImageView) findViewById(R.id.weiboButton);
        weiboButton.setOnClickListener(this);
        weiboButton.setOnTouchListener(this);


        
        previewButton = (ImageView) findViewById(R.id.previewButton);
        previewButton.setOnClickListener(this);
        previewButton.setOnTouchListener(this);
        
        markRatingBar = (RatingBar) findViewById(R.id.markRatingBar);
        commentCountText = (TextView) findViewById(R.id.commentCountText);
        
        
        
        markButton    = (ImageView) findViewById(R.id.markButton);
        markButton.setOnClickListener(this);
        markButton.setOnTouchListener(this);

        
        webLayout   = (RelativeLayout) findViewById(R.id.webLayout);
        visitedBar  = (RelativeLayout) findViewById(R.id.visitedBar);   
        visitedImage= (ImageView) findViewById(R.id.visitedImage);
        visitedImage.setOnTouchListener(this);
        
        introduceWeb = (WebView) findViewById(R.id.introduceWeb);
        introduceWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条覆盖在内容之上
        
        audioLayout=(LinearLayout)findViewById(R.id.audioLayout);
        // The audio panel starts hidden so the introduction shows first; only the story tab makes
        // it visible.
        audioLayout.setVisibility(View.GONE);
        
        introduceButton = (TextView) findViewById(R.id.introduceButton);
        introduceButton.setOnClickListener(this);
        storyButton = (TextView) findViewById(R.id.storyButton);
        storyButton.setOnClickListener(this);
    }
    private void refreshAudio_info(){
        // With no player attached, the first row is marked as playing, which needs at least one
        // audio entry. With a player, every marker is cleared and only the one at the player's
        // playingAudioIndex is set; for example, index 1 of three rows gives null, drawable, null.
        // Each indicator is removed before it is put back, and notifyDataSetChanged then redraws
        // the list.
        if(audioController.getAudio()==null){
            arrayList.get(0).remove("indicator");///若现在未播放音频，则默认第一项在播放
            arrayList.get(0).put("indicator", R.drawable.audio_indicator);
            simpleAdapter.notifyDataSetChanged();
        }else{
            for(HashMap<String, Object> map:arrayList){
                map.remove("indicator");
                map.put("indicator", null);
            }
            arrayList.get(audioController.getAudio().getAudioPOI().playingAudioIndex).remove("indicator");
            arrayList.get(audioController.getAudio().getAudioPOI().playingAudioIndex).put("indicator", R.drawable.audio_indicator);
            simpleAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:
            // Only request code 0 is handled. The returned intent's poi_point_id selects a point
            // from the map data; if no id matches, the current point stays.
            int poi_point_id = data.getExtras().getInt(KEY_POI_POINT_ID);
            for (SGData.PoiData.PoiPoint poiPoint : SG_DATA.SITE_DATA.mapData.poiData.poiPoints) {
                if(poiPoint.id==poi_point_id){
                    this.poiPoint=poiPoint;
                    break;
                }
            }
            // This poiPoint is the field again, because the loop variable is out of scope here.
            // The stored rate uses a scale twice that of the bar, so a rate of 7 shows 3.5 stars.
            markRatingBar.setRating(poiPoint.rate/2.0F);
            commentCountText.setText(poiPoint.rateCount+getString(R.string.time_comment));
            break;
        }
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
        case R.id.backButton:
            onBackPressed();
            break;
        case R.id.weiboButton:
            // The status text joins two string resources around the site name and the point's
            // title, and is handed to WeiboActivity under "status".
            String weibo_content = getString(R.string.weibo_me_at)+SG_DATA.SG_NAME+", "+poiPoint.title+getString(R.string.weibo_content_tip);
            bundle.putString("status", weibo_content);
            startActivity(this, WeiboActivity.class, bundle);
            break;
        case R.id.previewButton:
            // A fresh album object wraps just this point's title and images, so the photo viewer
            // shows this point's pictures and not the whole site album.
            SGData.SiteData.SGAlbumData albumData = new SGData.SiteData.SGAlbumData();
            albumData.name  = poiPoint.title;
            albumData.album = poiPoint.album;
            Intent intent = new Intent(this, TCPhotosActivity.class);
            bundle.putSerializable("album_data", albumData);
            intent.putExtras(bundle);
            startActivity(intent);
            break;
        case R.id.markButton:
            bundle.putInt("sg_poi_point_id", poiPoint.id);
            startActivity(this,SGCommentActivity.class,bundle);
            break;
        case R.id.introduceButton:
            // The two tabs swap both their backgrounds and which panel is visible, so exactly one
            // of webLayout and audioLayout shows.
            introduceButton.setBackgroundResource(R.color.tab_selected);
            storyButton.setBackgroundResource(R.color.tab_unselected);
            audioLayout.setVisibility(View.GONE);
            webLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.storyButton:
            storyButton.setBackgroundResource(R.color.tab_selected);
            introduceButton.setBackgroundResource(R.color.tab_unselected);
            audioLayout.setVisibility(View.VISIBLE);
            webLayout.setVisibility(View.GONE);
            break;
        case R.id.visitedImage:
            // Each tap flips hasVisited on the point object and swaps the icon to match.
            if(!poiPoint.hasVisited){
                poiPoint.hasVisited=true;
                visitedImage.setImageResource(R.drawable.poi_has_visted);
            }else{
                poiPoint.hasVisited=false;
                visitedImage.setImageResource(R.drawable.poi_not_visited);
            }
            break;
        default:
            break;
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_poi);
        // The point comes from the "poi_point_id" extra. initView must run before initModel, which
        // writes into the views that initView finds.
        poiPoint = SGUtil.getPoiPoint(SG_DATA, getIntent().getExtras().getInt("poi_point_id"));
        initView();
        initModel();
        new MarkDataTask().execute(poiPoint); //请求评分数据
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a rate and count written to the point elsewhere,
        // such as by MarkDataTask or onActivityResult, show up here.
        titleText.setText(poiPoint.title);
        markRatingBar.setRating(poiPoint.rate/2.0F);
        commentCountText.setText(poiPoint.rateCount+getString(R.string.time_comment));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All five views handle touch the same way: alpha 100 while pressed, 255 on release or
        // cancel. Returning false leaves the event unconsumed, so the matching click still fires.
        // Views not listed are left alone.
        switch (v.getId()) {
        case R.id.backButton:
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setAlpha(100);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView)v).setAlpha(255);
            }
            break;
        case R.id.weiboButton:
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setAlpha(100);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView)v).setAlpha(255);
            }
            break;
        case R.id.previewButton:
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setAlpha(100);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView)v).setAlpha(255);
            }
            break;
        case R.id.markButton:
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setAlpha(100);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView)v).setAlpha(255);
            }
            break;
        case R.id.visitedImage:
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView)v).setAlpha(100);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView)v).setAlpha(255);
            }
            break;
        }
        return false;
    }
    
    /**
     * Fetches rating data for a point in the background through CGMarkData.cgMark, with type
     * "spot" and the point's id, then updates the UI on the main thread.
     */
    private class MarkDataTask extends AsyncTask<SGData.PoiData.PoiPoint, String, CGMarkData>{

        @Override
        protected CGMarkData doInBackground(SGData.PoiData.PoiPoint... params) {
            return CGMarkData.cgMark(SGPoiActivity.this, SG_DATA.SG_APPLICATION, "spot".toLowerCase(),params[0].id);//请求评分数据
        }

        @Override
        protected void onPostExecute(CGMarkData result) {
            super.onPostExecute(result);
            // A null result leaves the stored rate and count as they were. Otherwise both are
            // copied into the point object, so onResume shows them later too.
            if(result!=null){
                poiPoint.rateCount=result.markCount;
                poiPoint.rate = result.avgerageMark;
                commentCountText.setText(poiPoint.rateCount+getString(R.string.time_comment));//显示评分人次
                markRatingBar.setRating(poiPoint.rate/2.0F);//显示评分
            }
        }
        
    }

}
