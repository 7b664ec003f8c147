/*
 * Drives a three-page report wizard in which a details page, a contact page and an images page
 * take turns in one fragment container. mStep (0, 1 or 2) picks the fragment shown, the labels on
 * the two bottom buttons and what those buttons do. A Report is built in onCreate from stored
 * preferences and device data, kept across recreation through the saved Bundle, and exposed
 * through getReport. While the activity is resumed it collects location updates. Submitting
 * inserts the report, stores contact preferences, attaches a location (waiting briefly in
 * WaitForLocationTask if none has arrived), updates the row and hands it to SubmitReportTask,
 * whose listener records the uid and submit date or offers a retry.
 */
package com.belbeza.lucid.mobile.app.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.location.LocationEventListener;
import com.belbeza.lucid.mobile.app.location.LocationHelper;
import com.belbeza.lucid.mobile.app.location.LocationUtils;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.app.reports.model.Selections;
import com.belbeza.lucid.mobile.app.reports.rpc.SubmitListener;
import com.belbeza.lucid.mobile.app.reports.rpc.SubmitReportTask;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.utils.CollectionUtils;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ReportInputActivity extends LucidActivity implements ReportConstants {
	
	private final String LOG_TAG = ReportInputActivity.class.getSimpleName();
	
	/**
	 * Stays -1 when the launching intent has no "entity_id"; the problem field of a new report
	 * then starts empty instead of holding a looked-up entity name.
	 */
	private int mEntityId = -1;
	/**
	 * Page index: 0 details, 1 contact, 2 images. Any other value falls to the details branch in
	 * doReplaceMainFragment and doUpdateButtonText. It is saved under "step" and read back in
	 * onCreate.
	 */
	private int mStep = 0;
	
	/**
	 * The one report that all three pages edit. It is created fresh only when there is no saved
	 * state; otherwise it is read back from the "report" parcelable.
	 */
	private Report mReport;
	
	/**
	 * New instances are made on every onCreate. After recreation only the fragment currently in
	 * the container is swapped in; the other two stay new until they are shown.
	 */
	private ReportInputDetailsFragment mDetailsFragment;
	private ReportInputContactFragment mContactFragment;
	private ReportInputImagesFragment mImagesFragment;
	
	private LocationHelper mLocationHelper;
	private LocationEventListener mLocationListener;
	/**
	 * Best location seen so far, replaced only when LocationUtils.isLocationBetter prefers the new
	 * reading; stays null until a reading is kept.
	 */
	private Location mCurrentLocation;
	/**
	 * Volatile because the location callback writes it and WaitForLocationTask polls it from its
	 * background thread.
	 */
	private volatile boolean mHasLocation;
	
	/**
	 * Fragments and the location listener are created before state is restored, so the restore
	 * branch can overwrite a fragment field. The initial add runs only on a fresh start, because
	 * after recreation the fragment manager re-adds the shown fragment itself.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_input_main_new);
		
		// get the entity id from the intent...
		mEntityId = getIntent().getIntExtra("entity_id", -1);
		
		// create and save the details fragment...
		Bundle args = new Bundle();
        // Only the details fragment receives the entity id as an argument; the contact and images
        // fragments get no arguments.
        args.putInt("entity_id", mEntityId);
		mDetailsFragment = new ReportInputDetailsFragment();
		mDetailsFragment.setArguments(args);
		
		// init contact and image fragments...
		mContactFragment = new ReportInputContactFragment();
		mImagesFragment = new ReportInputImagesFragment();
		
		// init location helper...
		mLocationHelper = new LocationHelper(this);
		mLocationListener = new LocationEventListener() {
			public void onLocationUpdated(Location location) {
				L.d(LOG_TAG, "onLocationUpdated, location: "+location);
				// A reading replaces the stored one only when it is better, but every reading sets
				// the flag below, so a waiting submit stops waiting once any update has arrived.
				if (LocationUtils.isLocationBetter(location, mCurrentLocation)) {
					L.d(LOG_TAG, "onLocationUpdated, better location found...");
					mCurrentLocation = location;
				}
				mHasLocation = true;
			} // onLocationUpdated...
		}; // mLocationListener...
		
		// restore previous state or init report...
		if (savedInstanceState != null) {
			L.d(LOG_TAG, "onCreate, restoring instanceState...");
			mStep = savedInstanceState.getInt("step", 0);
			mReport = savedInstanceState.getParcelable("report");
			// The fragment shown before is restored by the fragment manager and takes its field.
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (shown instanceof ReportInputDetailsFragment) { mDetailsFragment = (ReportInputDetailsFragment) shown; }
			if (shown instanceof ReportInputContactFragment) { mContactFragment = (ReportInputContactFragment) shown; }
			if (shown instanceof ReportInputImagesFragment) { mImagesFragment = (ReportInputImagesFragment) shown; }
			
		} else {
			L.d(LOG_TAG, "onCreate, init state...");
	        mStep = 0;
	        mReport = new Report();
	        
			// An id of -1 gives an empty problem. Otherwise the name is looked up, and it is "" if
			// the query throws.
			mReport.setProblem(mEntityId != -1 ? getEntityName(mEntityId) : "");
			mReport.setVariety(getPreference("r_variety", ""));
			mReport.setField("");
			mReport.setLocation("");
			mReport.setTreatments("");
			mReport.setComments("");
			// Keys in "report_prefs" carry over the variety and contact data from the last saved
			// report; r_send_selections is read here but never written by this class.
			mReport.setSendSelectionData(getPreference("r_send_selections", true));
			mReport.setSelectionData("");
			
			mReport.setContactName(getPreference("r_contact_name", ""));
			mReport.setContactEmail(getPreference("r_contact_email", ""));
			mReport.setContactPhone(getPreference("r_contact_phone", ""));
			mReport.setContactRole(getPreference("r_contact_role", ""));
			mReport.setUserAgent(getUserAgent());
			mReport.setDeviceIdentifier(getIdentifier());
			// The creation time also names this report's cache directory, which doCancel empties,
			// so a different value would point at a different directory.
			mReport.setCreated(new Date());
			
			// if contactPhone is empty, attempt to get the phone number...
			L.d(LOG_TAG, "onCreate, phone: '"+mReport.getContactPhone()+"'");
			// A blank stored phone is replaced only by a non-blank line-1 number; getPhoneNumber
			// returns "" when it throws.
			if (StringUtils.isBlank(mReport.getContactPhone())) {
				L.d(LOG_TAG, "contactPhone blank, checking for number...");
				String number = getPhoneNumber();
				if (StringUtils.isNotBlank(number)) {
					mReport.setContactPhone(number);
				}
			}
		}
		
        // initial add - on rotation we go straight to do update...
		if (savedInstanceState == null) {
	        // mStep was just set to 0 on this path, so the details fragment is the one chosen. add
	        // is used instead of replace because the container starts empty.
	        Fragment curFragment = mDetailsFragment;
			switch (mStep) {
				case 1: { curFragment = mContactFragment; break; }
				case 2: { curFragment = mImagesFragment; break; }
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container, curFragment);
			ft.commit();
		}
        
        // update buttons...
		doUpdateButtonText();
		getButton(R.id.button_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { doLeftButtonClick(v); }
		});
		getButton(R.id.button_right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { doRightButtonClick(v); }
		});
		
		// update the action bar...
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.submit_report);
	}
	
	/**
	 * Location listening runs only between onResume and onPause, so no updates are requested while
	 * the activity is in the background.
	 */
	protected void onPause() {
		if (mLocationHelper.isListening()) {
			mLocationHelper.stopListening();
		}
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		if (!mLocationHelper.isListening()) {
			mLocationHelper.startListening(mLocationListener);
		}
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;
        int itemId = item.getItemId();
        L.d(LOG_TAG, "onOptionsItemSelected, itemId: "+itemId);
        // The home/up button cancels the whole report, like back on the first page, instead of
        // stepping back one page.
        if (itemId == android.R.id.home) {
        	doCancel();
        } else {
        	retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
    
	public void onBackPressed() {
		// Back on page 0 cancels. On later pages it acts as the Back button and moves down one
		// page, because no transaction is put on the back stack.
		if (mStep == 0) {
			doCancel(); 
		} else {
			doLeftButtonClick(null);
		}
	}
	
	/**
	 * Step and report are stored under the keys onCreate reads back; the fragments themselves are
	 * saved by the fragment manager through super.
	 */
	protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("step", mStep);
        outState.putParcelable("report", mReport);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * report accessors...
	 */
    public Report getReport() {
        // Returns the live shared report, so changes made through it are what gets saved and
        // submitted.
        return mReport;
    }
    
    /*
     * database accessors...
     */
	private String getEntityName(int entityId) {
		String s = "";
		// Query errors are swallowed, so a failed lookup gives the same "" as an empty name.
		try { s = getHelper().getEntityDao().getEntityName(entityId); } catch (SQLException e) { }
		return s;
	}
	
	private String getFeatureName(int featureId) {
		String s = "";
		try { s = getHelper().getFeatureDao().getFeatureName(featureId); } catch (SQLException e) { }
		return s;
	}
	
	private List<State> getStatesForFeature(int featureId) {
		List<State> states = null;
		// On a query failure the list is empty, so doSubmitReport adds no state selections for
		// that feature.
		try { states = getHelper().getStateDao().getStatesForFeature(featureId); }
		catch (SQLException e) { states = CollectionUtils.newArrayList(); }
		return states;
	}
	
	/*
	 * utility accessors (cache dirs, identifier, user agent, etc...)
	 */
	private File getReportsCacheDir() {
		File cacheDir = getApplicationContext().getCacheDir();
		File reportsDir = new File(cacheDir, "reports");
		if (!reportsDir.exists()) { reportsDir.mkdirs(); }
		return reportsDir;
	}
	
	public File getReportCacheDir(Report report) {
		// The directory name comes from the creation time in milliseconds; for example, a report
		// created at 1000 ms uses reports/report_1000 under the app cache directory.
		long time = report.getCreated().getTime();
		File reportDir = new File(getReportsCacheDir(), "report_"+time);
		if (!reportDir.exists()) { reportDir.mkdirs(); }
		return reportDir;
	}
	
	/*
	 * do* buttons handlers...
	 */
	private void doCancel() {
		L.d(LOG_TAG, "doFinish...");
		
		// empty the cache directory
		if (mReport.hasPhotos()) {
			File cacheDir = this.getReportCacheDir(mReport);
			L.d(LOG_TAG, "doCancel, emptying cacheDir: "+cacheDir);
			if (cacheDir.exists()) {
				IOUtils.emptyDirectory(cacheDir);
			}
		}
		
		//finish
		finish();
	}
	
	/**
	 * Unlike doCancel, this keeps the cached files and any saved row.
	 */
	private void doFinish() {
		L.d(LOG_TAG, "doFinish...");
		finish();
	}
	
	private void doLeftButtonClick(View v) {
		L.d(LOG_TAG, "doLeftButtonClick...");
		// The finally block relabels the buttons after every branch, including reset, where the
		// step does not change.
		try {
			hideKeyboard();
			if (mStep == 2) { // from image fragment <-- to contact fragment
				mStep = 1;
				doReplaceMainFragment();
				
			} else if (mStep == 1) { // from contact fragment <-- to details fragment
				mStep = 0;
				doReplaceMainFragment();
				
			} else { // reset only from details fragment
				// On page 0 the left button is Reset, and it clears the details only while that
				// fragment is visible.
				doResetDetailsFragment();
			}
		} finally {
			doUpdateButtonText();
		}
	}
	
	private void doRightButtonClick(View v) {
		L.d(LOG_TAG, "doRightButtonClick...");
		List<Integer> errors;
		try {
			hideKeyboard();
			// Moving forward is gated by validation. A null or empty list passes; otherwise the
			// step stays and the error string resource ids are shown.
			if (mStep == 0) { // details fragment --> contact fragment
				errors = mDetailsFragment.validateFields();
				if (errors == null || errors.size() <= 0) {
					mStep = 1;
					doReplaceMainFragment();
				} else {
					showValidationErrors(errors);
				}
				
			} else if (mStep == 1) { // contact fragment --> images fragment
				errors = mContactFragment.validateFields();
				if (errors == null || errors.size() <= 0) {
					mStep = 2;
					doReplaceMainFragment();
				} else {
					showValidationErrors(errors);
				}
				
			} else { // submit report
				// The images page is not validated; its fields are saved before doSubmitReport
				// inserts the report.
				mImagesFragment.saveFields();
				// doSubmitReport may return early to wait for a location, in which case sending
				// continues from WaitForLocationTask.onPostExecute.
				doSubmitReport();
			}
		} finally {
			doUpdateButtonText();
		}
	}
	
	private void doReplaceMainFragment() {
		// Uses the same step-to-fragment mapping as onCreate; replace swaps out whichever fragment
		// is in the container.
		Fragment curFragment = mDetailsFragment;
		switch (mStep) {
			case 1: { curFragment = mContactFragment; break; }
			case 2: { curFragment = mImagesFragment; break; }
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, curFragment);
        ft.commit();
	}
	
	private void doUpdateButtonText() {
		if (mStep == 1) { // contact
			getButton(R.id.button_left).setText(R.string.button_back);
			getButton(R.id.button_right).setText(R.string.button_next);
		} else if (mStep == 2) { // images
			getButton(R.id.button_left).setText(R.string.button_back);
			getButton(R.id.button_right).setText(R.string.button_submit);
		} else { // details
			getButton(R.id.button_left).setText(R.string.button_reset);
			getButton(R.id.button_right).setText(R.string.button_next);
		}
	}
	
	private void doResetDetailsFragment() {
		if (mDetailsFragment.isVisible()) {
			mDetailsFragment.resetFields();
		}
	}
	
	private void doSubmitReport() {
		L.d(LOG_TAG, "doSubmitReport...");
		// Selection data is built only when the send flag is set and at least one feature is
		// chosen; otherwise it keeps the value set in onCreate ("" for a new report).
		if (mReport.getSendSelectionData()) {
			Set<Integer> featureIds = getPlayerKey().getFeaturesChosenIdSet();
			if (featureIds.size() > 0) {
				Selections s = new Selections();
				for (Integer featureId : featureIds) {
					String featureName = getFeatureName(featureId);
					// A feature with a numeric input adds that one value. Otherwise each selected
					// state adds its own entry; for example, a feature with three states, two of
					// them selected, adds two pairs under the same feature name.
					NumericInput input = getPlayerKey().getFeatureInputValue(featureId);
					if (input != null) {
						s.addSelection(featureName, input.toString());
					} else {
						List<State> states = getStatesForFeature(featureId);
						for (State state : states) {
							if (getPlayerKey().isStateSelected(state.getId())) {
								s.addSelection(featureName, state.getName());
							}
						}
					}
				}
				mReport.setSelectionData(s.toJson());
			}
		}
		// save the report...
		boolean success = false;
		try { 
			// The insert succeeds only when create reports exactly one row. A SQLException or any
			// other count shows the save error and stops here, so nothing is sent and no
			// preferences are stored.
			success = (getHelper().getReportDao().create(mReport) == 1);
			
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception reading reports: "+e.getMessage(), e);
		}
		if (!success) {
			showSaveError(-1);
		
		// report saved - save preferences in case they changed - then submit...
		} else {
			// Preferences are stored only after a successful insert, so the next new report starts
			// with these values.
			setPreference("r_variety", mReport.getVariety());
			setPreference("r_contact_name", mReport.getContactName());
			setPreference("r_contact_email", mReport.getContactEmail());
			setPreference("r_contact_phone", mReport.getContactPhone());
			setPreference("r_contact_role", mReport.getContactRole());
			
			// if the location listener has not yet updated, wait if location is still listening...
			if (!mHasLocation) { 
				L.d(LOG_TAG, "doSubmitReport, no location found, keep listening?"); 
				if (mLocationHelper.isListening()) {
					doWaitForLocationTask(); 
					// The wait task takes over the steps below: stopping listening, copying the
					// location, updating the row and sending.
					return;
				}
			}
			
			if (mLocationHelper.isListening()) { mLocationHelper.stopListening(); }
			// With no kept reading, the location fields keep whatever the report already held.
			if (mCurrentLocation != null) {
				mReport.setLatitude(mCurrentLocation.getLatitude());
				mReport.setLongitude(mCurrentLocation.getLongitude());
				mReport.setAltitude(mCurrentLocation.getAltitude());
				mReport.setAccuracy(mCurrentLocation.getAccuracy());
			}
			
			// location data complete, save it then submit
			try { 
				// This second write stores the location on the row already inserted; a failure is
				// logged and sending still goes ahead.
				getHelper().getReportDao().update(mReport);
			} catch (SQLException e) { L.e(LOG_TAG, "error updating report: "+e.getMessage(), e); }
			
			doSubmitReportTask(mReport); 
		}
	}
	
	/**
	 * Runs from the success callback after the uid is set, so the uid and the submit date are
	 * stored in one update. The success dialog is shown even if that update throws.
	 */
	private void onSubmitReport(Report report) {
		try {
			report.setSubmitted(new Date());
			getHelper().getReportDao().update(report);
		} catch (Exception e) {
			L.e(LOG_TAG, "exception during update: "+e.getMessage(), e);
		}
		
		// show the success dialog...
		showSuccess();
	}
	
	/*
	 * do*Task wrappers / handlers...
	 */
	private void doWaitForLocationTask() {
		L.d(LOG_TAG, "doWaitForLocationTask...");
		// The activity is passed as the Context parameter, but doInBackground does not read it.
		new WaitForLocationTask().execute(this);
	}
	
	/**
	 * The Retry button also calls this, which resends mReport without inserting it again.
	 */
	private void doSubmitReportTask(final Report report) {
		L.d(LOG_TAG, "doSubmitReportTask...");
		SubmitReportTask task = new SubmitReportTask(this);
		task.setListener(new SubmitListener() {
			public void onSuccess(String uid) {
				L.d(LOG_TAG, "onSubmit - success: "+uid);
				report.setUid(uid);
				onSubmitReport(report);
			}
			public void onFailure(int code) {
				L.d(LOG_TAG, "onSubmit - failure...");
				// The code is only logged; the dialog text is the same for every failure.
				showSubmitError(code);
			}
		});
		task.execute(report);
	}
	
	/*
	 * misc utilites...
	 */
	private void hideKeyboard() {
		// With no focused view there is no window token to hide the keyboard from.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}
	
	private void showSuccess() {
		L.d(LOG_TAG, "showSucess...");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.dialog_success);
        builder.setMessage(R.string.report_submit_success_message);
		builder.setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showSucess, ok clicked..");
				doFinish();
			} 
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Offers only OK, which leaves the user on the images page, where Submit runs the insert
	 * again.
	 */
	private void showSaveError(int errorId) {
		L.d(LOG_TAG, "showSubmitError: "+errorId);
		AlertDialog.Builder builder;
		View view = View.inflate(this, R.layout.dialog_error, null);
		TextView textView1 = (TextView)view.findViewById(R.id.text_view_1);
		TextView textView2 = (TextView)view.findViewById(R.id.text_view_2);
		textView1.setText(R.string.report_save_error_1);
		textView2.setText(R.string.report_save_error_2);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_error);
		builder.setView(view);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showSubmitError, ok clicked..");
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showSubmitError(int errorId) {
		L.d(LOG_TAG, "showSubmitError: "+errorId);
		AlertDialog.Builder builder;
		View view = View.inflate(this, R.layout.dialog_error, null);
		TextView textView1 = (TextView)view.findViewById(R.id.text_view_1);
		TextView textView2 = (TextView)view.findViewById(R.id.text_view_2);
		textView1.setText(R.string.report_submit_error_1);
		textView2.setText(R.string.report_submit_error_2);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_error);
		builder.setView(view);
		// Later finishes and keeps the saved, unsent row. Retry resends the same report.
		builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showSubmitError, later clicked..");
				doFinish();
			}
		});
		builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showSubmitError, retry clicked..");
				doSubmitReportTask(mReport);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showValidationErrors(List<Integer> errors) {
		View view = View.inflate(this, R.layout.dialog_validation, null);
		TextView textView1 = (TextView)view.findViewById(R.id.text_view_1);
		TextView textView2 = (TextView)view.findViewById(R.id.text_view_2);
		TextView textView3 = (TextView)view.findViewById(R.id.text_view_3);
		textView1.setText(R.string.report_validation_error_1);
		StringBuffer sb = new StringBuffer();
		// Each entry is a string resource id, and the messages are joined one per line; two ids
		// give "first message\nsecond message".
		for (int error : errors) {
			if (sb.length() > 0) { sb.append("\n"); }
			sb.append(getResources().getString(error));
		}
		textView2.setText(sb.toString());
		textView3.setText(R.string.report_validation_error_2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.submit_report);
		builder.setView(view);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				L.d(LOG_TAG, "showValidationErrorMessage, ok clicked..");
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String getIdentifier() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private String getPhoneNumber() {
		String line1Number = "";
		try {
			TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number can return null. Any exception gives "", and the caller uses only a
			// non-blank result.
			line1Number = tMgr.getLine1Number();
			L.d(LOG_TAG, "getPhoneNumber, number: '"+line1Number+"'");
		} catch (Exception e) {
			L.w(LOG_TAG, "error getting phone number: "+e.getMessage());
			line1Number = "";
		}
		return line1Number;
	}
	
	private String getUserAgent() {
		// Builds "version:<release>,apiLevel:<sdk>,device:<device>,model:<model>(<product>)", with
		// no comma before the parenthesis.
		StringBuffer sb = new StringBuffer();
		sb.append("version:"+Build.VERSION.RELEASE);
		sb.append(",apiLevel:"+Build.VERSION.SDK_INT);
		sb.append(",device:"+Build.DEVICE);
		sb.append(",model:"+Build.MODEL);
		sb.append('(').append(Build.PRODUCT).append(')');
		return sb.toString();
	}
	
	private Button getButton(int resId) {
		return (Button)findViewById(resId);
	}
	
	/**
	 * All preferences live in the private "report_prefs" file shared by the getters and the
	 * setter.
	 */
	private Boolean getPreference(String key, boolean _default) {
		SharedPreferences prefs = getSharedPreferences("report_prefs", MODE_PRIVATE);
		return prefs.getBoolean(key, _default);
	}
	
	private String getPreference(String key, String _default) {
		SharedPreferences prefs = getSharedPreferences("report_prefs", MODE_PRIVATE);
		return prefs.getString(key, _default);
	}
	
	private void setPreference(String key, String value) {
		SharedPreferences settings = getSharedPreferences("report_prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, once per key, so each successful save
		// makes five commits.
		editor.commit();
	}
	
	/***********************************************************************************************
	 * WaitForLocationTask class...
	 */
	private class WaitForLocationTask extends AsyncTask<Context, Void, Void> {
		
		/**
		 * Created and shown in onPreExecute on the main thread and dismissed in onPostExecute.
		 */
		private AlertDialog dialog;
		/**
		 * All three durations are in milliseconds.
		 */
		final private Long GPS_LONG_WAIT = 5000l;
		final private Long GPS_WAIT = 1500l;
		final private Long SLEEP = 250l;
		
		protected void onPreExecute() {
			View view = View.inflate(ReportInputActivity.this, R.layout.dialog_progress, null);
			TextView textView1 = (TextView)view.findViewById(R.id.text_view_1);
			TextView textView2 = (TextView)view.findViewById(R.id.text_view_2);
			textView1.setText(R.string.dialog_wait_message);
			textView2.setText(R.string.report_getting_location);
			AlertDialog.Builder builder = new AlertDialog.Builder(ReportInputActivity.this);
			builder.setTitle(R.string.dialog_wait);
			builder.setView(view);
			dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Always sleeps at least 1500 ms, in 250 ms steps. If no update has come by then, it keeps
		 * polling until one arrives or 5000 ms have passed since the start, so the wait is about
		 * 1.5 to 5 s plus at most one step. An interrupt ends the wait, and onPostExecute still
		 * runs.
		 */
		protected Void doInBackground(Context... params) {
			try {
				Long t = Calendar.getInstance().getTimeInMillis();
				// run for initial wait...
				while (Calendar.getInstance().getTimeInMillis() - t < GPS_WAIT) { Thread.sleep(SLEEP); }
				// no location yet - continue until long wait is exceeded...
				if (mHasLocation) { L.d(LOG_TAG, "getLocation, found in initial sleep..."); }
				else {
					while (!mHasLocation && Calendar.getInstance().getTimeInMillis() - t < GPS_LONG_WAIT) {
						Thread.sleep(SLEEP);
					}
				}
			} catch (InterruptedException e) { L.e(LOG_TAG, "getLocation, thread interrupted..."); }
			return null;
		}
		
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Listening stops before the values are read, so the stored reading cannot change
			// while it is copied.
			if (mLocationHelper.isListening()) {
				mLocationHelper.stopListening();
			}
			// The fix is copied only if an update arrived; the report is saved and submitted either way.
			if (mHasLocation) {
				mReport.setLatitude(mCurrentLocation.getLatitude());
				mReport.setLongitude(mCurrentLocation.getLongitude());
				mReport.setAltitude(mCurrentLocation.getAltitude());
				mReport.setAccuracy(mCurrentLocation.getAccuracy());
			}
			try {
				getHelper().getReportDao().update(mReport);
			} catch (SQLException e) { L.e(LOG_TAG, "error updating report: "+e.getMessage(), e); }
			doSubmitReportTask(mReport);
		}
		
		/**
		 * On cancellation only listening is stopped; the report is neither updated nor sent.
		 */
		protected void onCancelled(Void result) {
			if (mLocationHelper.isListening()) {
				mLocationHelper.stopListening();
			}
		}
	}
}
