/*
 * Shows the entities whose ids are in the player key's remaining-id set, loaded with an ORMLite IN
 * query, as a list with fast-scroll sections, search filtering, thumbnails and optional colour
 * tints on grouping rows. onActivityCreated builds the EntityAdapter and does the first load.
 * onResume registers for the restart, entities_discarded and entities_restored events and reloads;
 * each of those events reloads again through refreshData. While the search action view is
 * expanded, typed text runs the adapter's Filter, and the filtered list replaces the base list
 * until setEntities resets it. Row clicks open EntityPagerActivity, and the report button opens
 * ReportInputActivity.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoadingListener;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.reports.ReportInputActivity;
import com.belbeza.lucid.mobile.app.tools.LucidListFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the entities remaining in the current key, with search filtering.
 */
public class EntitiesRemainingFragment extends LucidListFragment implements AppEventManager.AppEventListener, ImageLoadingListener {

    private final String LOG_TAG = EntitiesRemainingFragment.class.getSimpleName();    
        
    /**
     * Created in onActivityCreated. The search listeners, refreshData, onListItemClick and
     * doSubmitReport all dereference it, so they rely on that step having run.
     */
    private EntityAdapter mAdapter;

    private SearchView mSearchView;
    /**
     * True only between the search item's expand and collapse callbacks. onQueryTextChange checks
     * it, so text changes reported while the item is collapsed do not re-filter the list.
     */
    private boolean mSearchShowing = false;
    
