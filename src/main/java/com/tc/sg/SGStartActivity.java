/*
 * Launch screen for one guide: builds a fresh SGData from the sg_id extra, registers it with
 * SGDataManager and shows the cover image. A background task then parses the site and extra data
 * and makes the user register and login calls, plus a position report when FROM_OTHER_APPLICATION
 * is set. When the task ends the progress bar is hidden and the screen moves on. It goes to the
 * video screen if the guide folder is outside the assets and holds media/vid.mp4, else to the
 * route picker for more than one route, else to the map, and finishes itself each time.
 */
package com.tc.sg;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.logic.UserLoginData;
import com.tc.logic.UserPositionData;
import com.tc.logic.UserRegisterData;
import com.touchchina.cityguide.R;

import java.util.ArrayList;

public class SGStartActivity extends SGBaseActivity {
    private static final String TAG = SGStartActivity.class.getSimpleName();

    private SGAsyncTask asyncTask;
    private ProgressBar progressbar;
    
    public static final String KEY_SG_ID = "sg_id";

    /**
     * Empty override makes back do nothing while loading.
     */
    @Override
    public void onBackPressed() {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_start);

        progressbar = (ProgressBar) findViewById(R.id.progressBar);
     
        Bundle bundle = getIntent().getExtras();
        
        SG_DATA = new SGData();
        SG_DATA.SG_FLURRY = "";
        // The starting intent is expected to carry the guide id under KEY_SG_ID; Bundle.getInt
        // yields 0 if the key is absent.
        SG_DATA.SG_ID = bundle.getInt(KEY_SG_ID);

        SG_DATA.SG_APPLICATION = "android_SG_" + SG_DATA.SG_ID;
               
        // Every guide path hangs off this folder, e.g. id 7 gives TCData.SG_ROOT + "7/".
        SG_DATA.SG_PATH = TCData.SG_ROOT + SG_DATA.SG_ID + "/";
        
        if(TCData.USE_2X){
            SG_DATA.SG_COVER_PATH = SG_DATA.SG_PATH + "icons/cover@2x.png";
        }else{
            SG_DATA.SG_COVER_PATH = SG_DATA.SG_PATH + "icons/cover.png";
        }
        

        // Registered once its id and paths are set, before the background task fills SITE_DATA and
        // MORE_DATA.
        SGDataManager.addSGData(SG_DATA);

        setBackground();
        
        asyncTask = new SGAsyncTask();
        asyncTask.execute("abc");

    }

    private void setBackground() {
        View backgroundLayout = findViewById(R.id.background);
        backgroundLayout.setBackgroundDrawable(TCUtil.getDrawable(this, SG_DATA.SG_COVER_PATH));
    }

    private class SGAsyncTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // A fresh empty type list is placed on SG_DATA before the site parser runs.
            SG_DATA.SITE_TYPES = new ArrayList<SGData.SiteType>();
            SGData.SiteData.SiteDataParaser.parse(SGStartActivity.this, SG_DATA);

            SG_DATA.MORE_DATA = SGMoreDataParaser.parse(SGStartActivity.this);
            
            UserRegisterData.userRegister(SGStartActivity.this, SG_DATA.SG_APPLICATION);
            UserLoginData.userLogin(SGStartActivity.this, SG_DATA.SG_APPLICATION);
            
            // The position lookup and upload run only when FROM_OTHER_APPLICATION is set.
            if(FROM_OTHER_APPLICATION){
                Location location = TCUtil.getBestLocation(SGStartActivity.this);
                UserPositionData.userPosition(SGStartActivity.this, SG_DATA.SG_APPLICATION, location);
            }
            
            return 0;
            
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressbar.setVisibility(View.INVISIBLE);
            
            String videoPath = SGStartActivity.this.SG_DATA.SG_PATH + "media/vid.mp4";
            // The video is shown only for guides outside the app's assets whose folder holds
            // media/vid.mp4; its path travels under "video_path".
            if(!SGStartActivity.this.SG_DATA.SG_PATH.startsWith("file:///android_asset/") && TCUtil.fileExists(videoPath)){
                Bundle bundle = new Bundle();
                bundle.putString("video_path", videoPath);
                startActivity(SGStartActivity.this, SGVideoActivity.class, bundle);
                TCUtil.finishActivity(SGStartActivity.this);
                return; // the video goes on to the route picker or the map itself
            }
            
            // More than one route opens the route picker; otherwise the map opens directly.
            if (SGStartActivity.this.SG_DATA.SITE_DATA.routeData.routes.size() > 1) {
                startActivity(SGStartActivity.this, SGRoutesActivity.class);
            } else {
                startActivity(SGStartActivity.this, SGMapActivity.class);
            }
            TCUtil.finishActivity(SGStartActivity.this);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.i(TAG, values[0]);

        }
    }

}
