package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.text.NewListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display the state item details. Displays name, fact sheet and images for a given state, allowing the user
 * to browse images for that state.
 *
 */
public class StateFragment extends LucidFragment implements ImageSelectionListener {

    /**
     * Stays -1 when the fragment has no arguments, and getState() then returns null without
     * querying.
     */
    private int mStateId;
    private List<StateImage> mImages;
    private ImagePageListener mPageListener;
    private ImagePagerAdapter mPagerAdapter;
    private ImageGestureListener mGestureListener;
    protected StateSelectionListener mStateSelectionListener;

    // UI items
    private TextView mItemName;
    private TextView mCaption;
    private TextView mStateName;
    private TextView mPageIndicator;
    private StateCheckBox mCheckBox;
    private ViewPager mPager;

    /**
     * Returns a new StateFragment instance for the provided state id.
     *
     * @param stateId the state id.
     *
     * @return the StateFragment instance.
     */
    static StateFragment newInstance(int stateId) {
        // The "state_id" key must match the one read back in onCreate.
        final Bundle args = new Bundle();
        args.putInt("state_id", stateId);

        final StateFragment f = new StateFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used instead of constructor parameters, so the id is still there when the
        // system recreates the fragment.
        mStateId = (getArguments() != null) ? getArguments().getInt("state_id") : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.state_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attach the state selection listener if required
        if (activity instanceof StateSelectionListener) {
            mStateSelectionListener = (StateSelectionListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialise view components
        mItemName = (TextView) getView().findViewById(R.id.item_name);
        mPager = (ViewPager) getView().findViewById(R.id.pager);
        mCaption = (TextView) getView().findViewById(R.id.caption);
        mPageIndicator = (TextView) getView().findViewById(R.id.page_indicator);
        mStateName = (TextView) getView().findViewById(R.id.state_name);
        mCheckBox = (StateCheckBox) getView().findViewById(R.id.check_box);

        try {
            // Set up fragment view based on the state data
            final State state = getState();

            if (state.getHasImages()) {
                // Get a list of images for the current state
                mImages = getHelper().getStateImageDao().getImagesForState(mStateId);

                // Attach a gesture listener to the pager
                mGestureListener = new ImageGestureListener();
                // The detector is fed the pager's touches so that a single tap on a page can open
                // the full-screen viewer.
                final GestureDetector gestureDetector = new GestureDetector(getActivity(), mGestureListener);

                // Configure the image view pager
                mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                // Keeps one page loaded on each side of the current page, so the neighbouring
                // images are ready when swiping.
                mPager.setOffscreenPageLimit(1);
                mPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        return gestureDetector.onTouchEvent(e);
                    }
                });

                // Show image captions if they exist for this state
                mCaption.setVisibility(hasCaptions() ? View.VISIBLE : View.GONE);

                // Configure the pager listener to update page indicators when content
                // is swiped
                mPageListener = new ImagePageListener();
                // Called by hand before the listener is registered because ViewPager does not
                // report the initial page 0. This fills in the caption and indicator for the first
                // image.
                mPageListener.onPageSelected(0);
                mPager.setOnPageChangeListener(mPageListener);

                // The "n of m" indicator is shown only when there are at least two images.
                mPageIndicator.setVisibility((mImages.size() > 1) ? View.VISIBLE : View.GONE);

                // Show the image gallery
                getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            } else {
                // Clear the image list and pager adapter
                mImages = new ArrayList<StateImage>();
                // Clears any adapter left on the pager when the state has no images.
                mPager.setAdapter(null);

                // Hide the image gallery
                getView().findViewById(R.id.gallery).setVisibility(View.GONE);
            }

            // Set data in the view components
            mItemName.setText(getFeatureName(state.getFeatureId()));
            mStateName.setText(state.getName());

            mCheckBox.setStateId(state.getId());
            mCheckBox.setStateSelectionListener(mStateSelectionListener);
            mCheckBox.setChecked(isStateSelected(state.getId()));

            // Set the fact sheet in a text view if it exists
            if (state.getHasFactSheet()) {
                final TextView factSheet = (TextView) getView().findViewById(R.id.fact_sheet);
                // The fact sheet path is built from the key's media folder. For example, media
                // path "k" and file "a.htm" give "k/text/a.htm".
                String path = getAssetsPath("/text/" + state.getFactSheetPath());
                String text = TextUtils.getTextFromAssets(getActivity(), path);
                // LinkMovementMethod on the next line is what makes links in the HTML respond to
                // taps.
                factSheet.setText(Html.fromHtml(text, null, new NewListTagHandler()));
                factSheet.setMovementMethod(LinkMovementMethod.getInstance());
                factSheet.setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.fact_sheet).setVisibility(View.GONE);
            }
        } catch (SQLException ex) {
        }
    }

    /**
     * Checks whether there are captions for the current state images. Used to determine whether to display the caption
     * text view.
     *
     * @return true if any images for the current state have captions, false otherwise.
     */
    private boolean hasCaptions() {
        // A null or empty image list counts as having no captions.
        if (mImages != null) {
            for (Image image : mImages) {
                if (StringUtils.isNotEmpty(image.getCaption())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the state for the currently displayed page.
     *
     * @return the state for the currently displayed page.
     */
    private State getState() {
        try {
            // A database error is reported as null, the same as a missing id.
            return (mStateId != -1) ? getHelper().getStateDao().getState(mStateId) : null;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Returns the name of the feature associated with the given id.
     *
     * @param featureId the id of the feature.
     *
     * @return the name of the feature.
     */
    private String getFeatureName(int featureId) {
        try {
            return getHelper().getFeatureDao().getFeatureName(featureId);
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Returns the name of the state with the given id.
     *
     * @param stateId the id of the state.
     *
     * @return the name of the state.
     */
    private String getStateName(int stateId) {
        try {
            return getHelper().getStateDao().getStateName(stateId);
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Returns the full assets path for the given relative path, based on the media path of the selected key (or its
     * name if no media path is set).
     *
     * @param path the relative asset path.
     * @return the full asset path.
     */
    private String getAssetsPath(String path) {
        Key key = LucidPlayer.getInstance().getSelectedKey();
        String mediaPath = key.getMediaPath();
        // Falls back to the key name as the folder when no media path is set.
        if (StringUtils.isEmpty(mediaPath)) {
            mediaPath = key.getName();
        }

        // No separator is inserted here, so the relative path must start with "/".
        return mediaPath.concat(path);
    }

    /**
     * Indicates whether the specified state is currently selected for search in the key.
     *
     * @param stateId the db id of the state.
     * @return true if the state is selected
     */
    private boolean isStateSelected(int stateId) {
        return getPlayerKey().isStateSelected(stateId);
    }

    /**
     * Callback to handle an image selection. Displays the selected image in the ImageViewer.
     *
     * @param position the position of the image within the image list.
     */
    @Override
    public void onImageSelected(int position) {
        // Launch the image view activity to display the selected picture
        final Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
        intent.putExtra("title", getStateName(mStateId));
        // Copied into an ArrayList because putParcelableArrayListExtra only accepts that type.
        // StateImage must therefore be Parcelable.
        intent.putParcelableArrayListExtra("images", new ArrayList<StateImage>(mImages));
        intent.putExtra("index", position);
        startActivity(intent);
    }

    /**
     * A ViewPager.OnPageChangeListener that updates the caption and page indicator when a page is selected.
     */
    public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int pos) {
            // Positions past the end of the list leave the caption and indicator unchanged.
            if (pos < mImages.size()) {
                // Set the image name text
                String caption = mImages.get(pos).getCaption();
                if (StringUtils.isEmpty(caption)) {
                    // An image without a caption shows the no_caption text, so the caption view
                    // never goes blank.
                    caption = getResources().getString(R.string.no_caption);
                }
                mCaption.setText(StringUtils.capitalise(caption));

                // Set the pager position indicator
                String pagerPos = String.format(getResources().getString(R.string.pager_position), pos + 1, mImages
                        .size());
                mPageIndicator.setText(pagerPos);
            }
        }
    }

    /**
     * A FragmentPagerAdapter implementation that displays an ImageFragment instance for the current page.
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            L.d("ImagePagerAdapter", "getItem, pos: " + pos);
            final ImageFragment fragment;
            // Positions past the end of the list give null. getCount keeps requested positions
            // within the list.
            if (pos < mImages.size()) {
                final Image image = mImages.get(pos);
                // Example: image file "x.jpg" under media path "k" becomes "k/images/x.jpg".
                final String path = getAssetsPath("/images/" + image.getFilename());
                fragment = ImageFragment.newInstance(path);
            } else {
                fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The result is always mImages.size(). mImages must be non-null before the pager asks
            // for the count.
            return (mImages.size() > 0) ? mImages.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            return super.instantiateItem(container, pos);
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            super.destroyItem(container, pos, object);
        }
    }

    /**
     * A SimpleOnGestureListener implementation that allows pages to be tapped and launch the image viewer. The gesture
     * listener also stops the parent views from intercepting the ViewPager touch events.
     */
    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Launch the image view activity with the current image pre-selected
            int pos = mPager.getCurrentItem();
            // The pager index equals the index in mImages, so the viewer opens on the image being
            // shown.
            onImageSelected(pos);

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Stop the parent views from intercepting the ViewPager touch events
            mPager.getParent().requestDisallowInterceptTouchEvent(true);

            // Returning true from onDown is what lets GestureDetector keep tracking the gesture
            // and later report onSingleTapConfirmed.
            return true;
        }
    }

    /**
     * A fragment displaying a single image.
     */
    public static class ImageFragment extends Fragment {

        /**
         * Null when no path argument was given. The image view is then cleared instead of loaded.
         */
        private String mPath;

        /**
         * Returns a new ImageFragment instance for the provided parameters.
         *
         * @param path the image path.
         * @return the ImageFragment instance.
         */
        static ImageFragment newInstance(String path) {
            final Bundle args = new Bundle();
            args.putString("path", path);

            final ImageFragment f = new ImageFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mPath = getArguments().getString("path");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.image_gallery_fragment, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Set the image for the fragment
            final ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);
            if (mPath != null) {
                // 150 dp converted to pixels for the current screen density and passed to the
                // loader as the target size.
                int dim = DrawableUtils.getDensityPixels(getActivity(), 150);

                // Load the image into the view
                ImageLoader.getInstance().loadImage(mPath, imageView, dim);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }
}
