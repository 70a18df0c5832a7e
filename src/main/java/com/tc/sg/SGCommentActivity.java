/*
 * Lets the user rate one POI point of the current site. The send button's tag holds the mode: 0
 * sends the rating in a background task, and 1 only resets the screen for a new rating. A
 * successful send updates the point's count and average in memory, records the point in SGSettings
 * and switches to mode 1, so reopening the screen starts in mode 1 too.
 */
package com.tc.sg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.logic.CGCommentData;
import com.touchchina.cityguide.R;

public class SGCommentActivity extends SGBaseActivity implements View.OnClickListener {

	public static final String KEY_POI_POINT_ID = "sg_poi_point_id";

	private static final String TAG = SGCommentActivity.class.getSimpleName();

	private ImageView backButton;
	private TextView commentText;
	private TextView tipText;
	private TextView tipTitleText;// 评论点标题
	private RatingBar ratingBar;
	private ImageView sendButton;
	private SGData.PoiData.PoiPoint poiPoint;
	private ProgressBar progressBar;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			onBackPressed();
			break;

		case R.id.sendButton:
			// Both onCreate branches set the tag to 0 or 1 before any click, so the cast finds an
			// Integer.
			int tag = (Integer) sendButton.getTag();
			if (tag == 0) {
				CGCommentDataAsyncTask cgCommentDataAsyncTask = new CGCommentDataAsyncTask();
				// The score is twice the star rating, so 3.5 stars sends 7. The argument types
				// must match the casts in doInBackground: String, Integer, Float.
				cgCommentDataAsyncTask.execute("spot", poiPoint.id, 2 * ratingBar.getRating());
			} else if (tag == 1) {
				sendButton.setTag(0);
				sendButton.setImageResource(R.drawable.finish);
				tipText.setText(R.string.comment_introduce);
				ratingBar.setRating(0);
				ratingBar.setEnabled(true);
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sg_comment);

		Bundle bundle = getIntent().getExtras();
		// The point is looked up in SG_DATA, which the base class filled from the intent's site
		// id.
		poiPoint = SGUtil.getPoiPoint(SG_DATA,
				bundle.getInt(KEY_POI_POINT_ID));

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		tipTitleText = (TextView) findViewById(R.id.tipTitleText);
		tipText = (TextView) findViewById(R.id.tipText);

		commentText = (TextView) findViewById(R.id.commentText);

		backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		sendButton = (ImageView) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(this);

		if (!SGSettings.hasCommendedPoi(this, SG_ID, poiPoint.id)) {// 没有评论过
			ratingBar.setEnabled(true);
			sendButton.setImageResource(R.drawable.send);
			sendButton.setTag(0);
			tipText.setText(R.string.comment_introduce);
		} else {
			ratingBar.setRating(0);
			ratingBar.setEnabled(false);
			sendButton.setTag(1);
			sendButton.setImageResource(R.drawable.resend);
			tipText.setText(R.string.comment_resend_introduce);
		}

		if (poiPoint.title != null) {// 标题不为空
			String tempTitle = poiPoint.title;

			// The title is cut at the first full-width parenthesis, then at a plain one, then at a
			// space. Example: "West Lake (North)" becomes "West".
			if (tempTitle.contains("（")) {
				tempTitle = tempTitle.substring(0, tempTitle.indexOf("（"));
			}

			if (tempTitle.contains("(")) {
				tempTitle = tempTitle.substring(0, tempTitle.indexOf("("));
			}

			if (tempTitle.contains(" ")) {
				tempTitle = tempTitle.substring(0, tempTitle.indexOf(" "));
			}

			// Titles over 10 characters break after the ninth: 12 characters become 9, a CRLF,
			// then 3.
			if (tempTitle.length() > 10) {
				tempTitle = tempTitle.substring(0, 9) + "\r\n"
						+ tempTitle.substring(9);
			}

			tipTitleText.setText(getString(R.string.comment_title_please) + "\""
					+ tempTitle + "\"" + getString(R.string.comment_title_text));

		}

		commentText
				.setText(poiPoint.rateCount + getString(R.string.comment_title_times));// 多少人评论
		// Runs after the branch above, so the bar shows the stored average either way. Stored
		// rates are on the doubled scale, so 7 shows as 3.5 stars.
		ratingBar.setRating(poiPoint.rate / 2.0f);// 打分条默认显示平均评分

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the dialog reappears each time the user returns while
		// offline.
		if (!TCUtil.isNetAvailable(this)) {
			TCUtil.showNetErrorDialog(this);
		}
	}

	private class CGCommentDataAsyncTask extends
			AsyncTask<Object, String, CGCommentData> {

		@Override
		protected CGCommentData doInBackground(Object... params) {
			// The float score is truncated to int; doubling it beforehand keeps half stars whole,
			// since 3.5 stars becomes 7.0 and then 7.
			return CGCommentData.cgComment(
					SGCommentActivity.this, SG_DATA.SG_APPLICATION,
					((String) params[0]).toLowerCase(), (Integer) params[1],
					((Float) params[2]).intValue(), ""// 评论内容暂时不接受
				);
		}

		@Override
		protected void onPostExecute(CGCommentData result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			tipText.setVisibility(View.VISIBLE);

			// A null result or any status other than OK leaves the tag at 0, so the user can send
			// again.
			if (result != null && result.status.equals("OK")) {
				poiPoint.rateCount = result.markCount;
				poiPoint.rate = result.avgerageMark;
				tipTitleText.setText(getString(R.string.cg_comment_success));
				commentText
						.setText(poiPoint.rateCount + getString(R.string.comment_title_times));// 多少人评论

				// The check avoids storing the same point twice when a rating is resent.
				if (!SGSettings.hasCommendedPoi(SGCommentActivity.this, SG_ID,
						poiPoint.id)) {// 没有评论过,存入偏好设置
					SGSettings.putCommendedPoi(SGCommentActivity.this, SG_ID,
							poiPoint.id);
				}

				sendButton.setTag(1);
				sendButton.setImageResource(R.drawable.resend);
				tipText.setText(R.string.comment_resend_introduce);
				// Disabling the bar stops edits until the button in mode 1 resets the screen.
				ratingBar.setEnabled(false);
			} else {
				tipTitleText.setText(getString(R.string.cg_comment_fail));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tipText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}
}
