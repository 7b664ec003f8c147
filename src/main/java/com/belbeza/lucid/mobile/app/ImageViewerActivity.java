/*
 * Shows a swipeable gallery of the Image objects passed in the launching intent, starting at the
 * requested position. ImagePagerAdapter creates one ImageView per page and has ImageLoader fill it
 * from the selected key's media folder at screen-width size. ImagePageListener sets the caption
 * and page counter for each page that comes into view. The action bar's up button only finishes
 * the activity.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * Pages through the "images" extra from "index", titled by "title".
 */
public class ImageViewerActivity extends LucidActivity {

    private ViewPager mPager;
    private TextView mCaption;
    private TextView mPageIndicator;
    /**
     * Read once from the "images" extra; the adapter's count and the listener's captions both
     * index into it.
     */
    private ArrayList<Image> mImages;
    /**
     * Target size handed to ImageLoader, set in onCreate before the adapter can create any page.
     */
    private int mDim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mCaption = (TextView) findViewById(R.id.caption);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        mImages = getIntent().getParcelableArrayListExtra("images");
        // Images are sampled to about the screen width.
        mDim = getResources().getDisplayMetrics().widthPixels;

        mPager.setAdapter(new ImagePagerAdapter());
        // Falls back to page 0 when the intent carries no "index".
        mPager.setCurrentItem(getIntent().getIntExtra("index", 0));
        ImagePageListener pageListener = new ImagePageListener();
        // The listener only fires on later changes, so the first page is shown by hand.
        pageListener.onPageSelected(mPager.getCurrentItem());
        mPager.addOnPageChangeListener(pageListener);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("title"));
        if (LucidPlayer.getInstance().useCustomTypeFace()) {
            initActionBarTypeFace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the viewer and returns to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Media path of the selected Key, or its name when empty, followed by item.
     */
    private String getAssetsPath(String item) {
        Key key = LucidPlayer.getInstance().getSelectedKey();
        String path = key.getMediaPath();
        if (StringUtils.isEmpty(path)) {
            path = key.getName();
        }
        // No separator is added, so item must begin with '/': media path "media" and item
        // "/images/a.jpg" give "media/images/a.jpg".
        return path.concat(item);
    }

    /**
     * Shows the caption and "n of N" of the selected image.
     */
    private class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int pos) {
            // With an empty image list, position 0 fails this test and the labels keep the text
            // the layout gives them.
            if (pos < mImages.size()) {
                String caption = mImages.get(pos).getCaption();
                if (StringUtils.isEmpty(caption)) {
                    caption = getString(R.string.no_caption);
                }
                mCaption.setText(StringUtils.capitalise(caption));
                // Positions are zero-based, so the third of five images passes 3 and 5 to the
                // pager_position string.
                mPageIndicator.setText(getString(R.string.pager_position, pos + 1, mImages.size()));
            }
        }
    }

    /**
     * One ImageView per image.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView itself, since instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            ImageView imageView = new ImageView(ImageViewerActivity.this);
            container.addView(imageView);
            // The view is already in the container when the load is requested, with mDim as the
            // target size.
            ImageLoader.getInstance().loadImage(
                    getAssetsPath("/images/" + mImages.get(pos).getFilename()), imageView, mDim);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            // Removes the ImageView that instantiateItem added once ViewPager drops the page.
            container.removeView((View) object);
        }
    }
}
