/*
 * Shows the features listed by the current player key as expandable groups, each opening into its
 * states, and lets the user select states or open fact sheets and image viewers. refreshData
 * queries the features whose ids are in getFeatureIdSet and hands them to FeatureTreeAdapter,
 * which loads each group's states only when the list first asks for its child count. Selection
 * state lives on the player key, not in the adapter, so every bind asks the key again and every
 * change ends in notifyDataSetChanged. The adapter is built in onActivityCreated, before onResume
 * registers for key events and calls refreshData; onPause unregisters again.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ItemClickListener;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidExpandableListFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FeaturesFragment extends LucidExpandableListFragment
        implements AppEventManager.AppEventListener, StateSelectionListener {

    private final String LOG_TAG = FeaturesFragment.class.getSimpleName();

    protected FeatureTreeAdapter mTreeAdapter;
    protected Handler mHandler;
    protected ItemClickListener mItemClickListener;

    /**
     * Parent id taken from the "parent_id" argument, or -1 when the fragment was created without
     * arguments.
     */
    private int mParentId;

    /**
     * Stores the parent id in the argument bundle under the same "parent_id" key that onCreate
     * reads back.
     */
    static FeaturesFragment newInstance(int parentId) {
        Bundle args = new Bundle();
        args.putInt("parent_id", parentId);

        FeaturesFragment f = new FeaturesFragment();
        f.setArguments(args);

        return f;
    }

    public FeaturesFragment() {
        // Handler bound to the main looper whatever thread builds the fragment.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParentId = getArguments() != null ? getArguments().getInt("parent_id") : -1;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feature_menu, menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is set only when the host activity implements it; otherwise both click
        // handlers skip forwarding and return their defaults.
        if (activity instanceof ItemClickListener) {
            mItemClickListener = (ItemClickListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ExpandableListView lv = getListView();
        // Rows draw their own up, down or right arrows in bindFeatureView, so the built-in group
        // indicator is removed.
        lv.setGroupIndicator(null);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setCacheColorHint(Color.TRANSPARENT);

        // The adapter must exist before onResume, because refreshData calls it there without a
        // null check.
        setListAdapter(mTreeAdapter = new FeatureTreeAdapter(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration is matched by the single unregister call in onPause, so events reach
        // the fragment only while it is resumed.
        getPlayerKey().registerEventListener(this, "restart");
        getPlayerKey().registerEventListener(this, "features_discarded");
        getPlayerKey().registerEventListener(this, "features_restored");

        L.d(LOG_TAG, "onResume, restarting loader..");
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();

        getPlayerKey().unregisterEventListener(this);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        L.d(LOG_TAG, "setMenuVisibility(): visible: " + visible);

        // Reloads when the page becomes visible, but only once a view exists to show the data.
        if (visible && getView() != null) {
            refreshData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.features_available_fragment, container, false);
    }

    @Override
    public boolean onGroupItemClick(ExpandableListView l, View v, int pos, long id) {

        boolean handled = false;

        L.d(LOG_TAG, "onGroupItemClick, pos: " + pos + ", id: " + id);

        if (mItemClickListener != null) {
            // Group ids are feature ids, because FeatureTreeAdapter.getGroupId returns
            // Feature.getId().
            int featureId = (int) mTreeAdapter.getGroupId(pos);
            if (featureId >= 0) {
                try {
                    int featureType = getFeatureDao().getFeatureType(featureId);
                    // only leaf features (type 2) open on click, others expand/collapse
                    if (featureType == 2) {
                        // Item type 1 marks a feature id here; child clicks and the image viewer
                        // use 2 for state ids.
                        mItemClickListener.itemClicked((byte) 1, featureId);
                        handled = true;
                    }
                } catch (SQLException e) {
                    L.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
                }
            }
        }

        return handled;
    }

    @Override
    public boolean onChildItemClick(ExpandableListView l, View v, int gpos, int cpos, long id) {

        L.d(LOG_TAG, "onChildItemClick, gpos: " + gpos + ", cpos: " + cpos + ", id: " + id);

        if (mItemClickListener != null) {
            int stateId = (int) mTreeAdapter.getChildId(gpos, cpos);
            if (stateId >= 0) {
                try {
                    // A state with a fact sheet is forwarded to the host; otherwise the click
                    // toggles it, e.g. state 42 not selected leads to onStateSelected(42, true),
                    // the same path the row checkbox takes.
                    if (getStateDao().hasFactSheet(stateId)) {
                        mItemClickListener.itemClicked((byte) 2, stateId);
                    } else {
                        boolean selected = isStateSelected(stateId);
                        onStateSelected(stateId, !selected);
                    }
                } catch (SQLException e) {
                    L.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
                }
            }
        }
        // Child clicks are always reported as handled, even when no listener is set.
        return true;
    }

    @Override
    public void onStateSelected(int stateId, boolean selected) {
        if (selected) {
            getPlayerKey().selectState(getApplicationContext(), stateId);
        } else {
            getPlayerKey().unselectState(getApplicationContext(), stateId);
        }
        mTreeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(String key, AppEvent e) {

        boolean refresh = false;
        boolean scrollToTop = false;

        if ("restart".equals(key)) {
            scrollToTop = refresh = true;
        } else if ("features_discarded".equals(key)) {
            refresh = true;
        } else if ("features_unscoped".equals(key)) {
            refresh = true;
        } else if ("features_restored".equals(key)) {
            refresh = true;
        }

        if (refresh) {
            L.d(LOG_TAG, "onEventChanged, key: "  + key + " - restarting loader..");
            refreshData();

            if (scrollToTop) {
                scrollToTop();
            }
        }
    }

    /**
     * Invalidates first, then swaps the data, which also empties the cached state lists, then
     * notifies so the list rebuilds and states are queried again on demand.
     */
    protected void refreshData() {
        mTreeAdapter.notifyDataSetInvalidated();
        mTreeAdapter.setFeatureData(getFeatures());
        mTreeAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null if the query fails; getGroupCount turns a null list into zero groups.
     */
    private List<Feature> getFeatures() {
        List<Feature> features = null;

        // Only ids in the page's feature set are loaded.
        Set<Integer> filterSet = getFeatureIdSet();
        try {
            QueryBuilder<Feature, Integer> qb = getFeatureDao().queryBuilder();
            qb.where().in("_id", filterSet);
            features = getFeatureDao().query(qb.prepare());
        } catch (SQLException e) {
            // ignore..
        }

        return features;
    }

    /**
     * The ids of the features this page lists: the available ones.
     */
    protected Set<Integer> getFeatureIdSet() {
        return getPlayerKey().getFeaturesAvailableIdSet();
    }

    /**
     * Loads the states whose feature_id column equals featureId, or returns null if the query
     * fails.
     */
    private List<State> getStates(int featureId) {
        List<State> states = null;

        try {
            QueryBuilder<State, Integer> qb = getStateDao().queryBuilder();
            qb.where().eq("feature_id", featureId);
            states = getStateDao().query(qb.prepare());
        } catch (SQLException e) {
            // ignore..
        }

        return states;
    }

    private boolean isFeatureSelected(int featureId) {
        return getPlayerKey().isFeatureSelected(featureId);
    }

    private boolean isStateSelected(int stateId) {
        return getPlayerKey().isStateSelected(stateId);
    }

    public void collapseAll() {

        if (getView() != null) {

            ExpandableListView list = getListView();

            // Collapses every group the adapter currently reports; does nothing before the view
            // exists.
            int groups = list.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < groups; i++) {
                list.collapseGroup(i);
            }
        }
    }

    public void scrollToTop() {

        if (getView() != null) {

            // Moves the selection to the first item after any header views.
            getListView().setSelectionAfterHeaderView();
        }
    }

    public void expandAndScrollToFeature(int featureId) {

        if (getView() != null) {

            // Returns -1 when the feature is not in the current list, in which case nothing is
            // expanded or scrolled.
            int groupPos = getGroupPosition(featureId);
            L.d(LOG_TAG, "groupPos: " + groupPos);

            if (groupPos != -1) {
                ExpandableListView list = getListView();
                list.expandGroup(groupPos);

                // setSelectionFromTop needs a flat position, which counts the visible children of
                // expanded groups before this one; e.g. with no headers and group 0 expanded to 3
                // states, group 1 sits at flat position 4.
                long packedPos = ExpandableListView.getPackedPositionForGroup(groupPos);
                int flatPos = list.getFlatListPosition(packedPos);

                L.d(LOG_TAG, "flatPos: " + flatPos);

                list.setSelectionFromTop(flatPos, 0);
            }
        }
    }

    /**
     * Linear scan comparing each group id with featureId; the first match wins.
     */
    private int getGroupPosition(int featureId) {
        int groupPos = -1;
        ExpandableListView list = getListView();

        int groupCount = list.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            long groupId = list.getExpandableListAdapter().getGroupId(i);
            if (groupId == featureId) {
                groupPos = i;
                break;
            }
        }

        return groupPos;
    }

    private void showImageViewer(byte itemType, int itemId) {

        try {
            // Loads the state for its name and then its images, and opens the viewer on the first
            // image.
            State state = getStateDao().queryForId(itemId);
            String title = state.getName();

            List<StateImage> images = getLucidActivity()
                    .getHelper()
                    .getStateImageDao()
                    .getImagesForState(state.getId());

            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
            intent.putExtra("title", title);
            // The images are copied into an ArrayList because putParcelableArrayListExtra accepts
            // only that type.
            intent.putParcelableArrayListExtra("images", new ArrayList<StateImage>(images));
            intent.putExtra("index", 0); // default to first

            startActivity(intent);

        } catch (SQLException e) {
            L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
        }
    }

    /**
     * Prefixes a path with the selected key's media path, or with the key name when the media path
     * is empty; the two are joined without a separator, so callers pass paths starting with "/",
     * e.g. "/thumbs/a.jpg".
     */
    private String getAssetsPath(String path) {
        Key key = LucidPlayer.getInstance().getSelectedKey();
        String mediaPath = key.getMediaPath();
        if (StringUtils.isEmpty(mediaPath)) {
            mediaPath = key.getName();
        }
        return mediaPath.concat(path);
    }

    /**
     * Returns null if the helper cannot supply the DAO, instead of throwing; getStateDao below
     * works the same way.
     */
    public FeatureDao getFeatureDao() {
        FeatureDao dao = null;
        try {
            dao = getLucidActivity().getHelper().getFeatureDao();
        } catch (SQLException e) {
            // ignore..
        }
        return dao;
    }

    public StateDao getStateDao() {
        StateDao dao = null;
        try {
            dao = getLucidActivity().getHelper().getStateDao();
        } catch (SQLException e) {
            // ignore..
        }
        return dao;
    }

    //
    // Inner classes
    //

    public class FeatureTreeAdapter extends BaseExpandableListAdapter {

        /**
         * Group view types, so recycled group rows are handed back only to rows of the same kind;
         * features of type 3 are drawn as divider rows.
         */
        private static final int FEATURE_TYPE = 0;
        private static final int GROUPING_TYPE = 1;

        private List<Feature> mFeatureData;
        /**
         * Keyed by group position, not feature id, which is why setFeatureData clears it whenever
         * the feature list is replaced.
         */
        private SparseArray<List<State>> mStateData;

        private LayoutInflater mInflater;
        private int mThumbDim;

        public FeatureTreeAdapter(Context context) {

            mFeatureData = new ArrayList<>();
            mStateData = new SparseArray<>();

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Thumbnail size, 70 density-independent pixels converted to pixels for this screen.
            mThumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
        }

        private void setFeatureData(List<Feature> featureData) {
            mFeatureData = featureData;
            mStateData.clear();
        }

        public Object getChild(int groupPos, int childPos) {
            // Reads the cache that getChildrenCount fills for the group; no query is made here.
            return mStateData.get(groupPos).get(childPos);
        }

        public long getChildId(int groupPos, int childPos) {
            return mStateData.get(groupPos).get(childPos).getId();
        }

        public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = newStateView(isLastChild, parent);
            }
            bindStateView(view, mStateData.get(groupPos).get(childPos), isLastChild);

            return view;
        }

        public int getChildrenCount(int groupPos) {
            // states are loaded lazily per group and cached
            List<State> states = mStateData.get(groupPos);
            if (states == null) {
                int featureId = (int) getGroupId(groupPos);
                // A group with no states stores an empty list, so it is not queried again until
                // the next refresh.
                mStateData.put(groupPos, states = getStates(featureId));
            }
            return states.size();
        }

        public Object getGroup(int groupPos) {
            return mFeatureData.get(groupPos);
        }

        public int getGroupCount() {
            return mFeatureData != null ? mFeatureData.size() : 0;
        }

        public long getGroupId(int groupPos) {
            return mFeatureData.get(groupPos).getId();
        }

        @Override
        public int getGroupType(int groupPos) {
            Feature feature = mFeatureData.get(groupPos);
            // Feature type 3 becomes a divider row; every other type gets an ordinary feature row.
            return (feature.getFeatureType() == 3 ? GROUPING_TYPE : FEATURE_TYPE);
        }

        @Override
        public int getGroupTypeCount() {
            // Must equal the number of distinct values getGroupType returns, so that convertView
            // always matches the row kind.
            return 2;
        }

        /**
         * A new row is inflated only when no recycled view is given, but it is bound again on
         * every call.
         */
        public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
            int groupType = getGroupType(groupPos);
            View view = convertView;
            if (view == null) {
                if (groupType == GROUPING_TYPE) {
                    view = newGroupingView(parent);
                } else {
                    view = newFeatureView(isExpanded, parent);
                }
            }
            if (groupType == GROUPING_TYPE) {
                bindGroupingView(view, mFeatureData.get(groupPos));
            } else {
                bindFeatureView(view, mFeatureData.get(groupPos), isExpanded);
            }
            return view;
        }

        /**
         * Ids are database ids from features and states, so they stay tied to the same item across
         * refreshes.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Children must be selectable so child clicks reach onChildItemClick.
         */
        public boolean isChildSelectable(int groupPos, int childPos) {
            return true;
        }

        //
        // View Bindings
        //

        protected void bindGroupingView(View view, final Feature feature) {
            // Divider rows show only the feature name.
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            ImageView rightArrow = (ImageView) view.findViewById(R.id.right_arrow);

            itemName.setText(feature.getName());
        }

        protected void bindFeatureView(View view, final Feature feature, boolean isExpanded) {
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            ImageView rightArrow = (ImageView) view.findViewById(R.id.right_arrow);

            itemName.setText(feature.getName());

            // Blue arrows mark selected features; type 2 features, which open on click, get a
            // right arrow, and the others show up or down by their expanded state.
            boolean isSelected = isFeatureSelected(feature.getId());
            if (feature.getFeatureType() == 2) {
                rightArrow.setImageResource(isSelected ? R.drawable.right_arrow_blue : R.drawable.right_arrow_grey);
            } else if (isExpanded) {
                rightArrow.setImageResource(isSelected ? R.drawable.up_arrow_blue : R.drawable.up_arrow_grey);
            } else {
                rightArrow.setImageResource(isSelected ? R.drawable.down_arrow_blue : R.drawable.down_arrow_grey);
            }
        }

        protected void bindStateView(View view, final State state, boolean isLastChild) {
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            StateCheckBox checkBox = (StateCheckBox) view.findViewById(R.id.check_box);
            ImageView thumbImg = (ImageView) view.findViewById(R.id.thumb_img) ;

            final int stateId = state.getId();
            itemName.setText(state.getName());

            // The checkbox carries the state id and reports toggles to this fragment's
            // onStateSelected.
            checkBox.setStateId(stateId);
            checkBox.setStateSelectionListener(FeaturesFragment.this);
            checkBox.setChecked(isStateSelected(stateId));

            if (state.getHasImages()) {

                String thumbPath = state.getThumbnailPath();
                // Thumbnails live under the key's media path in a "thumbs" folder, e.g. the
                // thumbnail "a.jpg" of a key with media path "m" is loaded from "m/thumbs/a.jpg".
                String path = getAssetsPath("/thumbs/" + thumbPath);

                ImageLoader.getInstance().loadImage(path, thumbImg, mThumbDim);

                thumbImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageViewer((byte) 2, stateId);
                    }
                });

                thumbImg.setVisibility(View.VISIBLE);
                view.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
            } else {
                // Rows are recycled, so the previous state's thumbnail and click handler are
                // cleared when this state has no images.
                thumbImg.setImageDrawable(null);
                thumbImg.setOnClickListener(null);
                thumbImg.setVisibility(View.GONE);
                // INVISIBLE keeps the thumbnail area's space in the row, so the name stays where
                // it sits in rows that have images.
                view.findViewById(R.id.thumb_layout).setVisibility(View.INVISIBLE);
            }
        }

        //
        // View Generators
        //

        protected View newGroupingView(ViewGroup parent) {
            // Divider rows and feature rows use separate layouts, matching the two group view
            // types.
            return mInflater.inflate(R.layout.feature_list_divider, parent, false);
        }

        protected View newFeatureView(boolean isExpanded, ViewGroup parent) {
            return mInflater.inflate(R.layout.feature_list_row, parent, false);
        }

        protected View newStateView(boolean isLastChild, ViewGroup parent) {
            return mInflater.inflate(R.layout.feature_list_state_row, parent, false);
        }
    }
}
