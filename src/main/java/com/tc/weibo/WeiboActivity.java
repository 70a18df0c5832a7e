/*
 * Lets the user edit and send a status, with or without the camera photo, and reports the result.
 * onCreate decides once whether a photo goes along by setting the photo field, which SendTask
 * later reads on its background thread. Each click disables the button and starts one SendTask
 * with the text as it is at that moment. onPostExecute, back on the UI thread, enables the button
 * again, shows a tip, and closes the activity only after a successful send.
 */
package com.tc.weibo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tc.TCUtil;
import com.touchchina.cityguide.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares a status on Sina Weibo. The text comes in the "status" extra and can be edited; with
 * "has_camera" the photo the camera just took (TCUtil.getCameraFile) goes with it. Send posts to
 * R.string.weibo_url (statuses/update.json, or statuses/upload.json with the photo) with the
 * access token R.string.weibo_token, off the UI thread, and tells the user whether it went.
 */
public class WeiboActivity extends Activity implements View.OnClickListener {

    private EditText statusEdit;
    /**
     * Null means a text-only post; it is set only in onCreate.
     */
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo);
        statusEdit = (EditText) findViewById(R.id.weiboStatusEdit);
        statusEdit.setText(getIntent().getStringExtra("status"));
        findViewById(R.id.weiboSendButton).setOnClickListener(this);
        // The file must also exist, so a has_camera flag with no photo on disk falls back to a
        // text-only post.
        if (getIntent().getBooleanExtra("has_camera", false) && TCUtil.getCameraFile(this).exists()) {
            photo = TCUtil.getCameraFile(this);
            ImageView photoImage = (ImageView) findViewById(R.id.weiboPhotoImage);
            photoImage.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
            photoImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Disabling the button keeps a second send from starting while one is running.
        v.setEnabled(false);
        new SendTask(v).execute(statusEdit.getText().toString());
    }

    private class SendTask extends AsyncTask<String, String, Boolean> {

        private final View sendButton;

        SendTask(View sendButton) {
            this.sendButton = sendButton;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Any failure counts as not sent, including a missing string resource or a network
            // error.
            try {
                String token = getString(R.string.weibo_token);
                HttpPost post;
                if (photo != null) {
                    post = new HttpPost(getString(R.string.weibo_url) + "statuses/upload.json");
                    ContentType text = ContentType.create("text/plain", "UTF-8");
                    // A photo needs a multipart body; the text parts are declared UTF-8 so that a
                    // non-ASCII status arrives intact.
                    HttpEntity entity = MultipartEntityBuilder.create()
                            .addTextBody("access_token", token, text)
                            .addTextBody("status", params[0], text)
                            .addBinaryBody("pic", photo, ContentType.create("image/jpeg"), photo.getName())
                            .build();
                    post.setEntity(entity);
                } else {
                    post = new HttpPost(getString(R.string.weibo_url) + "statuses/update.json");
                    List<NameValuePair> form = new ArrayList<NameValuePair>();
                    form.add(new BasicNameValuePair("access_token", token));
                    form.add(new BasicNameValuePair("status", params[0]));
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                }
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(post);
                    // Only status 200 counts as sent; the response body is never read.
                    return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                } finally {
                    // Each send makes its own client, and shutting down its connection manager
                    // frees that client's connections.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            sendButton.setEnabled(true);
            TCUtil.showTip(WeiboActivity.this, sent ? R.string.weibo_send_ok : R.string.weibo_send_fail);
            // On failure the activity stays open with the text, so the user can try again.
            if (sent) {
                finish();
            }
        }
    }
}
