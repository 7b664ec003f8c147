/*
 * Lets the user attach pictures to the report held by the host ReportInputActivity, either picked
 * from a content provider or taken with the camera. Each new image is decoded at reduced size,
 * recompressed as JPEG into the report's cache directory, and listed with a thumbnail, name, size
 * and type. Tapping a row offers removal, which also deletes the file. The list mImages is the
 * shared state: addImage and removeImage change it, the adapter reads it directly, and saveFields
 * copies its first three paths into the report on pause. On resume, resetFields rebuilds the list
 * from those report fields, and paths already listed are skipped, so repeated rebuilds do not grow
 * it.
 */
package com.belbeza.lucid.mobile.app.reports;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.core.utils.FilenameUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Input fragment to allow user to add images to the specified report 
 */
public class ReportInputImagesFragment extends ListFragment implements ReportConstants {

	private final String LOG_TAG = ReportInputImagesFragment.class.getSimpleName();
	
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private static final int SELECT_IMAGE  = 9001;
    private static final int CAPTURE_IMAGE = 9002;
    /**
     * Checked before launching either picker, so once the list holds three images both buttons do
     * nothing.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Target bounds for the cached copy; subsampling only halves, so a cached image can stay
     * larger, e.g. a 4000x3000 source is cached at 2000x1500.
     */
    private static final int CACHE_WIDTH = 1280;
    private static final int CACHE_HEIGHT = 960;
    /**
     * Target edge for list thumbnails, passed to calculateInSampleSize as both width and height.
     */
    private static final int THUMB_SIZE = 120;

    private Button mBrowseButton;
    private Button mCameraButton;

    /**
     * The adapter's getCount and getItem read this list, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<ImageItem> mImages;
    private ImageListAdapter mListAdapter;
    /**
     * Path of the file the camera was asked to write; set in createImageFile, read when the
     * capture result returns, and carried across recreation through the saved state.
     */
    private String mCurrentImagePath;
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d(LOG_TAG, "onActivityCreated, entered..");
        
