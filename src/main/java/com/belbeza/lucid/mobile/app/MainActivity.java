/*
 * Hosts the main screen of a key player: a three-page ViewPager of fragments for chosen features,
 * available features and remaining entities, plus a navigation drawer that lists those views,
 * optionally the keys, and a set of named actions. Two index spaces coexist, the LIST_* view
 * indexes stored in drawer items and read from saved state or player settings, and the PAGER_*
 * page positions, and getViewPagerIndex and getListNavigationIndex convert between them. Drawer
 * clicks and menu items route to restart, find-best, key selection and the about, howto,
 * differences, reports and settings screens. Between onResume and onPause the activity receives
 * player events, shows toast summaries with counts, clears any cached find-best result and
 * refreshes the drawer. Find-best runs in an AsyncTask that fills mBestList, and nextBest then
 * walks it cyclically while mInFindBest blocks restart and find-best during the computation.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ItemClickListener;
import com.belbeza.lucid.mobile.app.drawer.ActionDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DividerDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DrawerItem;
import com.belbeza.lucid.mobile.app.drawer.DrawerListAdapter;
import com.belbeza.lucid.mobile.app.drawer.HeaderDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.KeyDrawerItem;
import com.belbeza.lucid.mobile.app.drawer.ViewDrawerItem;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.reports.ReportListActivity;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.util.List;

public class MainActivity extends LucidActivity implements LucidConstants, ItemClickListener, AppEventManager.AppEventListener {
	
	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name rather than this
	 * one.
	 */
	protected final String LOG_TAG = this.getClass().getSimpleName();
	
	public static final String DO_INIT_KEY = "do_init";
	
	/**
	 * Extra name read in two places: from the launching intent in onCreate and from the settings
	 * result in onActivityResult; either sets needsRestart, which onResume then acts on.
	 */
	public static final String NEEDS_RESTART = "needs_restart";
	
	//--------------------------------
	//	ListView indexes
	//--------------------------------
	public static final int LIST_FEATURES_AVAILABLE = 0;
	/**
	 * LIST_* values are view indexes, not page positions: features available is 0 here but page 1
	 * in the pager, so always convert through getViewPagerIndex before calling setCurrentItem.
	 */
	public static final int LIST_FEATURES_CHOSEN    = 1;
	public static final int LIST_ENTITIES_REMAINING = 2;
	public static final int LIST_ABOUT              = 3;
	public static final int LIST_SETTINGS           = Integer.MAX_VALUE - 2;
	
	//--------------------------------
	//	ListView.Group ids
	//--------------------------------
	public static final int KEY_GROUP_ID = 100;
	
	//--------------------------------
	//	ViewPager
	//--------------------------------
	private ViewPager mViewPager;
	/**
	 * Created once in onCreate and handed out by NavigationAdapter; the activity keeps the
	 * references so nextBest and restartKey can call the available-features fragment directly.
	 */
	private FeaturesChosenFragment		featuresChosenFragment;
	private FeaturesAvailableFragment	featuresAvailableFragment;
	private EntitiesRemainingFragment	entitiesRemainingFragment;

	/**
	 * Request code for the settings screen; onActivityResult only reacts to this code.
	 */
	private static final int SETTINGS_PAGE	= 1;

	/**
	 * Page positions in ViewPager order; NavigationAdapter.getItem maps each one to a fragment and
	 * VIEW_COUNT is the page count it reports.
	 */
	public static final int PAGER_FEATURES_CHOSEN    = 0;
	public static final int PAGER_FEATURES_AVAILABLE = 1;
	public static final int PAGER_ENTITIES_REMAINING = 2;
	public static final int VIEW_COUNT               = 3;
	
	/**
	 * Holds a pager position, not a list index; back press and restartKey both return here, and
	 * onCreate may replace it with the player's configured default.
	 */
	private int mDefaultViewIndex = PAGER_FEATURES_AVAILABLE;	//	default page to show
	
	
	//--------------------------------
	//	Drawer
	//--------------------------------
	private DrawerLayout    mDrawerLayout;
	private ListView    	mDrawerList;
	private DrawerListAdapter mDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Last page title set through setTitle; the drawer toggle shows the app name while open and
	 * restores this value when closed.
	 */
	private CharSequence 	mTitle;
	
	//	find best
	private boolean			needsRestart;
	/**
	 * True only while the find-best spinner is visible, since toggleSpinnerView is what sets it;
	 * doFindBest and doRestart do nothing while it is set.
	 */
	private boolean			mInFindBest;
	private FindBestTask	mFindBestTask;
	/**
	 * Cursor into mBestList; the task resets it to -1 so the first nextBest call advances it to 0.
	 */
	private int				mBestPos;
	/**
	 * Cached find-best result; null means none yet, and restart, state or feature selection events
	 * clear it so the next find-best recomputes.
	 */
	private List<Integer>	mBestList;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    //	Drawer
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	    
	    //	ViewPager
	    mViewPager = (ViewPager) findViewById(R.id.view_pager);
	    // With three pages a limit of 2 keeps every page within reach of the current one, so all
	    // three fragments stay alive and the activity's direct fragment calls have live views.
	    mViewPager.setOffscreenPageLimit(2);
	       
	    featuresChosenFragment = new FeaturesChosenFragment();
	    featuresAvailableFragment = new FeaturesAvailableFragment();
	    entitiesRemainingFragment = new EntitiesRemainingFragment();
				
	    // The pager adapter and the drawer items both rely on the fragments created just above.
	    mViewPager.setAdapter(new NavigationAdapter(getSupportFragmentManager()));
	    mViewPager.setOnPageChangeListener(new NavigationListener());	
	    
	    //	Adapter
	    mDrawerAdapter = new DrawerListAdapter(this);
	    //	header
	    if (LucidPlayer.getInstance().getKeyCount() > 1) {
	    	// The header must stay at adapter position 0, because SelectKeyTask later casts item 0
	    	// to HeaderDrawerItem to rename it; with more than one key it shows the selected key's
	    	// title.
	    	mDrawerAdapter.add(new HeaderDrawerItem(getSelectedKey().getTitle()));
	    } else {
	    	mDrawerAdapter.add(new HeaderDrawerItem(getString(R.string.menu_status)));
	    }
	    //	views
        mDrawerAdapter.add(new MainViewDrawerItem(LIST_FEATURES_AVAILABLE, null, null));
	    mDrawerAdapter.add(new MainViewDrawerItem(LIST_FEATURES_CHOSEN, null, null));
	    mDrawerAdapter.add(new MainViewDrawerItem(LIST_ENTITIES_REMAINING, null, null));
    

	    //	keys
	    if (LucidPlayer.getInstance().showKeysInNavDrawer() && LucidPlayer.getInstance().getKeyCount() > 1) {
	    	mDrawerAdapter.add(new HeaderDrawerItem(getString(R.string.menu_keys)));
		    List<Key> keys = LucidPlayer.getInstance().getKeys();
		    for (Key key : keys) {
		    	// The false passed here does not decide the check mark;
		    	// MainKeyDrawerItem.isChecked compares against the selected key every time it is
		    	// asked.
		    	mDrawerAdapter.add(new MainKeyDrawerItem(key.getId(), key.getTitle(), false));
		    }
	    }
	    
	    //	actions
	    mDrawerAdapter.add(new DividerDrawerItem());
	    if (LucidPlayer.getInstance().hasIntroPage()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("home", R.drawable.ic_home, R.string.home));
	    }
	    mDrawerAdapter.add(new ActionDrawerItem("restart", R.drawable.ic_restart, R.string.restart));
	    if (LucidPlayer.getInstance().enableBest()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("find_best", R.drawable.ic_find_best, R.string.find_best));
	    }
	    if (LucidPlayer.getInstance().enableDifferences()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("differences", R.drawable.ic_differences, R.string.differences));
	    }
	    if (LucidPlayer.getInstance().enableHowto()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("howto", R.drawable.ic_howto, R.string.howto));
	    }
	    if (LucidPlayer.getInstance().enableReporting() && LucidPlayer.getInstance().showReportsInNavDrawer()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("reports", R.drawable.ic_reports, R.string.reports));
	    }
	    if (LucidPlayer.getInstance().enableAbout()) {
	    	mDrawerAdapter.add(new ActionDrawerItem("about", R.drawable.ic_about2, R.string.about));
	    }
	    mDrawerAdapter.add(new ActionDrawerItem("settings", R.drawable.ic_settings, R.string.settings));
	    //	Drawer list
	    mDrawerList = (ListView) findViewById(R.id.left_drawer);
	    mDrawerList.setAdapter(mDrawerAdapter);
	    mDrawerList.setOnItemClickListener(new DrawerListListener());
	    mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	    //
	    //	Action bar
	    //
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	   
	    // Both callbacks invalidate the options menu so onPrepareOptionsMenu runs again and hides
	    // the action items while the drawer is open.
	    mDrawerToggle = new ActionBarDrawerToggle(
	            this, mDrawerLayout,   R.string.drawer_open, R.string.drawer_close ) {
	        
	        public void onDrawerClosed(View view) {
	        	MainActivity.this.getSupportActionBar().setTitle(mTitle);
	        	MainActivity.this.supportInvalidateOptionsMenu();
	        }

	        public void onDrawerOpened(View drawerView) {
	        	MainActivity.this.getSupportActionBar().setTitle(R.string.app_name);
	        	MainActivity.this.supportInvalidateOptionsMenu();
	        }
	    };
	    mDrawerToggle.setDrawerIndicatorEnabled(true);	//	todo, allow turning off?
	    // Set the drawer toggle as the DrawerListener
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    
	    if (LucidPlayer.getInstance().useCustomTypeFace()) {
	    	initActionBarTypeFace();
	    }
	    
		// -1 means no saved page. A saved "savedView" is treated as a list index; Bundle.getInt
		// returns 0 when the entry is absent, which maps to the available-features page.
		int startView = -1;
		if (savedInstanceState != null) {
			int savedView = savedInstanceState.getInt("savedView");
			startView = getViewPagerIndex(savedView);
		}

	    // The player's default is also a list index, and -1 leaves the built-in default page in
	    // place.
	    int defaultView = LucidPlayer.getInstance().getDefaultViewIndex();
	    if (defaultView != -1) {
	    	mDefaultViewIndex = getViewPagerIndex(defaultView);
	    }    
	    // A restored page wins over the default; only when none was saved does the default page
	    // show.
	    mViewPager.setCurrentItem(startView == -1 ? mDefaultViewIndex : startView);
     
	    //	welcome message
	    if (getIntent().getBooleanExtra("on_start", false)) {
	    	// Extras are removed once consumed so this intent does not trigger the welcome flow
	    	// again.
	    	getIntent().removeExtra("on_start");
	    	doWelcome();
	    }

	    //	restart message
		if (getIntent().getBooleanExtra(NEEDS_RESTART, false)) {
			getIntent().removeExtra(NEEDS_RESTART);
			// The restart itself is deferred to onResume rather than done during creation.
			needsRestart = true;
		}
	    
	    
		mInFindBest = false;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    //	Configuration error?
	    if (!getPlayerKey().isInit()) {
	    	
	    	//	show warning
	    	View view = View.inflate(this, R.layout.dialog_alert, null);
	    	TextView textView = (TextView)view.findViewById(R.id.text_view);
	    	textView.setText(R.string.dialog_restart_required_message);
	    	
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.dialog_restart_required);
		    builder.setView(view);
		    builder.setPositiveButton(R.string.button_restart, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		doInitKeyWithRestart();
				}
		    });
		    AlertDialog dialog = builder.create();
		    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    public void onShow(DialogInterface dialog) {
			    	AlertDialog alertDialog = (AlertDialog) dialog;
			        // The platform dialog title view is looked up by name in the android package
			        // so the custom typeface can be applied to it too.
			        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
			        applyTypeFace((TextView)alertDialog.findViewById(titleId));
			        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
			    }
			});
		    dialog.show();
	    }
	    
	    // Listeners are registered here and removed in onPause, so events only reach this activity
	    // while it is in the foreground.
	    getPlayerKey().registerEventListener(this, "restart");				//	app wide
	    getPlayerKey().registerEventListener(this, "state_selected");		//	key wide	
	    getPlayerKey().registerEventListener(this, "feature_selected");		//	key wide
	    getPlayerKey().registerEventListener(this, "entities_discarded");	//	key wide
	    getPlayerKey().registerEventListener(this, "entities_restored");	//	key wide
	    
	    // A restart requested by settings or the launch intent runs here; restartKey clears the
	    // flag whatever the outcome.
	    if (needsRestart) {
	    	restartKey();
	    }
		// Counts and the checked key may have changed while the activity was paused, so the drawer
		// is redrawn.
		mDrawerAdapter.notifyDataSetChanged();
	};
	
	@Override
	public void onPause() {
	    super.onPause();
		getPlayerKey().unregisterEventListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    
	    //	hide find best?
	    boolean bestEnabled = LucidPlayer.getInstance().enableBest();
    	// The item can be absent from the inflated menu, hence the null check before hiding it
    	// when find-best is disabled.
    	MenuItem menuItem = menu.findItem(R.id.action_find_best);
		if (menuItem != null) {
			menuItem.setVisible(bestEnabled);
		}
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each drawer open or close because the toggle invalidates the menu;
        // while the drawer is open the find-best, restart and search items are hidden.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    boolean bestEnabled = LucidPlayer.getInstance().enableBest();
        MenuItem menuItem = menu.findItem(R.id.action_find_best);
		if (menuItem != null) {
			menuItem.setVisible(bestEnabled && !drawerOpen);
		}
		menuItem = menu.findItem(R.id.action_restart);
		if (menuItem != null) {
			menuItem.setVisible(!drawerOpen);
		}
		menuItem = menu.findItem(R.id.action_search);
		if (menuItem != null) {
			menuItem.setVisible(!drawerOpen);
		}
        return super.onPrepareOptionsMenu(menu);
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar home/up action should open or close the drawer.
	    // mDrawerToggle will take care of this.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	        return true;
	    }
	    // Handle action buttons
		int itemId = item.getItemId();
		L.d(LOG_TAG, "onOptionsItemSelected, itemId: " + itemId);	    
		if (itemId == R.id.action_restart) {
			doRestart();
		} else if (itemId == R.id.action_find_best) {
			doFindBest();
		} else {
	        // Handle your other action bar items...
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

	@Override
	public void onBackPressed() {
		// Back is handled in three stages: close an open drawer, else return to the default page,
		// else go on to the exit handling.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
	        mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}
	    //	return to default page?
	    int curPos = mViewPager.getCurrentItem();
	    if (curPos != mDefaultViewIndex) {
	    	mViewPager.setCurrentItem(mDefaultViewIndex, true);
	    	return;
	    }
	    doBackPressed();
	}
	
	private void doBackPressed() {
		// On confirmation the dialog calls the superclass back handler directly, skipping this
		// class's override so the drawer and page checks are not run again; the drawer's "home"
		// action also enters here and skips those checks.
		if (LucidPlayer.getInstance().confirmKeyExit()) {
       		View view = View.inflate(this, R.layout.dialog_alert, null);
	    	String title = getResourceString("confirm_exit_key_title");
	    	String message = getResourceString("confirm_exit_key_message");
	    	TextView textView = (TextView)view.findViewById(R.id.text_view);
	    	textView.setText(message);
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(title);
		    builder.setView(view);
		    builder.setNegativeButton(R.string.button_no, null);
		    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					MainActivity.super.onBackPressed();
				}
		    });
		    AlertDialog dialog = builder.create();
		    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    public void onShow(DialogInterface dialog) {
			        AlertDialog alertDialog = (AlertDialog) dialog;
			        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
			        applyTypeFace((TextView)alertDialog.findViewById(titleId));
			        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
			        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
			    }
			});
		    dialog.show();
	    } else {
	    	super.onBackPressed(); 
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Android delivers this before onResume, so a needsRestart set here is carried out by the
	    // onResume that follows the settings screen.
	    switch(requestCode) {
		    case SETTINGS_PAGE: {
		    	if (resultCode == RESULT_OK) {
		    		needsRestart = data.getBooleanExtra(NEEDS_RESTART, false); 
		    		L.d(LOG_TAG, "onActivityResult(): needsRestart: " + needsRestart);
		    	}
		    	break;
		    }
	    }
	}
	
	//-------------------------
	//	ItemClickListener
	//-------------------------
	
    public void itemClicked(byte itemType, int itemId) {
    	Intent intent;
    	// Type 1 opens a feature and type 2 opens a state, each passing the clicked id as an
    	// extra; other types are only logged.
    	switch (itemType) {
	    	case 1: {
	    		intent = new Intent(this, FeatureActivity.class);
	    		intent.putExtra("feature_id", itemId);
	    		startActivity(intent);	
	    		break;
	    	}
	    	case 2: {
	    		intent = new Intent(this, StatePagerActivity.class);
	    		intent.putExtra("state_id", itemId);
	    		startActivity(intent);	
	    		break;
	    	}
	    	default: {
	    		L.w(LOG_TAG, "itemClicked, unexpected itemType: " + itemType);
	    		break;
	    	}
    	}
    }
	
    //-------------------------
    //	AppEventListener
    //-------------------------
    
    @SuppressLint("DefaultLocale")
	public void onEvent(String key, AppEvent appEvent) {
    	// Counts greater than 1 use the plural word, so 0 and 1 both use the singular; for example
    	// a restart leaving 12 entities builds the restarted text, ", 12 ", the lowercased plural
    	// and the lowercased remaining word.
    	String message;
    	if ("restart".equals(key)) {
    		String event  = getResourceString("status_restarted");
    		int count     = getPlayerKey().getEntitiesRemainingCount();
    		String type   = (count > 1) ? getResourceString("entities") : getResourceString("entity");
    		String status = getResourceString("remaining");
    		//	fix capitalization
    		message = new StringBuilder()
    		.append(event).append(", ")
    		.append(count).append(" ")
    		.append(type.toLowerCase()).append(" ")
    		.append(status.toLowerCase())
    		.toString();
    		showToastMessage(message);
    		//	Find best restart?
    		if (mBestList != null) {
    			mBestList.clear();
    			mBestList = null;
    		}
    	} else if ("state_selected".equals(key) || "feature_selected".equals(key)) {
    		//	Find best restart?
    		if (mBestList != null) {
    			mBestList.clear();
    			mBestList = null;
    		}
    	} else if ("entities_discarded".equals(key) || "entities_restored".equals(key)) {
    		String status;
    		if ("entities_discarded".equals(key)) {
    			status = getResourceString("discarded");
    		} else {
    			status = getResourceString("restored");
    		}
    		// The event value is expected to be an Integer holding how many entities were
    		// discarded or restored; other value types fail the cast.
    		int count = (Integer)appEvent.getValue();	//	todo: better event pattern?
    		int remaining = getPlayerKey().getEntitiesRemainingCount();
    		String type = (count > 1) ? getResourceString("entities") : getResourceString("entity");
    		String rem  = getResourceString("remaining");
    		//	fix capitalization
    		message = new StringBuilder()
    		.append(count).append(" ")
    		.append(type.toLowerCase()).append(" ")
    		.append(status.toLowerCase()).append(", ")
    		.append(remaining).append(" ")
    		.append(rem.toLowerCase())
    		.toString();
    		showToastMessage(message);
    	}
		// Runs after every event so drawer counts and labels follow the new state.
		mDrawerAdapter.notifyDataSetChanged();
    }
    
    //-------------------------
    //	Other functions
    //-------------------------
    
    private void doInitKeyWithRestart() {
    	L.d(LOG_TAG, "doInitKeyWithRestart, entered");
    	// The finally block restarts the key even when initialisation throws, and the exception
    	// still propagates afterwards.
    	try {
    		releaseHelper();
    		LucidPlayer.getInstance().initKey();
    	} finally {
    		restartKey();
    	}
    }
    
    private void doInitKey(Key key, boolean restart) {
    	L.d(LOG_TAG, "doInitKeyWithRestart, key: " + key);
    	// Restart is optional here because SelectKeyTask calls this on a background thread and
    	// restarts later on the UI thread.
    	try {
    		releaseHelper();
    		LucidPlayer.getInstance().initKey(key);
    	} finally {
    		if (restart) {
    			restartKey();
    		}
    	}
    }
	
    private void showToastMessage(String message) {
    	showToastMessage(message, false);
    }
    
    private void showToastMessage(String message, boolean longDuration) {
        // The custom toast view sits at the bottom, 50 pixels up, and the flag chooses between the
        // short and long durations.
        View layout = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 50);
    	if (longDuration) {
            toast.setDuration(Toast.LENGTH_LONG);
    	} else {
            toast.setDuration(Toast.LENGTH_SHORT);
    	}
		toast.setView(layout);
        toast.show();						  	
    }

    private boolean hideWelcomeMessage() {
    	// Each hide flag is a per-key preference defaulting to false, so prompts show until the
    	// user ticks the checkbox.
    	return getBooleanKeyPreference("hide_welcome_message", false);
    }
    
    private boolean hideFindBestMessage() {
    	return getBooleanKeyPreference("hide_find_best_message", false);
    }

    private boolean hideRestartMessage() {
    	return getBooleanKeyPreference("hide_restart_key_message", false);
    }
    
	public void doWelcome() {
	    // The warning dialog always comes after the welcome: either from the welcome's OK button
	    // once the checkbox state is saved, or directly when the welcome is skipped.
	    if (LucidPlayer.getInstance().showWelcomeMessage() && !hideWelcomeMessage()) {
	    	String title = getResourceString("confirm_welcome_title");
	    	String message = getResourceString("confirm_welcome_message");
	    	
       		final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
	    	TextView textView = (TextView)view.findViewById(R.id.text_view);
	    	textView.setText(message);
	    	
	    	//	build alert dialog
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(title);
		    builder.setView(view);
		    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		    		//	hide welcome?
		    		CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
		    		if (checkBox != null) {
		    			setBooleanKeyPreference("hide_welcome_message", checkBox.isChecked());
		    		}
			        //	show warning?
					if (LucidPlayer.getInstance().showWarningDialog()) {
						doShowWarningDialog();
					}
				}
		    });
		    AlertDialog dialog = builder.create();
		    
		    //	apply typeface to alert view
		    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    public void onShow(DialogInterface dialog) {
			        AlertDialog alertDialog = (AlertDialog) dialog;
			        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
			        applyTypeFace((TextView)alertDialog.findViewById(titleId));
			        applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
			        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
			    }
			});
	    	
	    	//	show alert
		    dialog.show();
	    	
	    } else {
	    	//	show warning?
	    	if (LucidPlayer.getInstance().showWarningDialog()) {
	    		doShowWarningDialog();
	    	}
	    }
	}
    
    
	public void doAbout() {
		L.d(LOG_TAG, "doAbout...");
		// Uses the selected key's about page, falling back to the bundled page when the key gives
		// none or an empty string.
		String aboutPage = LucidPlayer.getInstance().getSelectedKey().getAboutPage();
		if (StringUtils.isEmpty(aboutPage)) {
			aboutPage = "resources/about.htm";
		}
		Intent intent = new Intent(this, AboutActivity.class);
		intent.putExtra("_about_page", aboutPage);
		startActivity(intent);
	}

	
	public void doDifferences() {

		L.d(LOG_TAG, "doDifferences...");
		
		Intent intent = new Intent(this, DifferencesListActivity.class);
		intent.putExtra("_title", getString(R.string.differences));
		// Passes an on_start flag to the differences screen along with its title.
		intent.putExtra("on_start", true);
		startActivity(intent);
	}
	
	public void doFindBest() {
		L.d(LOG_TAG, "doFindBest...");
		// Ignored while a find-best task is running; otherwise an optional explanation dialog,
		// with a do-not-show-again checkbox, comes before the search.
		if (!mInFindBest) {
		    
		    if (LucidPlayer.getInstance().showFindBestMessage() && !hideFindBestMessage()) {
		    	String title = getResourceString("confirm_find_best_title");
		    	String message = getResourceString("confirm_find_best_message");
		    	
	       		final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
		    	TextView textView = (TextView)view.findViewById(R.id.text_view);
		    	textView.setText(message);

		    	//	build alert dialog
		    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(title);
			    builder.setView(view);
			    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		//	hide find best?
			    		CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
			    		if (checkBox != null) {
			    			setBooleanKeyPreference("hide_find_best_message", checkBox.isChecked());
			    		}
			    		findBest();
					}
			    });
			    AlertDialog dialog = builder.create();
			    
			    //	apply typeface to alert view
			    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    public void onShow(DialogInterface dialog) {
				        AlertDialog alertDialog = (AlertDialog) dialog;
				        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
				        applyTypeFace((TextView)alertDialog.findViewById(titleId));
				        applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
				        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
				    }
				});
		    	
		    	//	show alert
		        dialog.show();
		    	
		    } else {
		    	//	find best
		    	findBest();
		    }
	    }
	}

	public void doHowto() {
		L.d(LOG_TAG, "doHowto...");
		// Same fallback pattern as doAbout, using the key's howto page or the bundled one.
		String howtoPage = LucidPlayer.getInstance().getSelectedKey().getHowToPage();
		if (StringUtils.isEmpty(howtoPage)) {
			howtoPage = "resources/howto.htm";
		}
		Intent intent = new Intent(this, HowtoActivity.class);
		intent.putExtra("_howto_page", howtoPage);
		startActivity(intent);
	}

	
    public void doRestart() {
	    L.d(LOG_TAG, "doRestart...");
	    // Ignored during find-best; the confirmation dialog only appears when the player asks for
	    // it and the user has not hidden it.
	    if (!mInFindBest) {
		    if (LucidPlayer.getInstance().confirmKeyRestart() && !hideRestartMessage()) {
		    	String title   = getResourceString("confirm_restart_key_title");
		    	String message = getResourceString("confirm_restart_key_message");
		    	
	       		final View view = View.inflate(this, R.layout.dialog_prompt_user, null);
		    	TextView textView = (TextView)view.findViewById(R.id.text_view);
		    	textView.setText(message);

		    	//	build alert dialog
		    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(title);
			    builder.setView(view);
			    // Yes stores the checkbox as the hide flag before restarting; No only logs.
			    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		//	hide restart?
			    		CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
			    		if (checkBox != null) {
			    			setBooleanKeyPreference("hide_restart_key_message", checkBox.isChecked());
			    		}	    		
			    		restartKey();
					}
			    });
			    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		//	cancelled..
			    		L.d(LOG_TAG, "doRestartKey, cancelled..");
					}
			    });
			    AlertDialog dialog = builder.create();
			    
			    //	apply typeface to alert view
			    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    public void onShow(DialogInterface dialog) {
				        AlertDialog alertDialog = (AlertDialog) dialog;
				        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
				        applyTypeFace((TextView)alertDialog.findViewById(titleId));
				        applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
				        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
				        applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
				    }
				});
		    	
		    	//	show alert
		        dialog.show();
		    	
		    } else {
		    	//	restarted
		    	restartKey();
		    }
	    }
	}
    
	private void doShowWarningDialog() {
		// Plain warning dialog whose body comes from a layout, with a single OK button that just
		// dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        View body = View.inflate(this, R.layout.dialog_warning, null);
        builder.setView(body);
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
    

    private boolean getBooleanKeyPreference(String keySettingKey) {
    	// The one-argument form defaults to true, unlike the hide-flag readers, which pass false.
    	return getBooleanKeyPreference(keySettingKey, true);
    }
    private boolean getBooleanKeyPreference(String keySettingKey, boolean defaultValue) {
    	return LucidPlayer.getInstance().getKeyPreference(keySettingKey, defaultValue);
    }
    
    private void setBooleanKeyPreference(String hidePrompt, boolean value) {
    	L.d(LOG_TAG, "setBooleanKeySetting, key: " + hidePrompt + ", value: " + value);
    	LucidPlayer.getInstance().setKeyPreference(hidePrompt, value);
    }
    
 	//-------------------------
    //	Find best
    //-------------------------
    
    private void findBest() {
		// Without a cached list a background task computes one; with a list, each call just moves
		// to the next best feature.
		L.d(LOG_TAG, "findBest...");
		if (mBestList == null) {
			mFindBestTask = new FindBestTask();
			mFindBestTask.execute();
			
		} else {
			nextBest();
		}
    }
    
    /**
     * Shows the next cached best feature on the available-features page, wrapping around; with
     * three entries the cursor runs -1, 0, 1, 2, 0. With an empty list the cursor becomes 0, which
     * is not below the size, so nothing is scrolled.
     */
    private void nextBest() {
    	//	switch to features tab
    	mViewPager.setCurrentItem(PAGER_FEATURES_AVAILABLE);
	    // The increment happens before the bounds check, so the first call after the task's -1
	    // lands on the top entry.
	    if (++mBestPos >= mBestList.size()) {
	    	mBestPos = 0;
	    }
		L.d(LOG_TAG, "nextBest, mBestPos: " + mBestPos);
	    if (mBestPos < mBestList.size()) {
	    	Integer featureId = mBestList.get(mBestPos);
			L.d(LOG_TAG, "nextBest, featureId: " + featureId);
	    	featuresAvailableFragment.expandAndScrollToFeature(featureId);
	    }
    }
    
    private void restartKey() {
    	L.d(LOG_TAG, "restartKey...");
    	// Order matters: the player resets first, then the available-features fragment is
    	// collapsed and scrolled up and the pager returns to the default page.
    	try {
			LucidPlayer.getInstance().restartKey();	
    		featuresAvailableFragment.collapseAll();
    		featuresAvailableFragment.scrollToTop();
    		mViewPager.setCurrentItem(mDefaultViewIndex);

    	} finally {
    		// Cleared in finally so a failing restart is not retried on every resume.
    		needsRestart = false;
    	}
    }
    
	private void selectKey(int keyId) {
    	Key key = LucidPlayer.getInstance().getKeyById(keyId);
    	// An id the player does not know is logged and ignored; a known key is initialised on a
    	// background task.
    	if (key == null) {
    		L.e(LOG_TAG, "invalid keyId selected: " + keyId);
    	} else {
    		new SelectKeyTask().execute(key);
    	}
	}
    
    private Key getSelectedKey() {
        return LucidPlayer.getInstance().getSelectedKey();
    }
    	
    	


 	//---------------------------------
    //	Menu Listener
    //---------------------------------
	private class DrawerListListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
			// View type 2 switches pages, 3 selects a key and 4 runs a named action; other item
			// types do nothing, and the finally block closes the drawer after every click.
			try {
				//	views
				DrawerItem drawerItem = (DrawerItem)mDrawerAdapter.getItem(pos);
				if (drawerItem.getViewType() == 2) {
					ViewDrawerItem viewDrawerItem = (ViewDrawerItem)drawerItem;
	    			int viewIndex = viewDrawerItem.getViewIndex();
	    			// Drawer items store list indexes, so the index is converted to a pager
	    			// position before comparing with the current page.
	    			int viewPos = getViewPagerIndex(viewIndex);
	    			L.d(LOG_TAG, "drawer.onItemClick, viewPos: " + viewPos);
	        		//	switch to the selected view?
		    	    int curPos = mViewPager.getCurrentItem();
		    	    if (curPos != viewPos) {
		    	    	mViewPager.setCurrentItem(viewPos);
		    	    }
		    	    
	    		} else if (drawerItem.getViewType() == 3) {
					KeyDrawerItem keyDrawerItem = (KeyDrawerItem)drawerItem;
		    		int keyId = keyDrawerItem.getKeyId();
		    		L.d(LOG_TAG, "drawer.onItemClick, key: " + keyId);
		    		selectKey(keyId);
		    		
				} else if (drawerItem.getViewType() == 4) {
        			ActionDrawerItem actionItem = (ActionDrawerItem) drawerItem;
        			String actionName = actionItem.getName();
		    		L.d(LOG_TAG, "drawer.onItemClick, actionName: " + actionName);
	        		// The names compared here are the ones added in onCreate.
	        		if ("restart".equalsIgnoreCase(actionName)) {
	        			doRestart();
	        			
	        		} else if ("find_best".equalsIgnoreCase(actionName)) {
	        			doFindBest();
	        			
	        		} else if ("home".equalsIgnoreCase(actionName)) {
	        			doBackPressed();
	        			
	        		} else if ("about".equalsIgnoreCase(actionName)) {
	        			doAbout();
	        			
	        		} else if ("differences".equalsIgnoreCase(actionName)) {
	        			doDifferences();
	        			
	        		} else if ("howto".equalsIgnoreCase(actionName)) {
	        			doHowto();
	        			
	        		} else if ("reports".equalsIgnoreCase(actionName)) {
	        			Intent intent = new Intent(MainActivity.this, ReportListActivity.class);
	        			startActivity(intent);
	        			
	        		} else if ("settings".equalsIgnoreCase(actionName)) {
	        			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
	        			// Started for a result so onActivityResult can pick up the restart
	        			// request.
	        			startActivityForResult(intent, SETTINGS_PAGE);
	        		}
				}
        	} finally {
        		//	hide drawer
        		mDrawerLayout.closeDrawer(mDrawerList);
        	}
		}
	}
	
	// Key drawer item, dynamically figures out if the item is marked as the selected key.
	private class MainKeyDrawerItem extends KeyDrawerItem {

		/**
		 * The checked argument is forwarded, but isChecked below is overridden, so the mark always
		 * follows the selected key.
		 */
		public MainKeyDrawerItem(int keyId, String title, boolean checked) {
			super(keyId, title, checked);
		}
		
		@Override
		public boolean isChecked() {
			// Compared on each call, so a drawer refresh after a key change moves the check mark
			// without rebuilding the items.
			return getSelectedKey().getId() == getKeyId();
		}
	}
	
	/**
	 * Drawer entry for a pager view whose name and count are looked up from its view index each
	 * time the list draws.
	 */
	private class MainViewDrawerItem extends ViewDrawerItem {

		public MainViewDrawerItem(int viewIndex, String name, String count) {
			super(viewIndex, name, count);
		}
		
		@Override
		public String getName() {
			return getViewName(getViewIndex());
		}
		
		@Override
		public String getCount() {
			return getViewCount(getViewIndex());
		}
	}
	
	//-------------------------------
	//	Custom adapter
	//-------------------------------
	
	/**
	 * Sets activity title to selected fragment
	 */
	private class NavigationListener implements ViewPager.OnPageChangeListener {
		
			
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		}

		@Override
		public void onPageSelected(int position) {
			// Page position becomes a list index and then a title; an unknown position gives -1
			// and an empty title.
			int listPos = getListNavigationIndex(position);
			setTitle(getListText(listPos));

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	/**
	 * Returns the fragments built in onCreate instead of creating new ones; a position outside the
	 * three pages yields null.
	 */
	private class NavigationAdapter extends FragmentPagerAdapter {
		
		public NavigationAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case PAGER_FEATURES_CHOSEN: {
					fragment = featuresChosenFragment;
					break;
				}
				case PAGER_FEATURES_AVAILABLE: {
					fragment = featuresAvailableFragment;
					break;
				}
				case PAGER_ENTITIES_REMAINING: {
					fragment = entitiesRemainingFragment;
					break;
				}
			}
	        return fragment;
		}

		@Override
		public int getCount() {
	        return VIEW_COUNT;
		}
	}
	
	/**
	 * Finds best task
	 */
	private class FindBestTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; AsyncTask makes these writes visible to onPostExecute, which
			// reads them on the UI thread.
			mBestList = getPlayerKey().findBest(getApplicationContext());
			mBestPos  = -1;
			return null;
		}
		
        @Override
        protected void onPreExecute() {
        	// Showing the spinner also sets mInFindBest, blocking restart and another find-best
        	// until the task ends.
        	toggleSpinnerView(true);
        }

		@Override
    	protected void onPostExecute(Void result) {
        	toggleSpinnerView(false);
        	// Jumps straight to the first best feature once the list is ready.
        	nextBest();
        }
        
		@Override
		protected void onCancelled(Void result) {
        	// A cancelled task still hides the spinner, which also clears mInFindBest.
        	toggleSpinnerView(false);
		}
		
		/**
		 * Shows or hides the spinner view, which swallows touches while visible
		 */
		void toggleSpinnerView(boolean visible) {
			// Shared by the start, finish and cancel paths so the spinner's visibility, its touch
			// blocking and the mInFindBest flag always change together.
			View spinnerView = findViewById(R.id.viewSpinner);
        	spinnerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        	// While visible, the listener consumes every touch so the screen beneath cannot be
        	// used, calling performClick on release; hiding removes the listener.
        	spinnerView.setOnTouchListener(visible ? new View.OnTouchListener() {
        		@Override
        		public boolean onTouch(View view, MotionEvent event) {
        	      if (event.getAction() == MotionEvent.ACTION_UP) {
        	        view.performClick();
        	      }
        	      return true;
        	    }
        	} : null);
        	mInFindBest = visible;
		}
	}
	
	/**
	 * Selects key task
	 */
	private class SelectKeyTask extends AsyncTask<Key, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Key... keys) {
	    	// Restart stays false here so restartKey, which touches views, runs in onPostExecute
	    	// on the UI thread instead.
	    	boolean restart = false;
			boolean result;
	    	// Exactly one key is expected; any other count returns false and onPostExecute does
	    	// nothing.
	    	if (keys.length != 1) {
				L.w(LOG_TAG, "selectKeyTask, keys.length != 1?");
				result = false;
			} else {
				Key key       = keys[0];
				doInitKey(key, restart);
				result = true;
			}
			return result;
		}
		
		@Override
    	protected void onPostExecute(Boolean result) {
			// The header at position 0 is renamed to the new key's title before the key is
			// restarted.
			if (result) {
				//	update header
		    	Key key = getSelectedKey();
		    	((HeaderDrawerItem)mDrawerAdapter.getItem(0)).setName(key.getTitle());
		    	
		    	restartKey();
			}
		}
	}
	
	//-------------------------
	//	Utils
	//-------------------------
    private String getListText(int position) {
    	// Maps a list index to the short page title used in the action bar; unknown indexes give
    	// an empty string.
    	String text;
		switch (position) {
			case LIST_FEATURES_CHOSEN: {
				text = getResourceString("selections");
				break;
			}
			case LIST_FEATURES_AVAILABLE: {
				text = getResourceString("features");
				break;
			}
			case LIST_ENTITIES_REMAINING: {
				text = getResourceString("entities");
				break;
			}
			default: {
				text = "";
				break;
			}
		}
		return text;
    }
    
    /**
     * Maps a list index to the longer label shown in the drawer; unknown indexes give an empty
     * string.
     */
    private String getViewName(int position) {
    	String text;
		switch (position) {
			case LIST_FEATURES_CHOSEN: {
				text = getResourceString("features_selected");
				break;
			}
			case LIST_FEATURES_AVAILABLE: {
				text = getResourceString("features_available");
				break;
			}
			case LIST_ENTITIES_REMAINING: {
				text = getResourceString("entities_remaining");
				break;
			}
			default: {
				text = "";
				break;
			}
		}
		return text;
    }
    
    /**
     * Reads the live count for a list index and formats it for the drawer.
     */
    private String getViewCount(int position) {
    	String text;
    	int count = 0;
		switch (position) {
			case LIST_FEATURES_CHOSEN: {
				count = getPlayerKey().getFeaturesChosenCount();
				break;
			}
			case LIST_FEATURES_AVAILABLE: {
				count = getPlayerKey().getFeaturesAvailableCount();
				break;
			}
			case LIST_ENTITIES_REMAINING: {
				count = getPlayerKey().getEntitiesRemainingCount();
				break;
			}
		}
		// 1000 prints as "1000" while 1001 prints as "999+"; negative counts print nothing, and an
		// unknown index keeps 0 and prints "0".
		text = (count > 1000) ? "999+" : (count >= 0) ? String.valueOf(count) : "";		
		return text;
    }
    
    /**
     * Converts a pager position to its list index; positions outside the three pages return -1.
     */
    private int getListNavigationIndex(int position) {
    	int list;
    	switch (position) {
			case PAGER_FEATURES_CHOSEN: {
				list = LIST_FEATURES_CHOSEN;
				break;
			}
			case PAGER_FEATURES_AVAILABLE: {
				list = LIST_FEATURES_AVAILABLE;
				break;
			}
			case PAGER_ENTITIES_REMAINING: {
				list = LIST_ENTITIES_REMAINING;
				break;
			}
			default: {
				list = -1;
				break;
			}
    	}
    	return list;
    }
    
    /**
     * Inverse of getListNavigationIndex: a list index becomes its pager position, and anything
     * else returns -1.
     */
    private int getViewPagerIndex(int position) {
    	int pager;
    	switch (position) {
			case LIST_FEATURES_CHOSEN: {
				pager = PAGER_FEATURES_CHOSEN;
				break;
			}
			case LIST_FEATURES_AVAILABLE: {
				pager = PAGER_FEATURES_AVAILABLE;
				break;
			}
			case LIST_ENTITIES_REMAINING: {
				pager = PAGER_ENTITIES_REMAINING;
				break;
			}
			default: {
				pager = -1;
				break;
			}
    	}
    	return pager;
    }
    
    /**
     * Looks a string up by resource name, first with the selected key's prefix when key resources
     * are on, then plain, then falls back to the not-found string; for example with a prefix "k1_"
     * the name "entities" tries "k1_entities" and then "entities".
     */
    private String getResourceString(String name) {
    	String text;
    	int resourceId = 0;
    	//	key resource?
    	if (LucidPlayer.getInstance().useKeyResources()) {
	    	String prefix = getResourcePrefix();
	    	if (StringUtils.isNotEmpty(prefix)) {
	    		resourceId = getResources().getIdentifier(prefix.concat(name), "string", getPackageName());
	    	}
    	}
    	//	try default
    	if (resourceId == 0) {
    		resourceId = getResources().getIdentifier(name, "string", getPackageName());
    	}
    	if (resourceId == 0) {
    		L.w(LOG_TAG, "getResourceString, string not found: " + name);
    		text = getString(R.string.not_found);
    	} else {
    		text = getString(resourceId);
    	}
    	return text;
    }
    
    /**
     * The prefix is itself a string resource named after the selected key's name plus "_prefix";
     * with no selected key or no such resource it is empty, and getResourceString then skips the
     * prefixed lookup.
     */
    private String getResourcePrefix() {
    	int resourceId = 0;
    	if (LucidPlayer.getInstance().getSelectedKey() != null) {
	    	String name = LucidPlayer.getInstance().getSelectedKey().getName();
			resourceId = getResources().getIdentifier(name.concat("_prefix"), "string", getPackageName());
    	}
    	return resourceId != 0 ? getString(resourceId) : "";
    }
}
