package com.tc.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.touchchina.cityguide.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * One call to the user and rating service: a form POST to R.string.service_url + path, whose
 * answer is key=value lines. Null when the call fails or the service refuses it.
 */
final class ServiceCall {

    private ServiceCall() {
    }

    /** names and values alternate: "application", app, "poi", "3", ... */
    static Properties post(Context context, String path, String... namesAndValues) {
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
            }
            HttpPost post = new HttpPost(context.getString(R.string.service_url) + path);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(post);
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }
                Properties answer = new Properties();
                answer.load(new StringReader(body));
                return answer;
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** This install's user name for the service, made once and kept. */
    static String user(Context context) {
        SharedPreferences settings = context.getSharedPreferences("tc_user", Context.MODE_PRIVATE);
        String user = settings.getString("user", null);
        if (user == null) {
            user = UUID.randomUUID().toString();
            settings.edit().putString("user", user).commit();
        }
        return user;
    }
}
