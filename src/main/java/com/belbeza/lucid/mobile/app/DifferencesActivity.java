/*
 * For one feature at a time, shows how each entity in a given list scores on it, rendered as HTML
 * in a WebView. Entity and feature IDs arrive as integer lists in the intent. Feature names fill a
 * spinner, and each selection starts a DisplayDifferencesTask. That task queries the DAOs off the
 * UI thread, builds the HTML and hands it to the WebView on the UI thread. A progress dialog
 * appears only if the task is still running after a short delay, and it is dismissed when the task
 * finishes or is cancelled. When a database lookup throws, the name lookups fall back to "kind:id"
 * text.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DifferencesActivity extends LucidActivity {

    private final String LOG_TAG = DifferencesActivity.class.getSimpleName();

    // Arguments.
    public static final String TITLE_KEY    = "_title";
    public static final String ENTITIES_KEY = "_entities";
    public static final String FEATURES_KEY = "_features";

    private String      mTitle;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler     mHandler         = new Handler();
    /**
     * The order of mFeatureIds matches the spinner entries, so a spinner position indexes straight
     * into this list.
     */
    private List<Integer> mEntityIds;
    private List<Integer> mFeatureIds;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.differences);

    // The lists start empty, so a missing or empty extra gives an empty spinner instead of a null
    // list.
    mEntityIds = new ArrayList<Integer>();
    mFeatureIds = new ArrayList<Integer>();

    // Extract parameters from the activity.
    mTitle = getIntent().getStringExtra(TITLE_KEY);
    if (StringUtils.isEmpty(mTitle)) {
        mTitle = getResources().getString(R.string.differences);
    }

    // Extract entities from the activity.
    ArrayList<Integer>entityIds = (ArrayList<Integer>)getIntent().getSerializableExtra(ENTITIES_KEY);
    if (entityIds != null && entityIds.size() > 0) {
        mEntityIds.addAll(entityIds);
    }

    // Extract features from the activity.
    ArrayList<Integer> featureIds = (ArrayList<Integer>)getIntent().getSerializableExtra(FEATURES_KEY);
    if (featureIds != null && featureIds.size() > 0) {
        mFeatureIds.addAll(featureIds);
    }

    initFeaturesSpinner();
    initWebView();

    // Set our title and current selection
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setTitle(mTitle);
    // Position 0 is the first entry in mFeatureIds, and the selection listener loads its
    // differences.
    getSpinner(R.id.input_features).setSelection(0);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue;
    // Placing default before the home case does not change matching, because Java switch tests
    // every case label first.
    switch (item.getItemId()) {
        default:
            retValue = super.onOptionsItemSelected(item);
            break;
        case android.R.id.home: // The up button for the action bar.
            finish();
            retValue = true;
            break;
    }
    return retValue;
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
}

////////////////////////////////
// PRIVATE / PROTECTED
////////////////////////////////

private void doFinish() {
    L.d(LOG_TAG, "doFinish...");
    finish();
}