        mImages = new ArrayList<ImageItem>();
        mListAdapter = new ImageListAdapter(getActivity());
        setListAdapter(mListAdapter);
        // Recreated while the camera was open: its result arrives before onResume, so the file it
        // writes and the pictures already held are restored here.
        if (savedInstanceState != null) {
            mCurrentImagePath = savedInstanceState.getString("current_image_path");
            resetFields();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onActivityCreated.
        outState.putString("current_image_path", mCurrentImagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_input_images_fragment, container, false);
		
        mBrowseButton = (Button) rootView.findViewById(R.id.button_browse);
        mBrowseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelectImageIntent();
            }});
        
        mCameraButton = (Button) rootView.findViewById(R.id.button_camera);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }});
        
        return rootView;
    }
    
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        L.d(LOG_TAG, "onItemClick, position: " + position);
        
        final ImageItem image = mListAdapter.getItem(position);
        final CharSequence[] items = { "Remove Image" };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(image.getDisplayName());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Index 0 is the only dialog entry, the remove action.
            	if (which == 0) {
                	removeImage(image);
            	}
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d(LOG_TAG, "onPause...");
        // Pushes the current list into the report so the host activity holds it while the fragment
        // is away from the foreground.
        saveFields();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        L.d(LOG_TAG, "onResume...");
        // addImage ignores paths already listed, so rebuilding here after onActivityCreated or an
        // earlier resume adds only images not yet shown.
        resetFields();
    }
    
	/**
	 * Loads each non-blank image field through addImageFromPath, which skips paths whose file no
	 * longer exists.
	 */
	public void resetFields() {
		Report report = ((ReportInputActivity) getActivity()).getReport();
		
        // Add any currently configured images to the image list
        if (StringUtils.isNotBlank(report.getImage1Uri())) {
    		addImageFromPath(report.getImage1Uri());
        }
        if (StringUtils.isNotBlank(report.getImage2Uri())) {
    		addImageFromPath(report.getImage2Uri());
        }
        if (StringUtils.isNotBlank(report.getImage3Uri())) {
    		addImageFromPath(report.getImage3Uri());
        }
	}

	public void saveFields() {
		Report report = ((ReportInputActivity) getActivity()).getReport();
		
    	// Clearing first means a field whose image was removed ends up null rather than keeping
    	// its old path.
    	report.setImage1Uri(null);
    	report.setImage2Uri(null);
    	report.setImage3Uri(null);
    	
		// Configure first 3 images selected into the corresponding report fields.  Other images 
    	// will not be included in the configured report but will remain in the cache directory
		int index=0;
		// Fields follow list order: images A, B, C give image1=A, image2=B, image3=C, and a fourth
		// falls to the default case.
		for (ImageItem image : mImages) {
			switch(index) {
			case 0:
		    	report.setImage1Uri(image.getPath());
		    	break;
	    	case 1:
		    	report.setImage2Uri(image.getPath());
		    	break;
		    case 2:
		    	report.setImage3Uri(image.getPath());
		    	break;
		    default:
		    	break;
			}
			index++;
		}
		
	}
	
    /**
     * Dispatches the select image intent to the 'device image viewer' application(s).
     */
    protected void dispatchSelectImageIntent() {
        L.d(LOG_TAG, "dispatchSelectImageIntent...");
        
        // Only allow up to 3 images to be added
        if (mImages.size() < MAX_IMAGES) {
	    	// setAction below replaces ACTION_PICK, so the intent is sent as ACTION_GET_CONTENT
	    	// with an image MIME filter.
	    	Intent intent = new Intent(Intent.ACTION_PICK);
	    	intent.setType("image/*");
	    	intent.setAction(Intent.ACTION_GET_CONTENT);
	    	startActivityForResult(intent, SELECT_IMAGE);
        }
    }
	
    /**
     * Dispatches the take picture intent to the 'device camera' application(s).
     */
    protected void dispatchTakePictureIntent() {
        L.d(LOG_TAG, "dispatchTakePictureIntent...");
        
        // Only allow up to 3 images to be added
        if (mImages.size() < MAX_IMAGES) {
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        
	        // Ensure that there's a camera activity to handle the intent
	        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
	            
	        	// Create the File where the photo should go
	        	File imageFile = null;
	            try {
	                // Besides creating the file, this records mCurrentImagePath, which the capture
	                // branch of onActivityResult reads.
	                imageFile = createImageFile();
	            } catch (IOException e) {
	                L.e(LOG_TAG, "error creating imageFile for capture intent...");
	            }
	            
	            // Continue only if the File was successfully created
	            if (imageFile != null) {
	                // The camera gets a content URI for the file: a file:// URI may not leave the app.
	                Uri imageFileUri = FileProvider.getUriForFile(getActivity(),
	                        getActivity().getPackageName() + ".fileprovider", imageFile);
	                // The camera writes the picture to this URI, so the capture branch of
	                // onActivityResult ignores the returned data and reads mCurrentImagePath
	                // instead.
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
	                startActivityForResult(intent, CAPTURE_IMAGE);
	            }
	        }
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(LOG_TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        
        boolean isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_IMAGE) {
            Uri uri = data.getData();
            
            // For KitKat and newer OSes we may require persistance of the permission to read the file specified by the uri
            if (uri != null && isKitKat) {
                // Keeps only the read-grant bit of the returned flags, the one permission asked to
                // persist.
                final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        
                try {
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } catch (SecurityException e) {
                    // A provider that offers no persistable grant makes the call above throw; the
                    // failure is only logged and the image is still copied, since the copy is made
                    // immediately.
                    L.w(LOG_TAG, "onActivityResult, error taking uri permissions: " + e.getMessage());
                }
            }
            addImageFromUri(uri);
        } else if (resultCode == Activity.RESULT_OK && requestCode == CAPTURE_IMAGE) {
        	// Add the captured image to the device gallery
        	addImageToGallery();
        	
        	// Update the image list
        	File imageFile = new File(mCurrentImagePath);
            // The captured picture is copied into the cache like a picked one, so the report
            // refers to the cached copy rather than the file in Pictures.
            addImageFromUri(Uri.fromFile(imageFile));
        } else {
            // Cancelled results and unknown request codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Creates a temporary empty file with a unique file name based on the current timestamp.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique string between prefix and suffix, so two captures within
        // the same second still get separate files.
        File imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Save the file path for use when the capture result is returned
        mCurrentImagePath = Uri.fromFile(imageFile).getPath();
        return imageFile;
    }
    
    /**
     * Answer the directory to be used to store cached report data (images etc).
     * This implementation returns the report specific cache directory.
     */
    private File getCacheDir() {
        // Both the cast and the report used assume the fragment is hosted by ReportInputActivity.
        ReportInputActivity act = (ReportInputActivity) getActivity();
    	return act.getReportCacheDir(act.getReport());
    }
    
    private boolean addImageFromUri(Uri imageUri) {
        // The id is used only for the fallback name "image_<id>" when the source has no display
        // name, and skips the names of pictures already in the list.
        File cacheDir = getCacheDir();
        // With two images listed, id starts at 3; if image_3.jpg in the cache directory is already
        // listed, it moves on to 4.
        int id = mImages.size() + 1;
        while (mImages.contains(new ImageItem(new File(cacheDir, "image_" + id + ".jpg").getAbsolutePath()))) {
            id++;
        }
        // Null signals that decoding or writing failed, leaving result false.
        File imageFile = cacheImageFromUri(id, imageUri, cacheDir);
        boolean result = false;
        
        if (imageFile != null) {
            ImageItem image = new ImageItem(imageFile.getAbsolutePath());
        	// Thumbnail and metadata are read from the cached copy, so name and size describe that
        	// file, not the source.
        	readThumbnail(image);
        	readMetadata(image);
            result = addImage(image);
        }
        return result;
    }
    
    private void addImageToGallery() {
    	File imageFile = new File(mCurrentImagePath);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        // Asks the media scanner to index the camera's file so it appears in the device gallery.
        getActivity().sendBroadcast(mediaScanIntent);
    }

    private boolean addImageFromPath(String path) {
    	File imageFile = new File(path);
        boolean result = false;
        
        // Report paths whose files were deleted are dropped without error.
        if (imageFile.exists()) {
            ImageItem image = new ImageItem(imageFile.getAbsolutePath());
        	readThumbnail(image);
        	readMetadata(image);
            result = addImage(image);
        }
        return result;
    }
    
    private boolean addImage(ImageItem image) {
        boolean result = false;

        // ImageItem equality is by path, so the same file cannot appear twice.
        if (!mImages.contains(image)) {
        	mImages.add(image);
        	
        	// Refresh the list and update size
        	mListAdapter.notifyDataSetChanged();
        	// The height is recomputed on every change because the list is sized to fit all its
        	// rows.
        	setListViewHeightBasedOnChildren(getListView());
        	result = true;
        } 
        return result;
    }
    
    private boolean removeImage(ImageItem image) {
        boolean result = false;

        if (mImages.contains(image)) {
        	// Remove the image file from the cache if necessary
        	File imageFile = new File(image.getPath());
        	if (imageFile.exists()) {
        		L.d(LOG_TAG, "deleting imageFile: " + imageFile);
        		// Once the file is gone, a later resetFields cannot restore this image, since
        		// addImageFromPath skips missing files.
        		imageFile.delete();
        	}
        	
        	// Remove the image from the list
        	mImages.remove(image);
        	
        	// Refresh the list and update size
        	mListAdapter.notifyDataSetChanged();
        	setListViewHeightBasedOnChildren(getListView());
        	result = true;
        } 
        return result;
    }
   
    private InputStream getInputStream(Uri imageUri) throws IOException {
    	// Serves both the content URIs from the picker and the file URI built for a camera
    	// capture.
    	return getActivity().getContentResolver().openInputStream(imageUri);
    }
    
    /**
     * Returns the power-of-two factor by which to shrink; for 4000x3000 against 1280x960, halves
     * are 2000x1500, factor 1 passes both checks, becomes 2, then 1000 > 1280 fails, giving 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = opts.outHeight;
        final int width = opts.outWidth;
        int inSampleSize = 1;

        // Images already within both bounds decode at full size with factor 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /**
     * Answer the bitmap decoded from the supplied image uri, subsampled to roughly fit the
     * requested width and height.
     */
    private Bitmap decodeSampledBitmapFromUri(Uri imageUri, int reqWidth, int reqHeight) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; it consumes
        // the stream, so a second stream is opened for the real decode.
        options.inJustDecodeBounds = true;
        try (InputStream is = getInputStream(imageUri)) {
            BitmapFactory.decodeStream(is, null, options);
        }
        
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try (InputStream is = getInputStream(imageUri)) {
            return BitmapFactory.decodeStream(is, null, options);
        }
    }
    
    private File cacheImageFromUri(int id, Uri imageUri, File cacheDir) {
        L.d(LOG_TAG, "cacheImageFromUri: " + imageUri);
        File imageFile = null;
        
        try {
            // Read image bitmap from uri and resize to cache dimensions if required
            Bitmap bitmap = decodeSampledBitmapFromUri(imageUri, CACHE_WIDTH, CACHE_HEIGHT);
            L.d(LOG_TAG, "cacheImageFile, bitmap: " + bitmap);
            
            // An undecodable source yields a null bitmap, which throws here and is handled by the
            // catch below, returning null.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            L.d(LOG_TAG, "cacheImageFromUri, size: " + width + "x" + height);
            
            // Create cache file using the source image name
            String displayName = getDisplayName(imageUri);
            if (StringUtils.isBlank(displayName)) {
            	displayName = "image_" + id;
            }
            // getBaseName drops the source extension so the file always ends in .jpg, matching the
            // JPEG re-encode at quality 85.
            imageFile = new File(cacheDir, FilenameUtils.getBaseName(displayName) + ".jpg");
            L.d(LOG_TAG, "cacheImageFile, saving to: " + imageFile);

            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            
        } catch (Exception e) {
            // Any failure, including provider IO or security errors, yields null instead of
            // propagating.
            L.e(LOG_TAG, "error reading image from uri: " + imageUri, e);
            imageFile = null;
        }
 
        return imageFile;
    }
 
    
    private void readThumbnail(ImageItem image) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getPath(), options);
            
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, THUMB_SIZE, THUMB_SIZE);

            // Decode bitmap with inSampleSize set (thumbsized)
            options.inJustDecodeBounds = false;
            image.setImage(BitmapFactory.decodeFile(image.getPath(), options));
            
        } catch (Exception e) {
            // On failure the item keeps a null bitmap and its row shows no picture.
            L.e(LOG_TAG, "Unable to read thumnbnail from path: " + image.getPath(), e);
        }
    }


    private void readMetadata(ImageItem image) {
        try {
            File imageFile = new File(image.getPath());
            String displayName = imageFile.getName();
            // The byte count is kept as a decimal string and parsed back to a long in getView.
            String size = imageFile.exists() ? String.valueOf(imageFile.length()) : "Unknown";
            
            L.d(LOG_TAG, "readMetadata, displayName: " + displayName);
            L.d(LOG_TAG, "readMetadata, size: " + size);
    
            image.setDisplayName(displayName);
            image.setSize(size);
            
        } catch (Exception e) {
            L.e(LOG_TAG, "Unable to read metadata from path: " + image.getPath(), e);
        }
    }

    
	private String getDisplayName(Uri imageUri) {
		// Chooses the DISPLAY_NAME query on API 16 and later, otherwise derives a name from the
		// DATA column.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 
				getDisplayNameApi16(imageUri) : getDisplayNameCompat(imageUri);
	}

    
    @TargetApi(16)
	private String getDisplayNameApi16(Uri imageUri) {
    	Cursor cursor = null;
    	try {
			// A null projection asks for all columns; only DISPLAY_NAME of the first row is read.
			cursor = getActivity().getContentResolver().query(imageUri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int colIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				return cursor.getString(colIndex);
			} 
			// A blank result makes cacheImageFromUri fall back to image_<id>.
			return "";	// no display name
		}
    	finally {
    		if (cursor != null) {
		        cursor.close();
		    }
    	}
    }
    
    private String getDisplayNameCompat(Uri imageUri) {
    	Cursor cursor = null;
    	try {
    		// Answer the image path so the image file name can be extracted as a naive display name
    	 	String filePathColumn[] = { MediaStore.Images.Media.DATA };    		
			cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int colIndex = cursor.getColumnIndex(filePathColumn[0]);
				String path = cursor.getString(colIndex);
				// Keeps only the last path segment, e.g. a stored path ending in /DCIM/photo.jpg
				// gives photo.jpg.
				return new File(path).getName();
			} 
			return "";	// no display name
		}
    	finally {
    		if (cursor != null) {
		        cursor.close();
		    }
    	}
    }
    
    // Sizes the list view to the total height of its items so it can sit inside a scrolling parent
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // Adds row heights, padding and dividers; e.g. padding 8+8, three rows of 100 and dividers
        // of 2 give 16 + 300 + 4 = 320.
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            // Each row is built fresh with no recycled view; measure(0, 0) passes unspecified
            // specs, so each row reports its natural height.
            View listItem = mListAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        totalHeight += listView.getDividerHeight() * (mListAdapter.getCount() - 1);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Needs layout params already set on the list, which holds once the inflated layout has
        // attached them.
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }
    

    /**
     * Identified by path alone through equals and hashCode, so contains and remove on mImages
     * match items built fresh from the same path, as the id loop in addImageFromUri does.
     */
    public class ImageItem {
        private String mPath;
        private Bitmap mImage;
        private String mDisplayName;
        private String mSize;
        
        public ImageItem(String path) {
        	this.mPath = path;
        }
        
        public String getPath() {
            return mPath;
        }
        
        public Bitmap getImage() {
        	return mImage;
        }

        public void setImage(Bitmap image) {
        	this.mImage = image;
        }
        
        public String getDisplayName() {
        	return mDisplayName;
        }
        
        public void setDisplayName(String displayName) {
        	this.mDisplayName = displayName;
        }
        
        public String getSize() {
        	return mSize;
        }
        
        public void setSize(String size) {
        	this.mSize = size;
        }
        
        @Override
        public boolean equals(Object o) {
        	return (o instanceof ImageItem) ? mPath.equals(((ImageItem)o).getPath()) : false;
        }
        
        @Override
        public int hashCode() {
        	return mPath.hashCode();
        }

        @Override
        public String toString() {
            return "ImageItem[path=" + mPath + "]";
        }
    }
    
    /**
     * Cached in each row's tag so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        ImageView mImageView; 
        TextView mTitleView;
        TextView mSizeView;
        TextView mTypeView;
    }
    
    public class ImageListAdapter extends ArrayAdapter<ImageItem> {
    	private LayoutInflater mInflater;

        public ImageListAdapter(Context context) {
            // Resource id 0 because getView inflates its own layout; getCount and getItem are
            // overridden to read mImages, so the adapter's internal array stays unused.
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.image_picker_grid_row, parent, false);
            	holder = new ViewHolder();
                holder.mImageView = (ImageView) convertView.findViewById(R.id.image_view);
            	holder.mTitleView = (TextView) convertView.findViewById(R.id.image_title);
                holder.mSizeView = (TextView) convertView.findViewById(R.id.image_size);
                holder.mTypeView = (TextView) convertView.findViewById(R.id.image_type);
                convertView.setTag(holder);
            }
            
            else {
                // A recycled row already carries its holder from the branch above.
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Update to the current item in the list
            ImageItem item = getItem(position);
            holder.mImageView.setImageBitmap(item.getImage());
        	holder.mTitleView.setText(getTitle(item.getDisplayName()));
            if (StringUtils.isNotBlank(item.getSize())) {
                // Parses the byte count that readMetadata stored as text.
                long value = Long.valueOf(item.getSize());
                holder.mSizeView.setText(getDisplaySize(value));
            }
            else {
                holder.mSizeView.setText(R.string.unknown);
            }
        	holder.mTypeView.setText(getType(item.getDisplayName()));
            return convertView;
        }
        
        @Override
        public int getCount() {
        	return mImages.size();
        }
        
        @Override
        public ImageItem getItem(int position) {
        	return mImages.get(position);
        }
        
        /**
         * Formats bytes with decimal units: values under 1000 print as plain bytes, e.g. 999 gives
         * "999 B".
         */
        public String getDisplaySize(long bytes) {
            int unit = 1000;
            String result;
            if (bytes < unit) {
            	result = bytes + " B";
            } else {
            	// exp counts whole powers of 1000; 1536000 gives about 2.06, so exp 2 picks 'M'
            	// and 1536000 / 1000000 prints as "1.5 MB".
            	int exp = (int) (Math.log(bytes) / Math.log(unit));
            	String pre = String.valueOf("kMGTPE".charAt(exp-1));
            	result = String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
            }
            return result;
        }
        
        public String getTitle(String displayName) {
        	return FilenameUtils.getBaseName(displayName);
        }
        
        public String getType(String displayName) {
        	// The extension becomes the type label, e.g. "photo.jpg" gives "(JPG)"; a missing
        	// extension shows the unknown string instead.
        	String type = FilenameUtils.getExtension(displayName);
        	if (StringUtils.isBlank(type)) {
        		type = getResources().getString(R.string.unknown);
        	}
        	return "(" + type.toUpperCase(Locale.getDefault()) + ")";
        }
    }
}
