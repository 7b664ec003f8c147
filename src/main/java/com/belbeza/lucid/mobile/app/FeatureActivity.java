package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.text.NewListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String.format in ImagePageListener uses the default locale, which this annotation allows.
 */
@SuppressLint("DefaultLocale")
public class FeatureActivity extends LucidActivity implements AppEventManager.AppEventListener, ImageSelectionListener {
	
    private final String LOG_TAG = FeatureActivity.class.getSimpleName();

    private TextView mItemName;
    private ViewPager mPager;
    private TextView mCaption;
    private TextView mPageIndicator;
    private List<FeatureImage> mImages;
    private ImagePagerAdapter mPagerAdapter;
    private ImagePageListener mPageListener;
    private ImageGestureListener mGestureListener;
    private int mFeatureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature);
        mItemName = (TextView) findViewById(R.id.item_name);
        mPager = (ViewPager) findViewById(R.id.pager);
        mCaption = (TextView) findViewById(R.id.caption);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        View numericView = findViewById(R.id.numeric_view);
        EditText numericInput = (EditText) findViewById(R.id.numeric_input);

        // -1 is used when the intent carries no feature id.
        mFeatureId = getIntent().getIntExtra("feature_id", -1);
        
        try {
        	// load the Feature
            Feature feature = getHelper().getFeatureDao().queryForId(mFeatureId);
            L.d(LOG_TAG, "feature: " + feature);
            if (feature.getHasImages()) {
            	// load images for Feature
            	mImages = getHelper().getFeatureImageDao().getImagesForFeature(mFeatureId);
            	// configure image viewer
                mGestureListener = new ImageGestureListener();
                final GestureDetector gestureDetector = new GestureDetector(this, mGestureListener);
                mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                // Keeps one page on each side of the current image alive.
                mPager.setOffscreenPageLimit(1);
                mPager.setOnTouchListener(new View.OnTouchListener() {
                	@Override
                	public boolean onTouch(View v, MotionEvent e) {
                		// Every pager touch goes through the GestureDetector, so single taps open
                		// the full image viewer via ImageGestureListener.
                		return gestureDetector.onTouchEvent(e);
                	}
                });
                // display caption if there is one
                mCaption.setVisibility(hasCaptions()? View.VISIBLE: View.GONE);
                // update caption when image changes
                mPageListener = new ImagePageListener();
                // The listener only fires on later page changes, so it is called once by hand to
                // fill the caption and indicator for the first image. With no images the size
                // check in onPageSelected makes this do nothing.
                mPageListener.onPageSelected(0);
                mPager.setOnPageChangeListener(mPageListener);
                // display pager position indicator as 1/n i.e. 1/4
                mPageIndicator.setVisibility(mImages.size() > 1? View.VISIBLE: View.GONE);                
                // unhide the image gallery
                findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            }
            else {
            	// An empty list rather than null keeps hasCaptions, getCount and onImageSelected
            	// working when the feature has no images.
            	mImages = new ArrayList<FeatureImage>();
            	mPager.setAdapter(null);
            	findViewById(R.id.gallery).setVisibility(View.GONE);
            }
            mItemName.setText(feature.getName());

            // display numeric input EditText if there is one
            if (feature.getFeatureType() == 2) {
            	TextView inputLabel = (TextView) findViewById(R.id.numeric_input_label);
            	TextView unitsLabel = (TextView) findViewById(R.id.numeric_units_label);
            	if (StringUtils.isNotEmpty(feature.getUnits())) {
                    inputLabel.setText(getResources().getString(R.string.numeric_input_value_units, feature.getUnits()));
            	}
            	else {
                    inputLabel.setText(R.string.numeric_input_value);
            	}
            	// not used at the moment
            	unitsLabel.setVisibility(View.GONE);
            	// enable decimal number inputType
            	numericInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            	// display current value if feature is selected
        		if (getPlayerKey().isFeatureSelected(mFeatureId)) {
        			NumericInput input = getPlayerKey().getFeatureInputValue(mFeatureId);
        			if (input != null && !Double.isNaN(input.getValue())) {
        				// A NaN value means no number was entered, so the field is left empty.
        				numericInput.setText(input.toString());
        			}
        		}
            	numericInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						// match DONE button
						if (actionId == EditorInfo.IME_ACTION_DONE) {
			            	String input = view.getText().toString();
							// make sure the text is not empty i.e. deleting value
							if (StringUtils.isNotBlank(input)) {
								L.d(LOG_TAG, "onEditorAction, input: " + input);
								getPlayerKey().selectFeature(getApplicationContext(), mFeatureId, parseInput(input.trim()));
							}
							else {
								getPlayerKey().unselectFeature(getApplicationContext(), mFeatureId);
							}
							// remove the soft keyboard
			            	findViewById(R.id.numeric_view).requestFocus();
			                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			                return true;
						}
						return false;
					}
				});
            	// give focus to numericInput
            	numericInput.requestFocus();
            	// then move focus on to numericView
            	numericView.requestFocus();
            }
            else {
            	// hide numericView
            	numericView.setVisibility(View.INVISIBLE);
            }
            
            if (feature.getHasFactSheet()) {
                // load data and add to view along with feature name etc
                TextView factSheet = (TextView) findViewById(R.id.fact_sheet);
                // information is in assets/text
                String path = getAssetsPath("/text/" + feature.getFactSheetPath());
                String text = TextUtils.getTextFromAssets(this, path);
            	if (StringUtils.isNotEmpty(text)) {
            		// handle list elements <li>text</li>
            		factSheet.setText(Html.fromHtml(text, null, new NewListTagHandler()));
            		factSheet.setMovementMethod(LinkMovementMethod.getInstance());
	                factSheet.setVisibility(View.VISIBLE);
            	}
            	else {
	                factSheet.setVisibility(View.GONE);
	            }
            }
            else {
            	findViewById(R.id.fact_sheet).setVisibility(View.GONE);
            }
        }
        catch (SQLException e) {
            L.e(LOG_TAG, "error loading feature: " + e.getMessage(), e);
        }
        // This runs even after an SQLException. getFeatureName returns null on failure, so the
        // title may be null.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getFeatureName(mFeatureId));
        if (LucidPlayer.getInstance().useCustomTypeFace()) {
        	initActionBarTypeFace();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {
        // The Up button just finishes this activity and returns to whatever started it.
        case android.R.id.home:
            finish();
            rc = true;
            break;
        default:
            rc = super.onOptionsItemSelected(item);
            break;
        }
        return rc;
    }

    /**
     * Register the AppEventListener to respond to discarded or restored entities
     */
    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered here and removed in onPause, so toasts only appear while this
        // screen is in the foreground.
        getPlayerKey().registerEventListener(this, "entities_discarded");
        getPlayerKey().registerEventListener(this, "entities_restored");
    }
    
    /**
     * Unregister the event listeners
     */
    @Override
    public void onPause() {
        super.onPause();
        getPlayerKey().unregisterEventListener(this);
    }
    
    /**
     * Open the ImageViewerActivity to view the selected image
     * @param pos selected image position
     */
	@Override
	public void onImageSelected(int pos) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("title", getFeatureName(mFeatureId));
        // The extra needs an ArrayList, so the images are put into one here.
        intent.putParcelableArrayListExtra("images", new ArrayList<FeatureImage>(mImages));
        intent.putExtra("index", pos);
        startActivity(intent);
		
	}
	
    /**
     * Listen for new eliminated or uneliminated entities
     * @param key entities_discarded or entities_restored
     * @param e event Info
     */
    @Override
    public void onEvent(String key, AppEvent e) {
    	if ("entities_discarded".equals(key) || "entities_restored".equals(key)) {
    		String event;
    		if ("entities_discarded".equals(key)) {
    			event = getResourceString("discarded");
    		}
    		else {
    			event = getResourceString("restored");
    		}
    		// The event value carries the number of entities affected and is cast to an int count.
    		int count = (int) e.getValue();
        	int remaining = getPlayerKey().getEntitiesRemainingCount();
        	// fudge plural
        	String entityWord = (count == 1)? getString(R.string.entity): getString(R.string.entities);
        	// Builds, for example, "3 entities discarded, 12 remaining". The whole message,
        	// resource words included, is lower-cased with the default locale.
        	String message = new StringBuilder().
        			append(count).append(" ").append(entityWord).append(" ").append(event).
        			append(", ").append(remaining).append(" ").append(getResourceString("remaining")).
        			toString().toLowerCase(Locale.getDefault());
        	showToastMessage(message);
    	}
    }

    /**
     * Show a Toast message to inform user of number of remaining entities
     * @param message
     */
    private void showToastMessage(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(message);
		Toast toast = new Toast(getApplicationContext());
		// Toast sits at the bottom of the screen, raised 50 pixels.
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
    }
    
    /**
     * Get word from string resources
     * @param name discarded, restored or remaining
     * @return String word to use for message
     */
    private String getResourceString(String name) {
    	int id = 0;
    	// Lookup order is the key-prefixed name (prefix "abc_" plus "discarded" gives
    	// "abc_discarded"), then the plain name, then R.string.not_found. getIdentifier returns 0
    	// when no resource matches.
    	if (LucidPlayer.getInstance().useKeyResources()) {
    		String prefix = getResourcePrefix();
    		if (StringUtils.isNotEmpty(prefix)) {
    			id = getResources().getIdentifier(prefix.concat(name), "string", getPackageName());
    		}
    	}
		// use the default if not required or not found
    	if (id == 0) {
    		id = getResources().getIdentifier(name, "string", getPackageName());
    	}
		return (id != 0)? getString(id): getString(R.string.not_found);
    }
    
    /**
     * Prefix resource string for the selected Key
     * @return prefix from the Key's "_prefix" string resource or "" if not found
     */
    private String getResourcePrefix() {
    	int id = 0;
    	if (LucidPlayer.getInstance().getSelectedKey() != null) {
    		String name = LucidPlayer.getInstance().getSelectedKey().getName();
    		// The prefix comes from a string resource named after the selected key plus "_prefix".
    		id = getResources().getIdentifier(name.concat("_prefix"), "string", getPackageName());
    	}
		return (id != 0)? getString(id): "";
    }
    
	/**
     * Determine Feature has caption
     * @return true if any image has a caption
     */
    private boolean hasCaptions() {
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
     * Get Feature name 
     * @param featureId
     * @return name or null if not found
     */
    private String getFeatureName(int featureId) {
        String name = null;
        try {
            name = getHelper().getFeatureDao().getFeatureName(featureId);
        }
        catch (SQLException e) {}
        return name;
    }
    
	/**
	 * Get full path to asset file
     * @param item file name
	 * @return media path of the selected Key followed by item
	 */
	private String getAssetsPath(String item) {
		// The selected key's media path is used, or its name when the path is empty. The item
		// already starts with '/', so "keyname" plus "/images/a.jpg" gives "keyname/images/a.jpg".
		Key key = LucidPlayer.getInstance().getSelectedKey();
		String path = key.getMediaPath();
		if (StringUtils.isEmpty(path)) {
			path = key.getName();
		}
        return path.concat(item);
    }
    
    /**
     * Fragment displaying a single gallery image
     */
    public static class ImageFragment extends Fragment {
    	private String mPath;

    	/**
    	 * The path goes into the arguments Bundle so it survives when the system recreates the
    	 * fragment through the no-argument constructor.
    	 */
    	static ImageFragment newInstance(String path) {
    		Bundle args = new Bundle();
    		args.putString("path", path);
    		ImageFragment f = new ImageFragment();
    		f.setArguments(args);
    		return f;
    	}
    	
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		if (getArguments() != null)
    			mPath = getArguments().getString("path");
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.image_gallery_fragment, container, false);
    	}

    	@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
        	ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);
        	if (mPath != null) {
        		// The 150 dp target size is converted to pixels for the current screen density
        		// before loading.
        		int dim = DrawableUtils.getDensityPixels(getActivity(), 150);
        		ImageLoader.getInstance().loadImage(mPath, imageView, dim);
        	}
        	else {
        		// With no path the view is cleared so no earlier image stays on screen.
        		imageView.setImageDrawable(null);
        	}
    	}
    }
    
	/**
     * Listen for next or back swipe to display caption of next/back image
     */
    public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {
    	@Override
    	public void onPageSelected(int pos) {
    		// Positions beyond the list are ignored so an empty or shorter list cannot throw.
    		if (pos < mImages.size()) {
        		String caption = mImages.get(pos).getCaption();
        		if (StringUtils.isEmpty(caption)) {
        			caption = getResources().getString(R.string.no_caption);
        		}
        		mCaption.setText(StringUtils.capitalise(caption));

        		// Position is shown 1-based: page 1 of 4 images passes 2 and 4 to the format
        		// string.
        		String pagerPos = String.format(getResources().getString(
        				R.string.pager_position), pos+1, mImages.size());
        		mPageIndicator.setText(pagerPos);
    		}
    	}		
    }

    /**
     * Provide image fragments to ViewPager in the range 0 to mImages.size()-1 inclusive
     */
    public class ImagePagerAdapter extends FragmentPagerAdapter {
    	
    	public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			L.d("ImagePagerAdapter", "getItem, pos: " + pos);
			Fragment fragment;
			if (pos < mImages.size()) {
				Image image = mImages.get(pos);
        		String path = getAssetsPath("/images/" + image.getFilename());
				fragment = ImageFragment.newInstance(path);
			}
			else {
				fragment = null;
			}
			return fragment;
		}

		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount() {
			return (mImages.size() > 0)? mImages.size(): 0;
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
     * Listen for taps to enlarge image
     */
    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	int pos = mPager.getCurrentItem();
       		onImageSelected(pos);
        	return true;
        }
        
        @Override 
        public boolean onDown(MotionEvent e) {
        	// Disallow the parent view to intercept touch events.
        	mPager.getParent().requestDisallowInterceptTouchEvent(true);
        	return true;
        }
    } 
    
    /*
     * parse numeric input value to determine scale (decimal places) 
     */
    private NumericInput parseInput(String input) {
		double value = Double.NaN;
		int scale = 0;
		try {
			value = Double.parseDouble(input);
			// Scale is the number of characters after the first '.', so "12.50" gives value 12.5
			// with scale 2, "5." gives scale 0 and ".5" scale 1. Unparseable text yields NaN with
			// scale 0.
			int n = input.indexOf(".");
			if (n >= 0) {
				int len = input.length() - (n + 1);
				if (len >= 0) {
					scale = len;
				}
			}
		}
		catch (NumberFormatException e) {
			// no need to do anything with exception
		}
		return new NumericInput(value, scale);
    }
}
