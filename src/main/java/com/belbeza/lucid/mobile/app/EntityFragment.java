/*
 * Shows one entity as a page: its name, a swipeable gallery of its images with a caption and a
 * position label, an HTML fact sheet read from the app's assets, and a notice when the entity has
 * been discarded. The entity id arrives through the fragment arguments set by newInstance and is
 * read back in onCreate; the views are filled in onActivityCreated. The image list mImages is
 * shared by the pager adapter, the page listener and the image viewer launch, so it must be set
 * before the pager gets its adapter. A single tap on the gallery opens ImageViewerActivity at the
 * current image, and "entity:" links in the text view are looked up by name and passed to the
 * hosting EntityPagerActivity. Asset paths for images and fact sheets start with the selected
 * key's media path, or with the key's name when that is empty.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.text.NewListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ImageSelectionListener so that a confirmed tap on the gallery, reported by
 * ImageGestureListener, opens the full image viewer through onImageSelected.
 */
public class EntityFragment extends LucidFragment implements ImageSelectionListener
{
    private final String LOG_TAG = EntityFragment.class.getSimpleName();
    /**
     * Stays -1 when the fragment was created without arguments.
     */
    private int mEntityId;
    private TextView mItemName;
    private TextView mCaption;
    private TextView mPageIndicator;
    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    private ImagePageListener mPageListener;
    private ImageGestureListener mGestureListener;
    /**
     * Images of the current entity, in the order the DAO returns them; replaced by an empty list
     * when the entity has none, and read by the adapter, the page listener and the viewer intent.
     */
    private List<EntityImage> mImages;
    private boolean mUseWebView;

