/*
 * Shows the entities still remaining in the player key as a list, reloading them from the database
 * each time the fragment resumes. The inner adapter reads the fragment's mEntities field directly,
 * so refreshEntityData only has to replace that list and notify the adapter. A failed query leaves
 * the list null, which the adapter shows as an empty list.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidListFragment;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

//=================================================================================
//
//	DifferencesListFragment
//
//=================================================================================



public class DifferencesListFragment extends LucidListFragment
	{
	private final String 	LOG_TAG		= DifferencesListFragment.class.getSimpleName();

	// Members
	private List<Entity>			mEntities;
	private EntityListAdapter		mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);

		// Configure the list view
		ListView lv = getListView();
		
		// A cache colour hint of 0 is transparent, so the background shows through while the list
		// scrolls.
		lv.setCacheColorHint(0);
		lv.setScrollingCacheEnabled(true);
		
		// Initialize the fast scroller (if we support it)
		if(LucidPlayer.getInstance().getEntityFastScroll())
			lv.setFastScrollEnabled(true);

		// The adapter holds no list of its own; it reads mEntities from this fragment each time it
		// is asked.
		mAdapter = new EntityListAdapter(getActivity());
		setListAdapter(mAdapter);
		
		}
		
	public void onResume()
		{
		L.d(LOG_TAG, "onResume...");

		super.onResume();
		
		// refresh our data...
		refreshEntityData();
		}
	
	//---------------------------------------------------------------------------------
	//
	//	refreshEntityData
	//
	//---------------------------------------------------------------------------------
	private void refreshEntityData()
		{
		// The list is invalidated before the query so it does not draw from the old data while
		// mEntities is being replaced.
		mAdapter.notifyDataSetInvalidated();

		try
			{
			mEntities = getEntities();
			}
		catch(SQLException e)
			{
			L.e(LOG_TAG, "exception loading entityData: " + e.getMessage(), e);
			mEntities = null;
			}
		finally
			{
			// Runs in finally so the list redraws even after a failure, when a null mEntities
			// shows as an empty list.
			mAdapter.notifyDataSetChanged();
			}
		}

	//---------------------------------------------------------------------------------
	//
	//	getEntities
	//		Returns list of filtered entities from the internals
	//
	//---------------------------------------------------------------------------------
	private List<Entity> getEntities() throws SQLException
		{
		Set<Integer> 	filterSet = getPlayerKey().getEntitiesRemainingIdSet();
		List<Entity>	entities = null;
			
		QueryBuilder<Entity, Integer> builder = getHelper().getEntityDao().queryBuilder();
		
		// Only entities whose _id is in the player key's remaining set are loaded; any
		// SQLException goes to the caller.
		builder.where().in("_id", filterSet);
		entities = getHelper().getEntityDao().query(builder.prepare());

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
		
		public EntityListAdapter(Context context)
			{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
	
		public int getCount()
			{
			return (mEntities != null) ? mEntities.size() : 0;
			}
	
		public Object getItem(int position)
			{
			return (position >= 0) && (position < getCount()) ? mEntities.get(position) : null;
			}
	
		public long getItemId(int position)
			{
			return (position >= 0) && (position < getCount()) ? mEntities.get(position).getId() : 0;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			View view = convertView;
	    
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
			TextView itemName = (TextView)view.findViewById(R.id.item_name);
			TextView itemDesc = (TextView)view.findViewById(R.id.item_description);

			itemName.setText(entity.getName());
			
			// The second line appears only when the other name has non-blank text and is otherwise
			// hidden and cleared, so a recycled row never keeps text from an earlier entity.
			if(StringUtils.isNotBlank(entity.getOtherName()))
				{
				itemDesc.setText(entity.getOtherName());
				itemDesc.setVisibility(View.VISIBLE);
				}
			else
				{
				itemDesc.setText("");
				itemDesc.setVisibility(View.GONE);
				}
			}
		}

	}