    /**
     * Read once in onCreate. When false, the adapter never allocates groupColors and
     * bindEntityView applies no tint.
     */
    private boolean colorGroupingEntities;

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the search
        // view is never wired.
        setHasOptionsMenu(true);
        colorGroupingEntities = LucidPlayer.getInstance().colorGroupingEntities();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entities_menu, menu); 
        
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // If the inflated menu has no action_search item, none of the search listeners are
        // installed and the list can't be filtered.
        if (searchItem != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        L.d(LOG_TAG, "searchItem, onExpand...");
                        mSearchShowing = true;
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        L.d(LOG_TAG, "searchItem, onCollapse...");
                        mSearchShowing = false;
                        return true;  
                    }
                });
            mSearchView.setOnSearchClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On reopening the search box while a filter is still published, this puts
                        // the old constraint back into the box. Passing false sets the text
                        // without submitting it.
                        if (mAdapter.isFiltered()) {
                            ((SearchView) v).setQuery(mAdapter.getFilterConstraint(), false);
                        }
                    }
            });
            mSearchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (mSearchShowing) {
                            // Filtering runs asynchronously. mFiltered, mFilteredEntities and
                            // mFilterConstraint change only when publishResults runs.
                            mAdapter.getFilter().filter(newText);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The flag passed on is whatever the last published filter result set,
                        // which may not yet reflect the text just submitted, since filtering is
                        // asynchronous.
                        MenuItemCompat.collapseActionView(searchItem);
                        onSearchSubmit(mAdapter.isFiltered());
                        return true;
                    }
                });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        // A cache color hint of 0 makes the scrolling cache transparent, so the row background
        // shows through while the list scrolls.
        lv.setCacheColorHint(0);
        lv.setScrollingCacheEnabled(true);
        
        if (LucidPlayer.getInstance().getEntityFastScroll()) {
            // Fast scroll uses the adapter's SectionIndexer methods to map the thumb position to
            // alphabet sections.
            lv.setFastScrollEnabled(true);
        }
        
        TextView emptyTextView = (TextView) getView().findViewById(android.R.id.empty);
        if (emptyTextView != null) {
            // The text comes from getResourceString, so a key-specific string overrides the
            // default one when key resources are enabled.
            emptyTextView.setText(getResourceString("no_entities_remaining"));
        }

        View reportToolbar = getView().findViewById(R.id.report_toolbar);
        if (reportToolbar != null) {
            // The toolbar is shown only when both reporting and the reporting toolbar are enabled;
            // otherwise it keeps the visibility set in its layout.
            if (LucidPlayer.getInstance().enableReporting() && LucidPlayer.getInstance().enableReportingToolbar()) {
                reportToolbar.setVisibility(View.VISIBLE);
                Button reportButton = (Button) reportToolbar.findViewById(R.id.report_button);
                reportButton.setOnClickListener(
                    new Button.OnClickListener() {
                        public void onClick(View v) {
                            doSubmitReport();
                        }
                    });
            }            
        }
        
        mAdapter = new EntityAdapter(getActivity());
        // This first load is followed by another reload in onResume, which runs
        // refreshData(false).
        mAdapter.setEntities(getEntities());
        
        setListAdapter(mAdapter);
    }


    @Override
    public void onResume() {
        L.d(LOG_TAG, "onResume...");
        super.onResume();
        // Registering here and unregistering in onPause means events are only handled while the
        // fragment is resumed.
        getPlayerKey().registerEventListener(this, "restart");
        getPlayerKey().registerEventListener(this, "entities_discarded");
        getPlayerKey().registerEventListener(this, "entities_restored");
        // Passing false keeps an active search filter instead of replacing it with a fresh load.
        refreshData(false);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getPlayerKey().unregisterEventListener(this);
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.entity_list_fragment, container, false);
        return view;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // The pager's id list comes from its own query and may contain more entities than the list
        // shows (in ALL mode). The clicked id is read from the adapter, so a click on a filtered
        // list still picks the right entity.
        List<Entity> entities = getEntitiesForPager();

        // Open the entity pager at the clicked entity, with the pager entity ids
        int entityId = (int) mAdapter.getItemId(pos);
        ArrayList<Integer> entityIds = new ArrayList<>();
        for (Entity entity: entities) {
            entityIds.add(entity.getId());
        }
        
        Intent intent = new Intent(getActivity(), EntityPagerActivity.class);
        intent.putExtra("entity_id", entityId);
        intent.putIntegerArrayListExtra("entity_ids", entityIds);
        startActivity(intent);
    }

    /* AppEventListener */
    
    @Override
    public void onEvent(String key, AppEvent e) {
        // All three keys reload the data with restart=true, which also drops any search filter;
        // only "restart" scrolls back to the top. For example, "entities_discarded" reloads but
        // keeps the scroll position.
        boolean restartLoader = false;
        boolean scrollToTop = false;        
        if ("restart".equals(key)) {
            restartLoader = true;
            scrollToTop = true;
        } else if ("entities_discarded".equals(key)) {
            restartLoader = true;
        } else if ("entities_restored".equals(key)) {
            restartLoader = true;
        }
        if (restartLoader) {
            L.d(LOG_TAG, "onEventChanged, key: " + key + " - restarting loader..");
            refreshData(true);
            if (scrollToTop) {
                scrollToTop();
            }
        }
    }

    // Callbacks
    
    protected void onSearchSubmit(boolean filtered) {
        // Subclasses can override this hook; here it only logs.
        L.d(LOG_TAG, "onSearchSubmit, filtered: " + filtered);
    }
    
    protected void doSubmitReport() {
        // send entity_id iff there is a single entity remaining...
        L.d(LOG_TAG, "doSubmitReport...");
        Intent i = new Intent(getActivity(), ReportInputActivity.class);
        // The count is taken from the adapter's current list, so a search filter that leaves
        // exactly one match also sends that entity's id.
        if (mAdapter.getCount() == 1) {
            int entityId = (int) mAdapter.getItemId(0);
            i.putExtra("entity_id", entityId);
        }
        startActivity(i);        
    }
    
    // Helpers...

    private List<Entity> getEntities() {
        // Loads only the ids in the key's remaining set. If the query throws, the exception is
        // swallowed and null is returned; the adapter's getCount treats a null list as empty.
        Set<Integer> filterSet = getPlayerKey().getEntitiesRemainingIdSet();
        List<Entity> entities = null;
        try {
            QueryBuilder<Entity, Integer> qb = getHelper().getEntityDao().queryBuilder();
            qb.where().in("_id", filterSet);
            entities = getHelper().getEntityDao().query(qb.prepare());
        } catch (SQLException e) {
        }
        return entities;
    }

    private List<Entity> getEntitiesForPager() {
        Set<Integer> entityIdSet;
        // In ALL pager mode the pager can page through every entity in the key; otherwise it pages
        // only through the remaining ones.
        if (LucidPlayer.getInstance().getEntityPagerMode() == LucidPlayer.EntityPagerMode.ALL) {
            entityIdSet = getPlayerKey().getEntitiesIdSet();
        } else {
            entityIdSet = getPlayerKey().getEntitiesRemainingIdSet();
        }
        List<Entity> entities = null;
        try {
            QueryBuilder<Entity, Integer> qb = getHelper().getEntityDao().queryBuilder();
            qb.where().in("_id", entityIdSet);
            entities = getHelper().getEntityDao().query(qb.prepare());
        } catch (SQLException e) {
        }
        return entities;
    }

    /* 
     * Reloads the entities unless a filter is active; a restart reloads and clears the filter.
     */
    private void refreshData(boolean restart) {
        // setEntities clears the filter state, so forcing a reload with restart=true also discards
        // the active search results. The list is marked invalid before the swap and changed after
        // it.
        if (!mAdapter.isFiltered() || restart) {
            mAdapter.notifyDataSetInvalidated();
            mAdapter.setEntities(getEntities());
            mAdapter.notifyDataSetChanged();
        }
    }
    
    private void scrollToTop() {
        // Events can arrive when the fragment has no view; getListView would fail then, so
        // scrolling is skipped.
        if (getView() != null) {
            getListView().setSelectionAfterHeaderView();
        }
    }    
    
    private String getAssetsPath(String assetName) {
        Key key = LucidPlayer.getInstance().getSelectedKey();
        // The asset name is appended directly, so callers supply the leading slash. For example, a
        // key with no media path named "k" and asset "/thumbs/a.jpg" gives "k/thumbs/a.jpg".
        String mediaPath = key.getMediaPath();
        if (StringUtils.isEmpty(mediaPath)) {
            mediaPath = key.getName();
        }
        return mediaPath.concat(assetName);
    }

    private void showImageViewer(byte itemType, int itemId) {
        try {
            // Looks up the entity for its name and its image list, then starts the viewer at the
            // first image. Failures are logged and no activity is started.
            Entity entity = getHelper().getEntityDao().queryForId(itemId);
            List<EntityImage> entityImages = getHelper().getEntityImageDao().getImagesForEntity(itemId);
            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("title", entity.getName());
            intent.putParcelableArrayListExtra("images", new ArrayList<>(entityImages));
            intent.putExtra("index", 0);
            startActivity(intent);
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
        }
    }

    private String getResourceString(String stringId) {
        int resId = 0;
        // Lookup order: the key's prefix plus the id, then the bare id, then R.string.not_found.
        // For example, with prefix "p_", "no_entities_remaining" first tries
        // "p_no_entities_remaining".
        if (LucidPlayer.getInstance().useKeyResources()) {
            String prefix = getResourcePrefix();
            if (StringUtils.isNotEmpty(prefix)) {
                resId = getResourceIdentifier(prefix.concat(stringId), "string");
            }
        }
        if (resId == 0) {
            resId = getResourceIdentifier(stringId, "string");
        }
        return resId != 0 ? getString(resId) : getString(R.string.not_found);
    }

    private String getResourcePrefix() {
        int resId = 0;
        // The prefix is itself a string resource named after the selected key's name plus
        // "_prefix". It is empty when there is no selected key or no such resource.
        if (LucidPlayer.getInstance().getSelectedKey() != null) {
            resId = getResourceIdentifier(LucidPlayer.getInstance().getSelectedKey().getName().concat("_prefix"), "string");
        }
        return resId != 0 ? getString(resId) : "";
    }

    private int getResourceIdentifier(String name, String defType) {
        // getIdentifier returns 0 when no resource matches, which both callers treat as "not
        // found".
        return getResources().getIdentifier(name, defType, getActivity().getPackageName());
    }

    /* ImageLoadingListener Callbacks */
    
    @Override
    public void onLoadingStarted(String imageUri, ImageView view) {
        // Both listener methods only log at verbose level.
        L.v(LOG_TAG, "onLoadingStarted, path: " + imageUri);        
    }

    @Override
    public void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage) {
        L.v(LOG_TAG, "onLoadingComplete, path: " + imageUri);        
    }

    /**
     * Position and length of a separator found in a string; -1 in both fields means none was
     * found.
     */
    private static class Match {
        int offset = -1;
        int len = -1;
    }
    
    /**
     * Static, so it is filled once and shared by every instance. Each entry is a separator from
     * R.array.italic_separators with a leading space added.
     */
    private static String[] _separators;

    // A grouping entity has no lowercase letters in the first word of its name
    private boolean isGroupingEntity(Entity entity) {
        boolean isGrouping = false;
        String entityName = entity.getName();
        // Only the first word of the name counts. A name is grouping when that word has no
        // lowercase letter, so "ABC def" is grouping, "Abc DEF" is not, and digits, punctuation
        // and an empty name also count as grouping.
        int i = entityName.indexOf(' ');
        if (i != -1) {
            entityName = entityName.substring(0, i);
        }
        for (char c: entityName.toCharArray()) {
            if (Character.isLetter(c) && Character.isLowerCase(c)) {
                return isGrouping;
            }
        }
        isGrouping = true;
        return isGrouping;
    }
    
    private String[] getSearchSeparators() {
        // Loaded lazily on the first request, after which the cached array is returned directly.
        if (_separators != null) {
            return _separators;
        } else {
            synchronized (this) {
                String[] separators = getResources().getStringArray(R.array.italic_separators);
                _separators = new String[separators.length];
                for (int i = 0; i < separators.length; i++) {                
                    // The added space means a separator only matches where a space comes before it
                    // in the text.
                    _separators[i] = " ".concat(separators[i]);
                }
                return _separators;
            }
        }
    }
    
    /**
     * Serves either the base list or the published filtered list through getEntities. It supplies
     * two row types (entity and grouping), a Filter over names and other names, and alphabet
     * sections for fast scroll.
     */
    public class EntityAdapter extends BaseAdapter implements Filterable, SectionIndexer {

        private LayoutInflater mInflater;
        private int mThumbDim;
        /**
         * The base list. Filtering always searches this list, never the previous filtered result.
         */
        private List<Entity> mEntities; 

        private Filter mFilter;
        private boolean mFiltered;
        private CharSequence mFilterConstraint;
        /**
         * Set only by publishResults and cleared by setEntities; while mFiltered is true, every
         * position-based method reads this list.
         */
        private List<Entity> mFilteredEntities;
        
        private static final int ENTITY_TYPE = 0;
        private static final int GROUPING_TYPE = 1;
        
        /**
         * The leading space is section 0, which matches empty names because compare turns them
         * into " ". This makes 27 sections in all.
         */
        private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private String[] mAlphabetArray;
        /**
         * Primary strength ignores case and accents, so "a", "A" and "á" all fall in the "A"
         * section.
         */
        private Collator mCollator;
        
        /**
         * Maps an entity id to its assigned tint colour; allocated only when colorGroupingEntities
         * is true.
         */
        private SparseIntArray groupColors;
        
        public EntityAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The thumbnail size, 70 density-independent pixels converted to pixels, is passed to
            // the image loader.
            mThumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
            
            mAlphabetArray = new String[ALPHABET.length()];
            for (int k = 0; k < ALPHABET.length(); k++) {
                mAlphabetArray[k] = Character.toString(ALPHABET.charAt(k));
            }
            
            mCollator = Collator.getInstance();
            mCollator.setStrength(Collator.PRIMARY);
            
            if (colorGroupingEntities) {
                groupColors = new SparseIntArray();
            }
        }

        public void setEntities(List<Entity> entities) {
            mEntities = entities;
            // Any filter is dropped, so the list shows the new entities unfiltered, even if the
            // search box still holds text.
            if (mFiltered) {
                mFiltered = false;
                mFilterConstraint = null;
                mFilteredEntities = null;
            }
        }
        
        private List<Entity> getEntities() {
            return mFiltered ? mFilteredEntities : mEntities;
        }
        
        public boolean isFiltered() {
            return mFiltered;
        }
        
        public CharSequence getFilterConstraint() {
            return mFilterConstraint;
        }

        // @Override: BaseAdapter
        public int getCount() {
            return getEntities() != null ? getEntities().size() : 0;
        }
        
        public Object getItem(int pos) {
            // Positions outside 0..count-1 give null here and 0 from getItemId instead of
            // throwing.
            return (pos >= 0 && pos < getCount()) ? getEntities().get(pos) : null;
        }
        
        public long getItemId(int pos) {
            return (pos >= 0 && pos < getCount()) ? getEntities().get(pos).getId() : 0;
        }
        
        // @Note: view-types
        
        @Override
        public int getItemViewType(int pos) {
            Entity entity = getEntities().get(pos);
            // Entities whose getEntityType() returns 2 use the grouping row layout; all others use
            // the entity row.
            return (entity.getEntityType() == 2) ? GROUPING_TYPE : ENTITY_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns. The ListView uses
            // this to keep separate recycle pools, so convertView always matches the row's type.
            return 2;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(pos);
            View view = convertView;
            // A recycled view already has the right layout for this type, so only binding is
            // needed. The bind methods must reset every field, because a recycled view keeps the
            // last row's state.
            if (view == null) {
                if (viewType == GROUPING_TYPE) {
                    view = newGroupingView(parent);
                } else {
                    view = newEntityView(parent);
                }
            }
            if (viewType == GROUPING_TYPE) {
                bindGroupingView(view, getEntities().get(pos));
            } else {
                bindEntityView(view, getEntities().get(pos));
            }
            return view;
        }
           
        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new Filter() {
                    protected Filter.FilterResults performFiltering(CharSequence constraint) {
                        // This runs on a worker thread. An empty constraint leaves results.values
                        // null, which publishResults treats as clearing the filter. For example,
                        // "ro" matches "Rose" because names are lowercased before the substring
                        // test.
                        String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                        FilterResults results = new Filter.FilterResults();
                        if (StringUtils.isNotEmpty(filterString)) {
                            List<Entity> values = new ArrayList<Entity>();
                            int count = mEntities != null ? mEntities.size() : 0;
                            for (int i = 0; i < count; i++) {
                                Entity entity = mEntities.get(i);
                                if (contains(entity.getName(), filterString) || contains(entity.getOtherName(), filterString)) {
                                    values.add(mEntities.get(i));
                                }
                            }
                            results.count = values.size();
                            results.values = values;
                        }
                        return results;
                    }

                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // A non-empty constraint with no matches still counts as filtered and
                        // shows zero rows.
                        mFiltered = (results.values != null);
                        mFilteredEntities = (List<Entity>) results.values;
                        mFilterConstraint = constraint;
                        notifyDataSetChanged();
                    }
                };
            }
            return mFilter;
        }
        
        /////////////////////////////////////////////////////////////////////////////////////////
        // SectionIndexer
        /////////////////////////////////////////////////////////////////////////////////////////
        
        public int getPositionForSection(int section) {
            // Given the section (letter based on ALPHABET index), return the index position for list
            if (section >= mAlphabetArray.length) {
                return -1;
            }
            // A lower-bound binary search for the first row whose first letter collates equal to
            // or after the letter. It assumes rows are in first-letter order. Example: rows
            // A,B,B,C with letter "B": pos 2 is equal, so end=2 and pos=1; pos 1 is equal, so
            // end=1 and pos=0; "A" is smaller, so start=1 and pos=1, and the loop exits returning
            // 1. An empty list returns 0, and a letter after every row returns size.
            String letter = mAlphabetArray[section];
            int size = getCount();
            int start = 0;
            int end = size;
            // Binary search to find index of section
            int pos = (start + end) / 2;
            while (pos < end) {
                String name = ((Entity) getItem(pos)).getName();
                int compare = compare(name, letter);
                if (compare != 0) {
                    // mCollator returns < 0 if name is before letter based on ALPHABET
                    if (compare < 0) {
                        start = pos + 1;
                        // Every remaining row is before the letter, so the section starts past the
                        // end of the list.
                        if (start >= size) {
                            pos = size;
                            break;
                        }
                    } else {
                        end = pos;
                    }
                    pos = (start + end) / 2;
                } else {
                    // On an equal match, the search keeps moving left until start reaches pos, so
                    // it finds the first equal row rather than any equal row.
                    if (start == pos) {
                        break;
                    } else {
                        end = pos;
                        pos = (start + end) / 2;
                    }
                }
            }
            return pos;
        }

        public int getSectionForPosition(int position) {
            // Return the right letter (section) from ALPHABET based on the index (position)
            
            // Get the item name located at the given position in the list
            int size = getCount();
            if (position >= size) {
                return 0;
            }
            // A linear scan over the 27 letters; the first collator-equal letter wins. A name
            // whose first character matches no letter, such as a digit, maps to section 0.
            String name = ((Entity) getItem(position)).getName();
            for (int i = 0; i < mAlphabetArray.length; i++) {
                int compare = compare(name, mAlphabetArray[i]);
                if (compare == 0) {
                    return i;
                }
            }
            return 0;
        }

        public Object[] getSections() {
            // Return all sections objects as an array
            return mAlphabetArray;
        }
        
        @Override
        public boolean isEnabled(int pos) {
            // Grouping rows are disabled, so they can't be clicked and onListItemClick only
            // receives entity rows.
            int viewType = getItemViewType(pos);
            return viewType == ENTITY_TYPE;
        }

        private synchronized int getColorForGroup(int entityId) {
            int groupColor = -1;
            if (colorGroupingEntities) {
                // Colours are assigned in order of first request and cycle through div_colors.
                // With three colours, the fourth distinct group gets colors[0]. An id keeps its
                // colour for the adapter's lifetime.
                groupColor = groupColors.get(entityId, -1);
                if (groupColor == -1) {
                    int nextIndex = groupColors.size();
                    int[] colors = getResources().getIntArray(R.array.div_colors);
                    groupColor = colors[nextIndex % colors.length];
                    groupColors.put(entityId, groupColor);
                }
                L.d(LOG_TAG, "getColorForGroup, entityId: " + entityId + ", color: "  + groupColor);
            }
            return groupColor;
        }
        
        /////////////////////////////////////////////////////////////////////////////////////////
        // Entity Row's
        /////////////////////////////////////////////////////////////////////////////////////////
        
        private void bindEntityView(View view, Entity entity) {
            final TextView itemName = ((TextView) view.findViewById(R.id.item_name));
            final TextView itemDesc = ((TextView) view.findViewById(R.id.item_description));
            final ImageView thumbImg = ((ImageView) view.findViewById(R.id.thumb_img));
            // This checks the name-based grouping test, not the view type. Rows that aren't
            // grouping clear the filter so a recycled row does not keep the previous row's tint.
            if (colorGroupingEntities) {
                LinearLayout bgLayout = (LinearLayout) view.findViewById(R.id.bg_layout);
                if (isGroupingEntity(entity)) {
                    int color = getColorForGroup(entity.getId());
                    Drawable background = bgLayout.getBackground();
                    background.setColorFilter(color != -1 ? new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY) : null); 
                } else {
                    bgLayout.getBackground().setColorFilter(null);
                }
            }
           
            final int entityId = entity.getId();
            itemName.setText(entity.getName());
            // The description is hidden and cleared when the other name is blank, so a recycled
            // row does not show stale text.
            if (StringUtils.isNotBlank(entity.getOtherName())) {
                if (LucidPlayer.getInstance().italiciseOtherName()) {
                    itemDesc.setText(getItalicisedSpannable(entity.getOtherName()));
                } else {
                    itemDesc.setText(entity.getOtherName());
                }
                itemDesc.setVisibility(View.VISIBLE);
            } else {
                itemDesc.setText("");
                itemDesc.setVisibility(View.GONE);
            }
            
            if (entity.getHasImages()) {
                // Thumbnails sit under the key's media path in a thumbs folder. The click listener
                // captures this row's id, so a recycled view opens the right entity.
                String thumbPath = getAssetsPath("/thumbs/" + entity.getThumbnailPath());

                ImageLoader.getInstance().loadImage(thumbPath, thumbImg, mThumbDim);                
                
                thumbImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageViewer((byte) 3, entityId);
                    }
                });
                thumbImg.setVisibility(View.VISIBLE);
                view.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
            } else {
                // The image and listener are cleared so a recycled row neither shows nor opens the
                // previous entity's image. INVISIBLE keeps the thumbnail area's space, so rows
                // with and without images stay aligned.
                thumbImg.setImageDrawable(null);
                thumbImg.setOnClickListener(null);
                thumbImg.setVisibility(View.GONE);
                view.findViewById(R.id.thumb_layout).setVisibility(View.INVISIBLE);
            }
        }
        
        /////////////////////////////////////////////////////////////////////////////////////////
        // Grouping Row's
        /////////////////////////////////////////////////////////////////////////////////////////
        
        protected void bindGroupingView(View view, Entity entity) {
            TextView itemName = ((TextView) view.findViewById(R.id.item_name));
            itemName.setText(entity.getName());
        }

        private View newEntityView(ViewGroup parent) {
            return mInflater.inflate(R.layout.entity_list_row, parent, false);
        }
        
        private View newGroupingView(ViewGroup parent) {
            return mInflater.inflate(R.layout.entity_group_row, parent, false);
        }

        /**
         * Compare the first character of a string (a space if the string is empty) with a section
         * letter using the current mCollator.
         * 
         * @param str1
         *            String whose first character is compared
         * @param str2
         *            Section letter to compare with
         * @return Collator comparison result.
         */
        private int compare(String str1, String str2) {
            // Only the first character is compared. An empty name is compared as a space, which
            // matches section 0.
            String first = "";
            if (str1.length() == 0) {
                first = " ";
            } else {
                first = str1.substring(0, 1);
            }
            return mCollator.compare(first, str2);
        }
        
        private boolean contains(String field, String filterString) {
            // A blank field never matches. The field is lowercased with the default locale to
            // match the lowercased constraint.
            return (StringUtils.isBlank(field) ? false : (field.toLowerCase().contains(filterString)));
        }
        
        private Spannable getItalicisedSpannable(String value) {
            SpannableString content = new SpannableString(value);
            // If a separator is found, both sides are italicised and the separator itself stays
            // upright. For example, a 12-character value with a 5-character separator at offset 5
            // is italic over 0–5 and 10–12. Otherwise the whole value is italic.
            Match sep = searchSeparator(value, 0);
            if (sep.offset != -1) {
                content.setSpan(new StyleSpan(Typeface.ITALIC), 0, sep.offset, 0);
                content.setSpan(new StyleSpan(Typeface.ITALIC), sep.offset + sep.len, value.length(), 0);                    
            } else {
                content.setSpan(new StyleSpan(Typeface.ITALIC), 0, value.length(), 0);
            }
            return content;
        }
        
        private Match searchSeparator(String source, int offset) {
            Match m = new Match();
            String[] separators = getSearchSeparators();
            // Separators are tried in array order, and the first one present wins even if another
            // occurs earlier in the string. Only its first occurrence from offset is used.
            for (String separator : separators) {
                int i = source.indexOf(separator, offset);
                // A match at index 0 is ignored, so a value that starts with a separator is
                // treated as having none.
                if (i > 0) {
                    m.offset = i;
                    m.len = separator.length();
                    break;
                }
            }                
            return m;
        }
    }

}
