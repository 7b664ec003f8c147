/*
 * Lets the user pick entities from those still remaining in the player key and computes the
 * features that tell them apart, then opens DifferencesActivity with the result. onCreate fills an
 * EntityListAdapter from a database query filtered by the remaining entity ids, and list clicks
 * keep mSelectedIds in step with the checked rows. Both the calculate button label and
 * getEntityIds read that set. Pressing calculate starts a DifferencesTask, which shows a wait
 * dialog and computes feature ids off the UI thread. It then hands back to onDifferences, which
 * either shows an error dialog or starts the next activity with sorted entity ids and feature ids
 * as extras.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//=================================================================================
//
//	DifferencesListActivity
//
//=================================================================================



public class DifferencesListActivity extends LucidActivity
	implements LucidConstants
	{
	// Constants
	private final String 	LOG_TAG		= DifferencesListActivity.class.getSimpleName();

	/**
	 * Intent extra key for the screen title; when it is missing or empty, onCreate falls back to
	 * the differences string.
	 */
	public	static final	String				TITLE_KEY                 = "_title";

	/**
	 * Preference key that, once stored as true through the help dialog's checkbox, stops
	 * showHelpMessage from showing the dialog again.
	 */
	private static final	String				SETTINGS_HIDE_HELP        = "_differences_hide_help";
	
	/**
	 * Error codes understood by showError; any other value, such as the -1 used on failure, shows
	 * the generic calculating error.
	 */
	private static final int ERROR_MINIMUM	= 1;
	private static final int ERROR_NODIFFS	= 2;

	// Members
	private EntityListAdapter		mListAdapter;
	private ListView				mListView;
	private Button					mCalculateButton;
	private CharSequence 			mTitle;
	/**
	 * Ids of the checked rows, kept in step with the list's checked positions by onListItemClick.
	 */
	private Set<Integer>			mSelectedIds;
	private DifferencesTask			mTask;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Render
		setContentView(R.layout.differences_list);
			
		// Get our title stuff..
		mTitle = getIntent().getStringExtra(TITLE_KEY);
		if(StringUtils.isEmpty(mTitle))
			mTitle = getResources().getString(R.string.differences);

		// Create the list..
		mListAdapter = new EntityListAdapter(this);
		// getEntities returns null if the query fails; the adapter then reports a count of 0 and
		// the empty view is shown.
		mListAdapter.setEntities(getEntities());
		
		
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);
		// Multiple choice mode lets a tap toggle a row's checked state, which onListItemClick
		// reads back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
			{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
				return onListItemLongClick(parent, view, position, id);
				}
			});
		
		mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
			{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				onListItemClick(parent, view, position, id);
				}
			});
			
		// make sure to get and attach the view to our button
		mCalculateButton = (Button)findViewById(R.id.calculate_button);
		mCalculateButton.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{
				onButtonClick(view);
				}
			});
			
		// Created after the listeners are attached but before any user click can reach them.
		mSelectedIds = new HashSet<Integer>();
			
		// Need to enable..
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(mTitle);
		
		// Show the help message once when started
		if(getIntent().getBooleanExtra("on_start", false))
			{
			// The extra is removed once read, so a later check of this same intent does not show
			// the help again.
			getIntent().removeExtra("on_start");
			showHelpMessage();
			}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean result = false;
		
		// The home (up) button closes this screen; every other item goes to the superclass.
		switch(item.getItemId())
			{
			case android.R.id.home:
				finish();
				result = true;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}		
			
		return result;
		}


	//---------------------------------------------------------------------------------
	//
	//	onButtonClick
	//
	//---------------------------------------------------------------------------------
	private void onButtonClick(View view)
		{
		if(view.getId() == R.id.calculate_button)
			{
			L.d(LOG_TAG, "calculate differences...");
			
			// The minimum error shows only when fewer than two rows are selected and the list
			// itself has fewer than two entities; with 0 or 1 selected but two or more listed,
			// getEntityIds falls back to all remaining entities.
			if((mSelectedIds.size() < 2) && (mListAdapter.getCount() < 2))
				showError(ERROR_MINIMUM);
			else
				{
				DifferencesTask task = new DifferencesTask(this);
				// The ids must be set before execute, because doInBackground reads mEntityIds on
				// the worker thread.
				task.mEntityIds = getEntityIds();

				// Run with nothing (we'll pull what we need from internals)
				task.execute();
				}
			}
		}
		
	//---------------------------------------------------------------------------------
	//
	//	onListItemClick
	//
	//---------------------------------------------------------------------------------
	private void onListItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		L.d(LOG_TAG, "onListItemClick, position: " + position + ", id: " + id);
	
		// The adapter's id is the entity id, narrowed to int to match the Integer set.
		Long itemId = mListAdapter.getItemId(position);
		// In multiple choice mode the list has already toggled this row by the time the listener
		// runs, so the checked state read here is the new one.
		if(mListView.getCheckedItemPositions().get(position))
			mSelectedIds.add(itemId.intValue());
		else
			mSelectedIds.remove(itemId.intValue());

		// The button label is refreshed after every toggle so it always shows the current
		// selection count.
		updateButtonText(mSelectedIds.size());
		}


	//---------------------------------------------------------------------------------
	//
	//	onListItemLongClick
	//
	//---------------------------------------------------------------------------------
	private boolean onListItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
		L.d(LOG_TAG, "onListItemClick, position: " + position + ", id: " + id);

		// Returning true consumes the long press, so it does not also act as a tap that toggles
		// the row.
		return true;
		}

	
	//---------------------------------------------------------------------------------
	//
	//	onDifferences
	//		Results of a differences task
	//
	//---------------------------------------------------------------------------------
	private void onDifferences(Boolean result, List<Integer> featureIds, Set<Integer> entityIds)
		{
		L.d(LOG_TAG, "onDifferences, result: " + result);

		// A false result, from a failed or cancelled task, shows the generic calculating error.
		if(result)
			{
			// An empty feature list means the selected entities could not be told apart, which
			// gets its own message.
			if(featureIds.size() == 0)
				showError(ERROR_NODIFFS);
			else
				{
				// The entities the features were calculated for, sorted ascending. ArrayList is used
				// because it is Serializable and can travel as an intent extra.
				ArrayList<Integer> entities = new ArrayList<Integer>();
				entities.addAll(entityIds);
				// Sorting gives a stable order; for example, the id set {7, 3, 5} becomes [3, 5,
				// 7].
				Collections.sort(entities);
				L.d(LOG_TAG, "entities: " + entities);
				
				ArrayList<Integer> features = new ArrayList<Integer>();
				features.addAll(featureIds);
				L.d(LOG_TAG, "features: " + features);
				
				Intent intent = new Intent(this, DifferencesActivity.class);
				intent.putExtra("_title", getString(R.string.differences));
				intent.putExtra("_entities", entities);
				intent.putExtra("_features", features);
				startActivity(intent);
				}
			}
		else
			this.showError(-1);
		
		}
	
	//---------------------------------------------------------------------------------
	//
	//	getBooleanKeyPreference
	//		Returns the boolean preference setting.
	//
	//---------------------------------------------------------------------------------
	private boolean getBooleanKeyPreference(String key, boolean _default)
		{
		return LucidPlayer.getInstance().getKeyPreference(key, _default);
		}
		
	//---------------------------------------------------------------------------------
	//
	//	setBooleanKeyPreference
	//		Sets the boolean preference setting.
	//
	//---------------------------------------------------------------------------------
	private void setBooleanKeyPreference(String key, boolean value)
		{
		LucidPlayer.getInstance().setKeyPreference(key, value);
		}
	
	//---------------------------------------------------------------------------------
	//
	//	showHelpMessage
	//
	//---------------------------------------------------------------------------------
	public void showHelpMessage()
		{
		// Defaults to false, so the help appears until the user ticks the checkbox and confirms.
		boolean hideHelp = getBooleanKeyPreference(SETTINGS_HIDE_HELP, false);
		if(!hideHelp)
			{
			View view = View.inflate(this, R.layout.dialog_prompt_user, null);
			
			// Set the message text
			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.differences_help_message);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.differences);
			builder.setView(view);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which) 
					{
					// The checkbox state is stored only when OK is pressed, and it is stored
					// either way, so unticking it later would turn the help back on.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
					if(checkBox != null)
						setBooleanKeyPreference(SETTINGS_HIDE_HELP, checkBox.isChecked());
					}
				});
			
			AlertDialog dialog = builder.create();
	   	 dialog.show();
			}
		}
		
	
	//---------------------------------------------------------------------------------
	//
	//	showError
	//
	//---------------------------------------------------------------------------------
	private void showError(int errorId)
		{
		L.d(LOG_TAG, "showError: " + errorId);
			
		View view = View.inflate(this, R.layout.dialog_alert, null);
		
		// Set the message text
		TextView textView = (TextView)view.findViewById(R.id.text_view);
		// Starts from the generic message and replaces it only for the two known codes.
		int errorResId = R.string.differences_error_calculating;
		if(errorId == ERROR_MINIMUM)
			errorResId = R.string.differences_error_minimum;
		else if(errorId == ERROR_NODIFFS)
			errorResId = R.string.differences_error_nodiffs;
			
		textView.setText(errorResId);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.differences);
		builder.setView(view);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which) 
				{
				L.d(LOG_TAG, "showError, ok clicked..");
				}
			});
			
		AlertDialog dialog = builder.create();
   	 dialog.show();
		}
		
	
	//---------------------------------------------------------------------------------
	//
	//	updateButtonText
	//
	//---------------------------------------------------------------------------------
	private void updateButtonText(int count)
		{
		L.d(LOG_TAG, "updateButtonText, count: " + count);
	
		// A count is shown only for a partial selection of at least two; for example, 3 of 10
		// shows the count, while 0, 1 or all 10 show the plain label because the calculation then
		// covers all remaining entities or all listed ones.
		if((count > 1) && (count < mListAdapter.getCount()))
			mCalculateButton.setText(getString(R.string.differences_calculate_count, count));
		else
			mCalculateButton.setText(R.string.differences_calculate);
		}
	
	
	//---------------------------------------------------------------------------------
	//
	//	getEntityIds
	//		Returns list of entities to calc differences. If we have no selection
	//		or a single item is selected, we return ALL items identified.
	//
	//---------------------------------------------------------------------------------
	private Set<Integer> getEntityIds()
		{
		// A set of fewer than two selected ids cannot be compared, so the full remaining set is
		// used instead.
		Set<Integer> entities;
		
		// All or none, return all
		if(mSelectedIds.size() >= 2)
			entities =  new HashSet<Integer>(mSelectedIds);
		else
			entities = getPlayerKey().getEntitiesRemainingIdSet();
		
		return entities;
		}
	

	//---------------------------------------------------------------------------------
	//
	//	getEntities
	//		Returns list of filtered entities from the internals
	//
	//---------------------------------------------------------------------------------
	private List<Entity> getEntities()
		{
		Set<Integer> 	filterSet = getPlayerKey().getEntitiesRemainingIdSet();
		List<Entity>	entities = null;
		
		try
			{
			QueryBuilder<Entity, Integer> builder = getHelper().getEntityDao().queryBuilder();
	
			// Limits the query to rows whose _id is among the entities still remaining in the
			// player key.
			builder.where().in("_id", filterSet);
			entities = getHelper().getEntityDao().query(builder.prepare());
			}
		catch(SQLException e) { L.e(LOG_TAG, "exception loading entities: " + e.getMessage(), e); }
	
		return entities;
		}


	//---------------------------------------------------------------------------------
	//
	//	Adapter
	//
	//---------------------------------------------------------------------------------
	public class EntityListAdapter extends BaseAdapter
		{
		private LayoutInflater mInflater;
		private List<Entity>	mEntities;
		
		public EntityListAdapter(Context context)
			{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
	
		public void setEntities(List<Entity> entities)
			{
			mEntities = entities;
			}
		
		public int getCount()
			{
			// A null list, left by a failed query, counts as empty.
			return (mEntities != null) ? mEntities.size() : 0;
			}
	
		public Object getItem(int position)
			{
			// Out-of-range positions give null and 0 instead of throwing.
			return (position >= 0) && (position < getCount()) ? mEntities.get(position) : null;
			}
	
		public long getItemId(int position)
			{
			return (position >= 0) && (position < getCount()) ? mEntities.get(position).getId() : 0;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			View view = convertView;
	    
	    	// A recycled row is reused as it is; only a missing one is inflated.
	    	if(view == null) 
	    		view = newEntityView(parent);
	    
	    	bindEntityView(view, mEntities.get(position));
			    
			return view;
			}

		// HELPERS
		private View newEntityView(ViewGroup parent)
			{
			return mInflater.inflate(R.layout.differences_list_row, parent, false);
			}

		private void bindEntityView(View view, Entity entity)
			{
			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(entity.getName());
			}
		}

	//---------------------------------------------------------------------------------
	//
	//	Underlying Calculation Task
	//
	//---------------------------------------------------------------------------------
	private class DifferencesTask extends AsyncTask<Void, Void, Boolean>
		{
		private Context			mContext;
		private AlertDialog		mDialog;
		/**
		 * Set by onButtonClick before execute and passed back unchanged to onDifferences so the
		 * result names the entities it was computed for.
		 */
		private Set<Integer>	mEntityIds;
		private	List<Integer>	mFeatureIds;
		
		public DifferencesTask(Context context)
			{
			mContext = context;
			}
	
		@Override
		protected Boolean doInBackground(Void... params)
			{
			return calculateDifferences();
			}
	
		@Override
		protected void onPreExecute()
			{
			View view = View.inflate(mContext, R.layout.dialog_progress, null);

			TextView textView1 = (TextView)view.findViewById(R.id.text_view_1);
			TextView textView2 = (TextView)view.findViewById(R.id.text_view_2);
			textView1.setText(R.string.dialog_wait_message);
			textView2.setText(R.string.differences_status_calculating);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.dialog_wait);
			builder.setView(view);
			mDialog = builder.create();
			// Touches outside the dialog do not close it while the calculation runs.
			mDialog.setCanceledOnTouchOutside(false);
	   	 	mDialog.show();
			}
	
		@Override
		protected void onPostExecute(Boolean result)
			{
			L.d(LOG_TAG, "onPostExecute...");
			if(mDialog.isShowing())
				mDialog.dismiss();
			
			onDifferences(result,mFeatureIds,mEntityIds);
			}

		@Override
		protected void onCancelled(Boolean result)
			{
			L.d(LOG_TAG, "onCancelled...");
			if(mDialog.isShowing())
				mDialog.dismiss();
			
			// A cancelled task reports failure with no ids, which onDifferences turns into the
			// generic error.
			onDifferences(false, null, null);
			}

		// Do the calculation...
		private Boolean calculateDifferences()
			{
			try
				{
				// Any exception from the calculation is logged and turned into a false result,
				// leaving mFeatureIds unset.
				mFeatureIds = LucidPlayer.getInstance().getPlayerKey().differences(mContext, mEntityIds);
				return true;
				}
			catch(Exception e) 
				{
				L.e(LOG_TAG, "Exception: " + e.getMessage(), e);
				}
				
			return false;
			}
		}
	}
