/*
 * Lists the stored reports whose submitted column is null and lets the user resubmit one of them
 * from a detail dialog or all of them from a menu item. Each submission runs a SubmitReportTask
 * whose listener, on success, stamps the report's submitted date, writes it back through the DAO,
 * shows a success dialog and reloads the list. On failure it shows an error dialog. The adapter,
 * the click handler and refreshData all share mReports, which is replaced with a fresh query in
 * onCreate and on every onResume.
 */
package com.belbeza.lucid.mobile.app.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.app.reports.rpc.SubmitListener;
import com.belbeza.lucid.mobile.app.reports.rpc.SubmitReportTask;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportListActivity extends LucidActivity {
	
	private final String LOG_TAG = ReportListActivity.class.getSimpleName();
	private final String NEWLINE = "\n";
	
	private ListView mListView;
	private TextView mEmptyView;
	/**
	 * Backing list for both the adapter and the click handler; refreshData reassigns it rather
	 * than mutating it, so a list position is only meaningful against the latest query.
	 */
	private List<Report> mReports;
	private ListAdapter mListAdapter;
	/**
	 * Built once in onCreate from a resource pattern and the default locale; used for the created
	 * date in the detail dialog and the submitted date in each row.
	 */
	private SimpleDateFormat mDateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_list);
		
		// Date formatter using the pattern from resources
        String format = this.getResources().getString(R.string.report_date_pattern);
		mDateFormat = new SimpleDateFormat(format, Locale.getDefault());

		// Must be loaded before the adapter is attached, because the adapter's getCount reads
		// mReports directly.
		mReports = getReports();

		mListAdapter = new ListAdapter(this);

		// Display empty text if there are no reports.
		mEmptyView = (TextView) findViewById(R.id.list_empty);

		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setAdapter(mListAdapter);
		// The ListView swaps in this view whenever the adapter's count is zero.
		mListView.setEmptyView(mEmptyView);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setScrollingCacheEnabled(true);
		// Forwards taps to onListItemClick, casting the parent to ListView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.reports);
	}
	
	@Override
	public void onResume() {
		L.d(LOG_TAG, "onResume...");
		
		super.onResume();
		
		// Re-queries on every resume, so on first start the database is read twice: once in
		// onCreate and once here.
		refreshData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reports_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
        int itemId = item.getItemId();
        
        L.d(LOG_TAG, "onOptionsItemSelected, itemId: " + itemId);
        
        if (itemId == R.id.retry_all) {
        	// Pass a copy of the reports list to the retry method.
        	doRetryAll(new ArrayList<Report>(mReports));
        } else if (itemId == android.R.id.home) {
        	// The Up button simply closes this activity.
        	finish();
        } else {
        	result = super.onOptionsItemSelected(item);
        }
        
		return result;
	}

	//----------------------------------------------------------------------------------------------
	
	private void refreshData() {
		// The adapter reads the field on each call, so reassigning it and then notifying is enough
		// to redraw with the new rows.
		mReports = getReports();
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Selects only rows with a null submitted column, which is why a report drops out of the list
	 * once it is marked submitted. On SQLException it logs and returns null.
	 */
	private List<Report> getReports() {
		List<Report> reports = null;

		try {
			QueryBuilder<Report, Integer> qb = getHelper().getReportDao().queryBuilder();
			qb.where().isNull("submitted");
			PreparedQuery<Report> query = qb.prepare();
			reports = getHelper().getReportDao().query(query);
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception reading reports: " + e.getMessage(), e);
		}

		return reports;
	}
	
	//----------------------------------------------------------------------------------------------
	
	private void onSubmitReport(Report report) {
		// Success means the current time was stamped and exactly one row was updated. If the
		// update fails or throws, nothing is shown and the list is not reloaded, but the in-memory
		// report still carries the new date.
		boolean result = false;
		
		try {
			report.setSubmitted(new Date());
			result = (getHelper().getReportDao().update(report) == 1);
		} catch (Exception e) {
			L.e(LOG_TAG, "exception during submission: " + e.getMessage(), e);
		}

		if (result) {
			showSuccess(1);
			refreshData();
		}
	}
	
	//----------------------------------------------------------------------------------------------

	private void doRetryAll(final List<Report> reports) {
		L.d(LOG_TAG, "doRetryAll...");
		
		// No task is started for a null or empty list.
		if (reports == null || reports.size() == 0) {
			L.w(LOG_TAG, "retryAll on null or empty reports list??");
			return;
		}
		
		SubmitReportTask task = new SubmitReportTask(this);
		task.setListener(new SubmitListener() {
			@Override
			public void onSuccess(String uid) {
				L.d(LOG_TAG, "doRetryAll - success...");

				int successCount = 0;
				
				// Each report's own uid is checked instead of the callback's uid argument. Reports
				// that come back without a uid stay unsubmitted in the database.
				for (Report report : reports) {
					// Did we get a UID from the server for this report?
					if (report.getUid() != null) {
						try {
							report.setSubmitted(new Date());
							
							if (getHelper().getReportDao().update(report) == 1) {
								successCount++;
							}
						} catch (Exception e) {
							L.e(LOG_TAG, "exception during submission: " + e.getMessage(), e);
						}
					}
				}
				
				// Example: three reports are sent, two get a uid and both updates return 1, so
				// showSuccess(2) shows the retry-all message. If there are zero successes, no
				// dialog is shown.
				if (successCount > 0) {
					showSuccess(successCount);
					refreshData();
				}
			}

			@Override
			public void onFailure(int errorCode) {
				L.d(LOG_TAG, "onSubmit - failure...");

				showSubmitError(errorCode);
			}
		});
		
		// All reports go to a single task execution as one varargs array.
		task.execute(reports.toArray(new Report[reports.size()]));
	}
	
	//----------------------------------------------------------------------------------------------
	
	private void doSubmitReport(final Report report) {
		L.d(LOG_TAG, "doSubmitReport...");
		
		SubmitReportTask task = new SubmitReportTask(this);
		task.setListener(new SubmitListener() {
			@Override
			public void onSuccess(String uid) {
				L.d(LOG_TAG, "onSubmit - success: " + uid);

				// Update the report with the UID from the server and update the database...
				report.setUid(uid);
				
				// Mark the report as successfully submitted...
				onSubmitReport(report);
			}

			@Override
			public void onFailure(int errorCode) {
				L.d(LOG_TAG, "onSubmit - failure...");

				showSubmitError(errorCode);
			}
		});
		
		// Run the service task to submit the report...
		Report[] reports = {report};
		// Wraps the report in a one-element array to reuse the task's array-based execute.
		task.execute(reports);
	}

	//----------------------------------------------------------------------------------------------

	private void showSuccess(int successCount) {
		L.d(LOG_TAG, "showSucess...");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_success);
		
		// Any count above one selects the retry-all message. A count of one, from a single submit
		// or a retry-all with one success, selects the single-report message.
		if (successCount > 1) {
			builder.setMessage(R.string.report_retry_all_success_message);
		} else {
			builder.setMessage(R.string.report_submit_success_message);
		}
		
		// The button only logs; AlertDialog dismisses itself on a button click.
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               L.d(LOG_TAG, "showSucess, ok clicked..");
           }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showSubmitError(int errorCode) {
		L.d(LOG_TAG, "showSubmitError: " + errorCode);

		// The error code is only logged. The dialog shows the same two fixed strings for every
		// code.
		View view = View.inflate(this, R.layout.dialog_error, null);

		TextView textView1 = (TextView) view.findViewById(R.id.text_view_1);
		TextView textView2 = (TextView) view.findViewById(R.id.text_view_2);

		textView1.setText(R.string.report_submit_error_1);
		textView2.setText(R.string.report_submit_error_2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_error);
		builder.setView(view);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               L.d(LOG_TAG, "showSubmitError, ok clicked..");
           }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//----------------------------------------------------------------------------------------------

    /*
     * The list view is configured so that all items are clickable, so this method will be
     * called regardless of which part of the list item is clicked.  Clicking a list item
     * shows the report details.
     */
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // Indexes mReports directly, so it relies on the list being the same one the adapter last
        // rendered.
        final Report report = mReports.get(position);
        
		L.d(LOG_TAG, "onListItemClick, report: " + report);

		// Show the report details in a dialog with a 'retry' button that will re-submit the
		// report manually...
		View view = View.inflate(this, R.layout.report_dialog, null);
		
		final TextView created = (TextView) view.findViewById(R.id.value_created);
		final TextView problem = (TextView) view.findViewById(R.id.value_problem);
		final TextView variety = (TextView) view.findViewById(R.id.value_variety);
		final TextView location = (TextView) view.findViewById(R.id.value_location);
		
		created.setText(formatDateText(report.getCreated()));
		problem.setText(report.getProblem());
		variety.setText(report.getVariety());
		location.setText(formatLocationText(report));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.report);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Submits the report shown, even if the list was refreshed while the dialog was open.
	        	   doSubmitReport(report);
	           }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    //----------------------------------------------------------------------------------------------
    
    private String formatDateText(Date dateTime) {
    	// A null date yields an empty string instead of throwing.
    	return dateTime != null ? mDateFormat.format(dateTime) : "";
    }
    
    /**
     * Joins the place name and the coordinates with a newline only when both are present. Example:
     * name "Field 4" with lat 51.5074, long -0.1278 and alt 12.6 gives "Field
     * 4\n(lat=51.507,long=-0.128,alt=13)". With no name only the bracketed part appears, and with
     * no location data only the name or an empty string.
     */
    private String formatLocationText(Report report) {
    	StringBuffer sb = new StringBuffer();
    	
    	if (StringUtils.isNotBlank(report.getLocation())) {
    		sb.append(report.getLocation());
    	}
    	
    	if (report.hasLocationData()) {
    		if (sb.length() > 0) {
    			sb.append(NEWLINE);
    		}
    		
    		sb.append("(lat=" + formatLatLong(report.getLatitude()));
    		sb.append(",long=" + formatLatLong(report.getLongitude()));
    		sb.append(",alt=" + formatAltitude(report.getAltitude()));
    		sb.append(")");
    	}
    	
    	return sb.toString();
    }
    
    private String formatLatLong(Double value) {
    	// "%3.3f" keeps three decimals, e.g. 51.5074 becomes 51.507, with the decimal separator of
    	// the default locale. Null or NaN gives an empty string, leaving "lat=" with no value.
    	return value != null && !Double.isNaN(value) ?
    			String.format(Locale.getDefault(), "%3.3f", value) : "";
    }
    
    private String formatAltitude(Double value) {
    	// Rounds to a whole number, e.g. 12.6 becomes 13. Null or NaN gives an empty string.
    	return value != null && !Double.isNaN(value) ?
    			String.format(Locale.getDefault(), "%.0f", value) : "";
    }

    //----------------------------------------------------------------------------------------------

    private class ListAdapter extends BaseAdapter {
    	/**
    	 * Inflates row layouts, fetched once from the context's system service.
    	 */
    	private LayoutInflater mInflater;
    	
    	public ListAdapter(Context context) {
    		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		@Override
		public int getCount() {
			// Reads the outer mReports at call time, so a refresh is picked up without replacing
			// the adapter.
			return mReports.size();
		}

		@Override
		public Object getItem(int position) {
			return mReports.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the report's database id as the list item id.
			return mReports.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            // Reuses the recycled row view when the ListView supplies one and inflates a new row
            // only otherwise.
            if (view == null) {
                view = mInflater.inflate(R.layout.report_list_row, parent, false);
            }

            Report report = mReports.get(position);

            TextView textView1 = (TextView) view.findViewById(R.id.text_view_1);
            TextView textView2 = (TextView) view.findViewById(R.id.text_view_2);
            
            // Shows "problem in variety", e.g. "Blight in Roma".
            textView1.setText(report.getProblem().concat(" in ").concat(report.getVariety()));
            
            // Shows the submitted timestamp when the report says it is submitted, and the fixed
            // not-yet-submitted text otherwise.
            if (report.isSubmitted()) {
            	textView2.setText(mDateFormat.format(report.getSubmitted()));
            } else {
            	textView2.setText(R.string.report_not_yet_submitted);
            }
            
            return view;
		}
	}
}