private void initFeaturesSpinner() {
    ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(this,
                      R.layout.differences_spinner_item,
                      android.R.id.text1);

    adapter.setDropDownViewResource(R.layout.differences_spinner_dropdown);
    // Names are added in mFeatureIds order, which keeps spinner position i aligned with
    // mFeatureIds.get(i).
    for (Integer featureId : mFeatureIds) {
        String       name   = getFeatureName(featureId);

        adapter.add(name);
    }
    Spinner sp = getSpinner(R.id.input_features);
    sp.setAdapter(adapter);
    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSpinnerSelection(position, id);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    });
    sp.setEnabled(true);
}
private void initWebView() {
    WebView webView = (WebView)findViewById(R.id.web_view);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVisibility(View.VISIBLE);

    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    // setLayerType exists from API 11 on. KitKat and later use a hardware layer, API 11 to 18 use
    // a software layer, and earlier releases leave the layer unset.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
/**
 * Called from the task's background thread. The WebView may only be touched on the UI thread, so
 * loading is posted through runOnUiThread with the finished HTML captured as a final value.
 */
private void updateWebView(final String data) {
    L.d(LOG_TAG, "updateWebView...");
    Runnable runnable = new Runnable() {
        public void run() {
            WebView webView = (WebView)findViewById(R.id.web_view);

            String baseUrl = "file:///android_asset/resources/";
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
        }
    };
    runOnUiThread(runnable);
}
private void onResult(Boolean result) {
    L.d(LOG_TAG, "onResult, result: " + result);
}
private void onSpinnerSelection(int position, long id) {
    L.d(LOG_TAG, "onSpinnerSelection, position: " + position);

    // Each selection builds and runs a new task for the feature at that position.
    DisplayDifferencesTask task = new DisplayDifferencesTask(this);
    task.mFeatureId = mFeatureIds.get(position);
    task.execute();
}

/**
 * Takes no parameters, reports no progress and returns whether the page was built. As an inner
 * class it uses the activity's helper, handler and entity list.
 */
private class DisplayDifferencesTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Delay in milliseconds before the progress dialog may appear.
     */
    private static final int DELAY = 500;

    /**
     * Guards mFinished and the dialog's show and dismiss, so a delayed show cannot run after the
     * task has finished.
     */
    private final Object lock     = new Object();
    private Timer        mTimer;
    private AlertDialog  mDialog;
    private Context      mContext;
    /**
     * Must be set by the caller before execute(), because onPreExecute and the background work
     * both read it.
     */
    private Integer      mFeatureId;
    private boolean      mFinished;

    public DisplayDifferencesTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... data) {
        return prepareDifferences();
    }

    @Override
    protected void onPreExecute() {
        View     view  = View.inflate(mContext, R.layout.dialog_progress, null);
        TextView view1 = (TextView)view.findViewById(R.id.text_view_1);
        TextView view2 = (TextView)view.findViewById(R.id.text_view_2);
        view1.setText(R.string.dialog_wait_message);
        // onPreExecute runs on the UI thread before doInBackground, so this feature-name lookup
        // runs there too.
        view2.setText(getString(R.string.differences_status_preparing, getFeatureName(mFeatureId)));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.differences);
        builder.setView(view);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        // Show the progress dialog only if the task is still running after the delay.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                synchronized (lock) {
                    // Skipped if the task finished within DELAY, so fast queries never flash a
                    // dialog.
                    if (!mFinished && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        }, DELAY);
    }

    @Override
    protected void onPostExecute(Boolean result) {
         L.d(LOG_TAG, "onPostExecute...");
         onFinished(result);
    }

    @Override
    protected void onCancelled(Boolean result) {
         L.d(LOG_TAG, "onCancelled...");
         onFinished(false);
    }

    private void onFinished(Boolean result) {
        L.d(LOG_TAG, "onResult, result: " + result);

        synchronized (lock) {
            // Setting this under the lock makes any pending delayed show do nothing.
            mFinished = true;
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
        DifferencesActivity.this.onResult(result);
    }

    private Boolean prepareDifferences() {  
        L.d(LOG_TAG, "prepareDifferences, featureId: " + mFeatureId);

        try {
            StringBuffer buf = new StringBuffer();
            // The feature's type selects how scores are formatted: type 2 reads numeric scores,
            // and every other type reads normal state scores.
            byte         featureType = getHelper().getFeatureDao().getFeatureType(mFeatureId);

            // Create HTML text.
            for (Integer entityId : mEntityIds) {
                buf.append("<p>");
                // Each entity gets a paragraph with its name in bold, a colon written as the
                // entity &#58;, a line break, and then an indented description if one exists.
                buf.append("<span><strong>" + getEntityName(entityId) + "</strong>&#58;</span><br/>");
                String desc;
                // Type 2 is a numeric feature.
                if (featureType == 2) {
                    desc = formatNumericDesc(mFeatureId, entityId);
                } else {
                    desc = formatNormalDesc(mFeatureId, entityId);
                }
                if (StringUtils.isNotEmpty(desc)) {
                    buf.append("<span style='padding-left:1em;'>" + desc + "</span>");
                }
                buf.append("</p>");
            }
            // The html and body wrapper is added only after the loop has built all the paragraphs.
            buf.insert(0, "<html><body>");
            buf.append("</body></html>");

            updateWebView(buf.toString());
            // Success means the HTML was handed to the WebView. Any exception is logged, returns
            // false and leaves the page unchanged.
            return true;

        } catch (Exception exp) {
            L.e(LOG_TAG, "Exception: " + exp.getMessage(), exp);
            return false;
        }
    }

    private String formatNormalDesc(Integer featureId, Integer entityId) {
        try {
            // SparseArray keeps keys sorted, so states are listed in ascending state-id order. A
            // second score for the same state replaces the first.
            SparseArray<String> strings = new SparseArray<String>();

            List<NormalScore> scores = getHelper().getNormalScoreDao().getByFeatureIdEntityId(featureId, entityId);
            for (NormalScore score : scores) {
                // Value 1 lists the state plainly, 2 adds "(rarely)", 4 adds "(?)", and 8 or 16
                // add "(by misinterpretation)". Any other value is left out.
                switch (score.getValue()) {
                    default:
                        // Ignore any other values
                        break;
                    case 1:
                        strings.put(score.getStateId(), getStateName(score.getStateId()));
                        break;
                    case 2:
                        strings.put(score.getStateId(), getStateName(score.getStateId()) + " (rarely)");
                        break;
                    case 4:
                        strings.put(score.getStateId(), getStateName(score.getStateId()) + " (?)");
                        break;
                    case 8:
                    case 16:
                        strings.put(score.getStateId(), getStateName(score.getStateId()) + " (by misinterpretation)");
                        break;
                }
            }
            if (strings.size() > 0) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < strings.size(); i++) {
                    int key = strings.keyAt(i);
                    if (i > 0) {
                        buf.append(", ");
                        // Only the last item gets "or ": states A, B and C yield "A, B, or C", and
                        // A and B yield "A, or B".
                        if ((i + 1) >= strings.size()) {
                            buf.append("or ");
                        }
                    }
                    buf.append(strings.get(key));
                }
                return buf.toString();
            }

        } catch (Exception exp) {
            L.e(LOG_TAG, "Exception: " + exp.getMessage(), exp);
        }
        // An empty result comes from no usable scores or from an exception, and prepareDifferences
        // then leaves out the description span.
        return "";
    }

    private String formatNumericDesc(Integer featureId, Integer entityId) {
        try {
            // A list, not keyed by state, so scores keep query order and duplicates remain.
            List<String>   strings = new ArrayList<String>();
            Feature     feature = getHelper().getFeatureDao().getFeature(featureId);
            List<NumericScore> scores  = getHelper().getNumericScoreDao().getScores(featureId, entityId);
            for (NumericScore score : scores) {
                switch (score.getValue()) {
                    default:
                        // Ignore any other values
                        break;
                    case 1:
                        strings.add(getNumericScoreString(score));
                        break;
                    case 8:
                        strings.add(getNumericScoreString(score).concat(" (by misinterpretation)"));
                        break;
                    case 4:
                        // Value 4 contributes only "(?)" with no range.
                        strings.add("(?)");
                        break;
                }
            }
            if (strings.size() > 0) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < strings.size(); i++) {
                    if (i > 0) {
                        buf.append(", ");
                        if ((i + 1) >= strings.size()) {
                            buf.append("or ");
                        }
                    }
                    buf.append(strings.get(i));
                }
                // Units are appended once after the whole joined list: ranges 2.0-5.0 and 7.0-9.0
                // with units cm give "2.0-5.0, or 7.0-9.0 cm".
                if (StringUtils.isNotBlank(feature.getUnits())) {
                    buf.append(" " + feature.getUnits());
                }
                return buf.toString();
            }

        } catch (Exception exp) {
            L.e(LOG_TAG, "Exception: " + exp.getMessage(), exp);
        }
        return "";
    }

    /**
     * Builds the normal range with outer bounds in brackets where they differ: outside 1.0, normal
     * 2.0 to 5.0 and outside 6.0 give "(1.0-)2.0-5.0(-6.0)". Equal bounds leave off that bracket.
     * Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0.
     */
    private String getNumericScoreString(NumericScore score) {
        StringBuffer buf = new StringBuffer();

        if (Double.compare(score.getOutsideMin(), score.getNormalMin()) != 0) {
            buf.append("(" + (score.getOutsideMin()) + "-)");
        }
        buf.append(score.getNormalMin()).append("-").append(score.getNormalMax());
        if (Double.compare(score.getNormalMax(), score.getOutsideMax()) != 0) {
            buf.append("(-" + (score.getOutsideMax()) + ")");
        }
        return buf.toString();
    }
}

/**
 * Like getFeatureName and getStateName, an SQLException becomes a placeholder such as "entity:12",
 * so one failed lookup still lets the page build.
 */
private String getEntityName(Integer itemId) {
    String name;
    try {
        name = getHelper().getEntityDao().getEntityName(itemId);

    } catch (SQLException exp) {
        L.e(LOG_TAG, "exception: " + exp.getMessage(), exp);
        name = "entity:" + itemId;
    }
    return name;
}
private String getFeatureName(Integer itemId) {
    String name;
    try {
        name = getHelper().getFeatureDao().getFeatureName(itemId);

    } catch (SQLException exp) {
        L.e(LOG_TAG, "exception: " + exp.getMessage(), exp);
        name = "feature:" + itemId;
    }
    return name;
}
private String getStateName(Integer itemId) {
    String name;
    try {
        name = getHelper().getStateDao().getStateName(itemId);

    } catch (SQLException exp) {
        L.e(LOG_TAG, "exception: " + exp.getMessage(), exp);
        name = "state:" + itemId;
    }
    return name;
}
private Spinner getSpinner(int resId) {
    return (Spinner)findViewById(resId);
}

}
