/*
 * Shows a set of entities as swipeable pages, creating one EntityFragment per entity id. The ids
 * come from the launching intent or, failing that, from the entities remaining in the player's
 * key, and are sorted ascending; a page position is an index into this list for the adapter, the
 * page listener, showEntity and doSubmitReport. On each page change the listener stores the
 * position and sets the action bar title to the entity's name, falling back to the title passed in
 * or a default string. The options menu includes a report item only when both the player and the
 * selected key enable reporting, and that item sends an intent carrying the current entity id.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityPagerActivity extends LucidActivity 
{
    private final String LOG_TAG = EntityPagerActivity.class.getSimpleName();
    /**
     * Intent extra keys: the entity to open first, the list of entity ids, and the title.
     */
    public static final String ENTITY_KEY = "entity_id";
    public static final String ENTITIES_KEY = "entity_ids";
    public static final String TITLE_KEY = "title";
    private ViewPager mViewPager;
    /**
     * Sorted entity ids; position i in the pager shows the entity mEntityIds.get(i).
     */
    private List<Integer> mEntityIds;
    private EntityPagerAdapter mPagerAdapter;
    private EntityPagerListener mPagerListener;
    /**
     * Set only by the page listener; it starts at 0 until a page is selected.
     */
    private int mCurrentPage;
    /**
     * Fallback title, used when the selected entity's name is blank.
     */
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entity_pager);

        // Get the selected entity id.
        int selectedId = getIntent().getIntExtra(ENTITY_KEY, -1);

        // Load the complete set of entities.
        mEntityIds = getIntent().getIntegerArrayListExtra(ENTITIES_KEY);
        // With no list in the intent, the ids remaining in the player's key are copied into a new
        // list so they can be sorted.
        if (mEntityIds == null) mEntityIds = new ArrayList<Integer>(getPlayerKey().getEntitiesRemainingIdSet());
        // Sorting fixes the page order by ascending id, whatever order the caller supplied.
        Collections.sort(mEntityIds);

        // Create the adapter that will return a fragment for each of the
        // entities in the set.
        mPagerAdapter = new EntityPagerAdapter(getSupportFragmentManager());
        mPagerListener = new EntityPagerListener();

        // Set up the ViewPager with the adapter.
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        // The listener is attached before the adapter, so page changes from setCurrentItem below
        // reach it.
        mViewPager.setOnPageChangeListener(mPagerListener);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOffscreenPageLimit(1);

        // Initialise the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set title if available.
        mTitle = getIntent().getStringExtra(TITLE_KEY);
        // A missing or empty title falls back to the entities string.
        if (StringUtils.isEmpty(mTitle)) mTitle = getString(R.string.entities);
        actionBar.setTitle(mTitle);

        // Optionally apply custom typeface to action bar.
        if (LucidPlayer.getInstance().useCustomTypeFace()) initActionBarTypeFace();

        // Load the selected entity.
        int index = 0;
        // An unknown or absent id opens page 0; for example ids [3, 7, 9] with 7 selected open
        // index 1.
        if ((selectedId != -1) && (mEntityIds.contains(selectedId))) index = mEntityIds.indexOf(selectedId);
        mViewPager.setCurrentItem(index);
        // Moving a pager that is already at 0 to page 0 reports no selection, so the title and
        // mCurrentPage are set here. With no entities there is no page, and the title stays.
        if ((index == 0) && !mEntityIds.isEmpty()) mPagerListener.onPageSelected(index);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Both the player and the selected key must enable reporting for the report item to
        // appear.
        if (LucidPlayer.getInstance().enableReporting() && 
            LucidPlayer.getInstance().getSelectedKey().getEnableReporting())
        {
            // show additional 'Submit Report' menu option.
            getMenuInflater().inflate(R.menu.entity_menu_reporting, menu);
        } else {
            getMenuInflater().inflate(R.menu.entity_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        final int itemId = item.getItemId();
        L.d(LOG_TAG, "onOptionsItemSelected, itemId: " + itemId);

        switch (itemId)
        {
            case R.id.submit_report:
                // Reporting is checked again here; when it is off, the item goes to the
                // superclass.
                if (LucidPlayer.getInstance().enableReporting()) {
                    doSubmitReport();
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            // The Up button closes this activity.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;   
    }

    // Loads the entity page matching entityId.
    protected void showEntity(int entityId)
    {
        // The int is boxed, so indexOf matches by id value; an id not in the list is logged and
        // the page does not change.
        int pos = mEntityIds.indexOf(entityId);
        if (pos == -1) 
        {
            L.w(LOG_TAG, "showEntity, invalid entityId: " + entityId);
        } else {
            mViewPager.setCurrentItem(pos);
        }
    }

    protected void doSubmitReport()
    {
        L.d(LOG_TAG, "doSubmitReport...");

        // Retrieve the selected entity id.
        int entityId = -1;
        // The bounds check keeps an out-of-range position from throwing; no report is sent then.
        if ((mCurrentPage >= 0) && (mCurrentPage < mEntityIds.size())) 
        {
            entityId = mEntityIds.get(mCurrentPage);
        }

        if (entityId != -1) 
        {
            // Send an intent to pass the entity id to reporting application. 
            String action = getResources().getString(R.string.report_action_name);
            String key = getResources().getString(R.string.report_entity_id_key);
            final Intent intent = new Intent();
            intent.setAction(action); 
            intent.putExtra(key, entityId); 
            startActivity(intent);
        }
    }

    /************************* Private utility methods **************************/

    private String getEntityName(int entityId) 
    {
        // Returns null when the query throws, which leads the title to fall back to mTitle.
        String name = null;
        try {
            name = getHelper().getEntityDao().getEntityName(entityId);
        } catch (SQLException e) 
        {
            // Ignore.
        }

        return name;
    }


    /*************************** Pager and adapter classes **************************/

    private class EntityPagerAdapter extends FragmentStatePagerAdapter 
    {
        /**
         * A state pager adapter destroys fragments that leave the offscreen window and keeps only
         * their saved state, so with a limit of 1 at most three entity pages exist at once.
         */
        public EntityPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) 
        {
            L.d(LOG_TAG, "getItem, position: " + position);
            // The position is mapped through the sorted id list to the entity to show.
            final int entityId = mEntityIds.get(position);
            return(EntityFragment.newInstance(entityId));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            L.d(LOG_TAG, "destroyItem, position: " + position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() 
        {
            // Gives zero pages when there is no id list.
            return mEntityIds != null ? mEntityIds.size() : 0;
        }
    }

    private class EntityPagerListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            // Update the action bar title for the selected entity.
            mCurrentPage = position;
            // The id at the new position gives the title; a blank or missing name leaves the
            // fallback title.
            int entityId = mEntityIds.get(position);
            String title = getEntityName(entityId);
            if (StringUtils.isBlank(title)) title = mTitle;
            getSupportActionBar().setTitle(title);
        }
    }
}
