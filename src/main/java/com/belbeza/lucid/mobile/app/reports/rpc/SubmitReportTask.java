/*
 * Uploads one or more reports as multipart HTTP POSTs on a background thread while a modal wait
 * dialog is shown. onPreExecute builds and shows the dialog. doInBackground sends each report's
 * JSON and any existing photo files. On a 200 response it stores the returned uid on the report
 * and empties that report's photo cache directory. The outcome becomes a Result, which
 * onPostExecute or onCancelled passes to the listener after dismissing the dialog, so setListener
 * must be called before execute for the listener to hear anything.
 */
package com.belbeza.lucid.mobile.app.reports.rpc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.reports.dto.ReportDTO;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SubmitReportTask extends AsyncTask<Report, Void, SubmitReportTask.Result> {

	private final String LOG_TAG = SubmitReportTask.class.getSimpleName();

	private final String CHARSET = HTTP.UTF_8;

	private final int MAX_WIDTH = 1280;

	private final int MAX_HEIGHT = 960;

	private Context mContext;

	private SubmitListener mListener;

	/**
	 * Created in onPreExecute and dereferenced in onPostExecute and onCancelled, so those
	 * callbacks rely on onPreExecute having run first, which AsyncTask.execute does on the calling
	 * thread.
	 */
	private AlertDialog dialog;

	/**
	 * uid is set only by the two-argument constructor, so a batch result or any failure carries a
	 * null uid.
	 */
	public static class Result {

		private boolean success;

		private String uid;

		public Result(boolean success) {
			this.success = success;
		}

		public Result(boolean success, String uid) {
			this(success);
			this.uid = uid;
		}

	}

	public SubmitReportTask(Context context) {
		mContext = context;
	}

	public void setListener(SubmitListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		View view = View.inflate(mContext, R.layout.dialog_progress, null);
		TextView textView1 = (TextView) view.findViewById(R.id.text_view_1);
		TextView textView2 = (TextView) view.findViewById(R.id.text_view_2);
		textView1.setText(R.string.dialog_wait_message);
		textView2.setText(R.string.report_submitting_report);
		// build the wait dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_wait);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected Result doInBackground(Report... params) {

		// Exactly one report goes through the path that returns its uid. More than one goes
		// through the batch path, whose Result has no uid. An empty array also takes the batch
		// path and yields failure, because its loop counts no successes.
		if (params.length == 1)
			return doSubmitSingleReport(params[0]);

		return doSubmitReports(params);

	}

	@SuppressLint("NewApi")
	private HttpEntity prepareReportEntity(Report report) {

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// 1. add report
		L.d(LOG_TAG, "prepareEntityReport, adding report");
		String json = new Gson().toJson(new ReportDTO(report));
		// The report travels as a JSON part named report, serialized from a ReportDTO built from
		// the model rather than from the model itself.
		builder.addPart("report", new StringBody(json, ContentType.APPLICATION_JSON));

		// 2. add any photos
		if (report.hasPhotos()) {

			if (report.getImage1Uri() != null) {
				File imageFile = new File(report.getImage1Uri());
				L.d(LOG_TAG, "prepareEntityReport, adding imageFile: " + imageFile);
				if (imageFile.exists()) {
					builder.addBinaryBody("photo_1", imageFile, ContentType.create("image/jpg"), imageFile.getName());
				}
			}

			if (report.getImage2Uri() != null) {
				File imageFile = new File(report.getImage2Uri());
				L.d(LOG_TAG, "prepareEntityReport, adding imageFile: " + imageFile);
				if (imageFile.exists()) {
					builder.addBinaryBody("photo_2", imageFile, ContentType.create("image/png"), imageFile.getName());
				}
			}

			if (report.getImage3Uri() != null) {
				File imageFile = new File(report.getImage3Uri());
				L.d(LOG_TAG, "prepareEntityReport, adding imageFile: " + imageFile);
				if (imageFile.exists()) {
					builder.addBinaryBody("photo_3", imageFile, ContentType.create("image/png"), imageFile.getName());
				}
			}

		}

		return builder.build();

	}

	private Result doSubmitSingleReport(Report report) {

		// The endpoint is read from string resources on every run rather than passed in by the
		// caller.
		String postUri = mContext.getResources().getString(R.string.report_post_uri);
		L.d(LOG_TAG, "submitReport, postUri: " + postUri);

		// do the upload
		HttpClient httpClient = configureHttpClient();

		try {
			L.d(LOG_TAG, "submitting report: " + report);
			HttpPost httpPost = new HttpPost(postUri);
			httpPost.setEntity(prepareReportEntity(report));

			HttpResponse response = httpClient.execute(httpPost);
			// Any status other than 200 skips reading the body and falls through to the failure
			// result.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resultString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				L.d(LOG_TAG, "resultString: " + resultString);
				// Gson maps the response body onto ReportDTO, and only its uid is used from it.
				ReportDTO result = new Gson().fromJson(resultString, ReportDTO.class);
				L.d(LOG_TAG, "result: " + result.toString());
				// TODO check for error in result

				report.setUid(result.getUid());
				// Cached photos are deleted only after a 200 with a parsed uid, so an upload that
				// fails keeps its files.
				onSubmitReport(report);

				return new Result(true, result.getUid());
			}

		} catch (UnsupportedEncodingException uee) {
			L.e(LOG_TAG, "ex unsupportedEncoding: " + uee.getMessage(), uee);
		} catch (ClientProtocolException cpe) {
			L.e(LOG_TAG, "ex clientProtocol: " + cpe.getMessage(), cpe);
		} catch (IOException ioe) {
			L.e(LOG_TAG, "ex io: " + ioe.getMessage(), ioe);
		} catch (RuntimeException re) {
			// A 200 whose body is empty or not JSON, such as a proxy's error page.
			L.e(LOG_TAG, "ex bad response: " + re.getMessage(), re);
		}

		return new Result(false);

	}

	private Result doSubmitReports(Report[] reports) {

		String postUri = mContext.getResources().getString(R.string.report_post_uri);
		L.d(LOG_TAG, "submitReport, postUri: " + postUri);

		// do the upload
		HttpClient httpClient = configureHttpClient();

		int successCount = 0;

		// Every report is sent in its own request on the one shared client. Exceptions are caught
		// per report, so one failure does not stop the remaining uploads.
		for (Report report : reports) {
			try {
				L.d(LOG_TAG, "submitting report: " + report);
				HttpPost httpPost = new HttpPost(postUri);
				httpPost.setEntity(prepareReportEntity(report));

				HttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					String resultString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					L.d(LOG_TAG, "resultString: " + resultString);
					ReportDTO result = new Gson().fromJson(resultString, ReportDTO.class);
					L.d(LOG_TAG, "result: " + result.toString());
					// TODO check for error in result

					report.setUid(result.getUid());
					onSubmitReport(report);

					successCount++;

				}
			} catch (Exception e) {
				L.e(LOG_TAG, "exception during submit: " + e.getMessage(), e);
			}
		}

		// The batch counts as a success if at least one report got a 200. For example, 1 of 3
		// accepted gives success=true, so the listener cannot see which reports failed.
		return new Result(successCount > 0);

	}

	private void onSubmitReport(Report report) {

		L.d(LOG_TAG, "onSubmitReport: " + report);

		/* Clean up any tempfiles in the cacheDir */
		if (report.hasPhotos()) {
			File cacheDir = getReportCacheDir(report);
			L.d(LOG_TAG, "onSubmitReport, emptying cacheDir: " + cacheDir);
			// Cleanup runs only for reports with photos and only when the folder exists.
			// emptyDirectory is given the folder itself, not the whole reports cache.
			if (cacheDir.exists()) {
				IOUtils.emptyDirectory(cacheDir);
			}
		}

	}

	/**
	 * Runs on the UI thread, and the outcome is dropped when no listener is set. Every failure is
	 * passed as code -1, so listeners get the same value whatever the cause.
	 */
	private void onSubmitReport(Result result) {

		if (mListener != null) {
			if (result.success)
				mListener.onSuccess(result.uid);
			else
				mListener.onFailure(-1);
		}

	}

	@Override
	protected void onPostExecute(Result result) {
		if (dialog.isShowing())
			dialog.dismiss();
		// The dialog is dismissed before the listener is told, so a listener can show its own UI
		// without the wait dialog on top.
		onSubmitReport(result);
	}

	@Override
	protected void onCancelled(Result result) {
		L.d(LOG_TAG, "onCancelled...");
		if (dialog.isShowing())
			dialog.dismiss();
		// AsyncTask passes doInBackground's result (or null) here after a cancel. It is ignored
		// and failure is reported even if some uploads had already completed.
		onSubmitReport(new Result(false));
	}

	private HttpClient configureHttpClient() {
		// A fresh client is built per task run, and in the batch path it is shared by all of that
		// run's requests.
		HttpClient httpClient = new DefaultHttpClient();
		// Connecting may take 3000 ms; a server that stops answering fails the read after 10000 ms.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
		return httpClient;
	}
	
	private File getReportsCacheDir() {
		// Report photo folders live in a reports subfolder under the app's private cache
		// directory.
		File cacheDir = mContext.getCacheDir();
		File reportsDir = new File(cacheDir, "reports");
		return reportsDir;
	}

	private File getReportCacheDir(Report report) {
		long time = report.getCreated().getTime();
		// The folder name comes from the report's creation time in milliseconds. For example, a
		// created value of 12345 gives cache/reports/report_12345.
		return new File(getReportsCacheDir(), "report_" + time);
	}

}
