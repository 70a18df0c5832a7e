/*
 * Date arithmetic on yyyy_MM_dd strings, day labels built from string resources, and the upload of
 * a saved plan XML file for checking, with the server's reply written to disk. Both date methods
 * parse and format through one shared formatter set to UTC. The methods are static and share no
 * state besides that formatter.
 */
package com.tc.plan;

import android.content.Context;

import com.touchchina.cityguide.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlanUtil {

	/**
	 * 86,400,000 ms. Declared long so that products such as (noDay - 1) * DAY_MS are computed in
	 * long.
	 */
	private static final long DAY_MS = 24 * 3600 * 1000;

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy_MM_dd");
	static {
		// UTC days are all DAY_MS long, so daylight saving cannot shift the day arithmetic.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Day 1 is startDate itself, and day n adds (n - 1) * DAY_MS; the result uses slashes instead
	 * of underscores. If parsing fails, the result is the empty string.
	 */
	public static String getDate(String startDate, int noDay) {
		String result = "";
		try {
			Date date = DATE_FORMAT.parse(startDate);
			date.setTime(date.getTime() + (noDay - 1) * DAY_MS);
			result = DATE_FORMAT.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result.replace('_', '/');
	}

	/**
	 * Counts days inclusively: the same date twice gives 1 and consecutive dates give 2. If either
	 * string fails to parse, the interval stays 0 and the result is 1.
	 */
	public static int getDays(String date1, String date2) {
		long intervalMilli = 0;
		try {
			Date d1 = DATE_FORMAT.parse(date1);
			Date d2 = DATE_FORMAT.parse(date2);
			intervalMilli = d2.getTime() - d1.getTime();

		} catch (ParseException e) {

		}
		return (int) (intervalMilli / DAY_MS) + 1;
	}

	/**
	 * Wraps the number in the di and tian strings. Above 99 the digits are used as they are. From
	 * 10 to 99 the label is the tens word (left out when it is 1), the ten unit, then the ones
	 * word (left out when it is 0). Below 10 only the ones word is used. For example, 21 becomes
	 * di, nums[2], ten, nums[1], tian.
	 */
	public static String num2Chinese(Context context, int x) {
		String result = "";

		if (x > 99) {
			result = context.getString(R.string.di) + x
					+ context.getString(R.string.tian);
		} else {
			String[] chineseNums = context.getResources().getStringArray(
					R.array.chinese_nums);

			if (x >= 10) {
				result = context.getString(R.string.di)
						+ (x / 10 == 1 ? "" : chineseNums[x / 10])
						+ context.getResources().getString(
								R.string.chinese_unit_ten)
						+ (x % 10 == 0 ? "" : chineseNums[x % 10])
						+ context.getString(R.string.tian);
			} else {
				result = context.getString(R.string.di)
						+ chineseNums[x % 10] + context.getString(R.string.tian);
			}
		}

		return result;
	}

	/** True when the check's answer was saved beside the plan file. */
	public static boolean postMyPlan2Check(String path, int interest, long currentTimeMillis) {
		// Sends path + interest + "_" + time + ".xml" as the multipart part planxml, to the URL in
		// the plan.check.url system property or its built-in default. On HTTP 200 the reply body
		// is saved under the same name without ".xml".
		HttpClient httpClient = new DefaultHttpClient();
		RandomAccessFile raf = null;
		HttpPost httpPost = new HttpPost(
				System.getProperty("plan.check.url", "http://plancheck.example/plansvcs/check"));
		
		MultipartEntity me = new MultipartEntity();
		me.addPart("planxml", new FileBody(new File(path + interest + "_" + currentTimeMillis + ".xml")));
		
		httpPost.setEntity(me);
		
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();

				File file = new File(path + interest + "_" + currentTimeMillis);
				// Deleting first makes the write start from an empty file; RandomAccessFile by
				// itself would keep old bytes past the end of a shorter reply.
				file.delete();
				
				raf = new RandomAccessFile(path + interest + "_" + currentTimeMillis,"rw");
				raf.seek(0);
				
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				// Copies in 1024-byte chunks until read returns -1.
				while (is != null) {
					bytesRead = is.read(buffer, 0, 1024);
					if (bytesRead == -1)
						break;
					raf.write(buffer, 0, bytesRead);
				}
				// Closed here before returning true. The close in finally covers exceptions thrown
				// during the copy.
				raf.close();
				is.close();
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// also on a failed download: the connection and the answer file are released
			httpClient.getConnectionManager().shutdown();
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on any status other than 200 and after any caught exception.
		return false;
	}
}