    /**
     * The id is kept in the arguments bundle rather than a field, so that onCreate can read it
     * again when the system recreates the fragment.
     */
    public static EntityFragment newInstance(int entityId)
    {
        Bundle args = new Bundle();
        args.putInt("entity_id", entityId);

        EntityFragment fragment = new EntityFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when no arguments were set.
        mEntityId = (getArguments() != null) ? getArguments().getInt("entity_id") : -1;

        // Fact sheets are rendered in a web view.
        mUseWebView = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.entity_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView only returns the layout once onCreateView has
        // run.
        mItemName = (TextView)getView().findViewById(R.id.item_name);
        mPager = (ViewPager)getView().findViewById(R.id.pager);
        mCaption = (TextView)getView().findViewById(R.id.caption);
        mPageIndicator = (TextView)getView().findViewById(R.id.page_indicator);

        try
        {
            // Load a rendered text view of the item.
            Entity entity = getEntity(mEntityId);
            L.d(LOG_TAG, "entity: " + entity);

            if (entity.getHasImages()) 
            {
                // Images are queried only when the entity says it has any; otherwise the gallery
                // is hidden below.
                mImages = getHelper().getEntityImageDao().getImagesForEntity(mEntityId);
                mGestureListener = new ImageGestureListener();
                // Every touch on the pager goes through this detector, so a confirmed single tap
                // reaches onSingleTapConfirmed and opens the viewer.
                final GestureDetector gestureDetector = new GestureDetector(getActivity(), mGestureListener);

                // Set up the ViewPager with the adapter
                mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                // Keeps one image page on each side of the current one alive, so a swipe shows an
                // image that is already loaded.
                mPager.setOffscreenPageLimit(1);
                mPager.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Pass all events to gesture listener.
                        return gestureDetector.onTouchEvent(event);
                    }
                });
                // The constructor reads the caption preference and hides the caption and indicator
                // views, so it has to run after those views are found above.
                mPageListener = new ImagePageListener();
                // Attaching a listener does not report the page that is already showing, so page 0
                // is passed in by hand to fill the first caption and the "1 of n" label before any
                // swipe.
                mPageListener.onPageSelected(0);
                mPager.setOnPageChangeListener(mPageListener);
                getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            } else {
            	// An empty list rather than null, so the adapter's count and the viewer launch see
            	// zero images.
            	mImages = new ArrayList<EntityImage>();
            	mPager.setAdapter(null); // TODO How do we reset it properly?
            	getView().findViewById(R.id.gallery).setVisibility(View.GONE);
            }

            mItemName.setText(entity.getName());

            // Retrieve and display the fact sheet text.
            if (entity.getHasFactSheet())
            {
                // For example, a media path "keyA" and a fact sheet "oak.html" give
                // "keyA/text/oak.html".
                String path = getAssetPath("/text/" + entity.getFactSheetPath());

                if (mUseWebView)
                {
                    WebView webView = (WebView)getView().findViewById(R.id.web_view);

                    webView.setHorizontalScrollBarEnabled(false);

                    String baseUrl = "file:///android_asset/" + getAssetPath("/text/");
                    String data = TextUtils.getTextFromAssets(getActivity(), path);
                    webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", "");
                    webView.setVisibility(View.VISIBLE);
                } else {
                    TextView textView = (TextView)getView().findViewById(R.id.text_view);
                    String text = TextUtils.getTextFromAssets(getActivity(), path);
                    // The HTML is turned into styled text with NewListTagHandler as the tag
                    // handler, and EntityLinkMovementMethod makes "entity:" links open other
                    // entity pages.
                    textView.setText(Html.fromHtml(text, null, new NewListTagHandler()));
                    textView.setMovementMethod(new EntityLinkMovementMethod());
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Display a message if the entity has been discarded.
            if (isDiscarded(entity.getId())) {
                // Discarded state comes from the player's key, so the notice shows the key's
                // current state each time the view is built.
                getView().findViewById(R.id.discarded).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.discarded).setVisibility(View.GONE);
            }
        }
        catch (SQLException e)
        {
            // A database failure is only logged; views already filled keep their content and the
            // rest stay as inflated.
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        }
    }

    // Implementation of ImageSelectionListener.
    @Override
    public void onImageSelected(int pos)
    {
        // Launch image viewer application
        Intent galleryIntent = new Intent(getActivity(), ImageViewerActivity.class);
        // The title is null when the name lookup fails.
        galleryIntent.putExtra("title", getEntityName(mEntityId));
        // The list is copied into an ArrayList because the intent extra takes that type; the
        // viewer receives all images and the index of the one tapped.
        galleryIntent.putParcelableArrayListExtra("images",
                new ArrayList<EntityImage>(mImages));
        galleryIntent.putExtra("index", pos);
        startActivity(galleryIntent);
    }

    /************************* Database lookup methods **************************/

    // Returns the entity matching entityId, or null if not found.
    private Entity getEntity(int entityId) throws SQLException
    {
        // Looks the entity up by primary key.
        return (getHelper().getEntityDao().queryForId(entityId));
    }

    // Returns a single entity matching name, or -1 if no matching entity found.
    private int getEntityId(String name) throws SQLException
    {
        // When several entities share the name, the first result wins and a warning is logged; no
        // result or null gives -1.
        List<Entity> results = getHelper().getEntityDao().getByName(name);

        int entityId;
        if ((results != null) && (results.size() > 0))
        {
            if (results.size() > 1) {
                L.w(LOG_TAG, "getEntityId, multiple entities found for name: " + name);
            }
            entityId = results.get(0).getId();
        } else {
            entityId = -1;
        }

        return entityId;
    }

    // Returns the name of the entity matching entityId (used for buttons etc).
    private String getEntityName(int entityId) 
    {
        // Returns null when the query throws; the failure is not logged.
        String name = null;
        try {
            name = getHelper().getEntityDao().getEntityName(entityId);
        } catch (SQLException e) 
        {
            // Ignore.
        }

        return name;
    }

    /**
     * Assumes the hosting activity is an EntityPagerActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private EntityPagerActivity getEntityPager()
    { 
        return (EntityPagerActivity)getActivity();
    }

    private boolean isDiscarded(int entityId)
    {
        // Delegates to the player key, whose discarded set holds entity ids.
        return getPlayerKey().isEntityDiscarded(entityId);
    }

    /************************** Private utility methods *************************/

    // Prepend the current key 'media path' (i.e. key name in most cases) to the input path.
    // Returns a full path that matches the keys entity images and fact sheets.
    private String getAssetPath(String path)
    {
        // The result is the media path followed by the given path, for example "keyA" and
        // "/images/oak.jpg" give "keyA/images/oak.jpg".
        Key selectedKey = LucidPlayer.getInstance().getSelectedKey();
        String mediaPath = selectedKey.getMediaPath();
        if (StringUtils.isEmpty(mediaPath))
        {
            mediaPath = selectedKey.getName();
        }
        return getMediaPath().concat(path);
    }

    // Returns the media path for entity image and fact sheet locations
    private String getMediaPath()
    {
        // The media path comes from the key selected in LucidPlayer; an empty one falls back to
        // the key's name.
        Key selectedKey = LucidPlayer.getInstance().getSelectedKey();
        String mediaPath = selectedKey.getMediaPath();
        if (StringUtils.isEmpty(mediaPath))
        {
            mediaPath = selectedKey.getName();
        }
        return mediaPath;
    }

    @TargetApi(11)
    protected void configureLayerType(WebView webView)
    {
    }

    /**
     * A static nested class, so the framework can recreate it on its own, with the image path kept
     * in its arguments.
     */
    public static class ImageFragment extends Fragment
    {
        private String mPath;

        static ImageFragment newInstance(String path)
        {
            Bundle args = new Bundle();
            args.putString("path", path);

            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // mPath stays null when there are no arguments, which leaves the image empty below.
            if (getArguments() != null) mPath = getArguments().getString("path");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.image_gallery_fragment, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            ImageView imageView = (ImageView)getView().findViewById(R.id.image_view);

            if (mPath != null) 
            {
                // 150 density-independent pixels are converted to device pixels and passed to the
                // loader as the target size.
                int dim = DrawableUtils.getDensityPixels(getActivity(), 150); // TODO lookup from resource
                ImageLoader.getInstance().loadImage(mPath, imageView, dim);
            } else {
                // Clears the image so no earlier drawable stays shown.
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * A FragmentPagerAdapter on the child fragment manager, so the image fragments belong to this
     * fragment rather than to the activity's pager.
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter
    {
        public ImagePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        // Return the number of views available.
        @Override
        public int getCount()
        {
            // The count equals the number of images, so an entity without images gives an empty
            // gallery.
            return ((mImages.size() > 0) ? mImages.size() : 0);
        }

        @Override
        public Fragment getItem(int pos)
        {
            L.d("ImagePagerAdapter", "getItem, pos: " + pos);
            Fragment fragment;
            // A position past the end of the list gives no fragment.
            if (pos < mImages.size()) 
            {
                Image image = mImages.get(pos);
                // Must prepend entity page folder.
                String path = getAssetPath("/images/" + image.getFilename());
                fragment = ImageFragment.newInstance(path);
            } else {
                fragment = null;
            }

            return(fragment);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos)
        {
            return(super.instantiateItem(container, pos));
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object)
        {
            super.destroyItem(container, pos, object);
        }
    }

    /**
     * Updates the caption and the "x of n" label each time a new image page is selected.
     */
    public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener
    {
        // Capture user preferences during constructor.
        private boolean mShowImageCaptions;
        private boolean mShowPageIndicator;

        public ImagePageListener()
        {
            // Preferences are read once here, so a later change does not affect a listener that
            // already exists.
            mShowImageCaptions = LucidPlayer.getInstance().imagePagerCaptions();
            mShowPageIndicator = true;

            if (! mShowImageCaptions) mCaption.setVisibility(View.GONE);
            if (! mShowPageIndicator) mPageIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onPageSelected (int pos)
        {
            if (mShowImageCaptions) 
            {
                String caption = mImages.get(pos).getCaption();

                // An empty caption falls back to the entity name when the player is set to use
                // titles, otherwise to the no_caption string.
                if (StringUtils.isEmpty(caption))
                {
                    if (LucidPlayer.getInstance().useTitleAsImageCaption()) {
                        caption = getEntityName(mEntityId);
                    } else {
                        caption = getString(R.string.no_caption);
                    }
                }
                // The caption can still be empty if the name lookup returned null, in which case
                // the caption view is hidden.
                if (StringUtils.isNotEmpty(caption)) 
                {
                    mCaption.setText(StringUtils.capitalise(caption));
                    mCaption.setVisibility(View.VISIBLE);
                } else {
                    mCaption.setVisibility(View.GONE);
                }
            }

            if (mShowPageIndicator)
            {
                // Positions are zero-based, so the first of three images is shown as page 1 of 3
                // in the pager_position format.
                String pagerPos = String.format(getResources().getString(R.string.pager_position), pos+1, mImages.size());
                mPageIndicator.setText(pagerPos);
            }
        }
    }

    /**
     * Turns a single tap on the gallery into opening the image viewer, and claims the touch as
     * soon as it starts.
     */
    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // The tapped image is the pager's current item, since only that page is visible.
            int pos = mPager.getCurrentItem();
            onImageSelected(pos);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) 
        {
            // Stop the pager's parent from intercepting the touch events.
            mPager.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }

    /**
     * Handles taps on links whose URL starts with "entity:" by opening the named entity in the
     * hosting pager; other links keep the default behaviour.
     */
    public class EntityLinkMovementMethod extends LinkMovementMethod
    {
        private final String LOG_TAG = EntityLinkMovementMethod.class.getSimpleName();
        private final String LINK_PROTOCOL = "entity:";

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) 
        {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) 
            {
                // The touch point is converted into text-layout coordinates: padding is subtracted
                // and the current scroll is added.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // The line under the touch and the character offset on it give the spans, if any,
                // that cover that character.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) 
                {
                    // Get the link url for the span.
                    String url = link[0].getURL();
                    L.d(LOG_TAG, "linkClick, url: " + url);

                    // Only the "entity:" scheme is handled here; other URLs fall through to
                    // LinkMovementMethod.
                    if (url.startsWith(LINK_PROTOCOL))
                    {
                        // Extract the name from the url.
                        String name = url.substring(LINK_PROTOCOL.length());
                        try {
                            int entityId = getEntityId(name);
                            // An unknown name does nothing, but the tap is still reported as
                            // handled.
                            if (entityId != -1) {
                                // Load the new entity.
                                getEntityPager().showEntity(entityId);
                            }
                        } catch (SQLException e) {
                            L.e(LOG_TAG,"linkClick, e: " + e.getMessage(), e);
                        }
                        // No need to continue.
                        return true;
                    }
                }
            }
            // Let system perform default action.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
