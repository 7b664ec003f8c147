/*
 * Application subclass that sets up shared player state once per process and serves it through a
 * static instance. onCreate applies preference defaults, creates the PlayerKey, parses keys.xml
 * from assets and then stores the instance, so getInstance and the key accessors throw until it
 * has run or if parsing failed. initKey chooses a Key, copies its settings onto the PlayerKey and
 * saves its id. The saved id is what getSelectedKey and getDatabaseHelper fall back on later. Most
 * feature flags come straight from resources; a few also need the selected key's own flag.
 */
package com.belbeza.lucid.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.database.DatabaseHelperManager;
import com.belbeza.lucid.mobile.app.download.XAPKFile;
import com.belbeza.lucid.mobile.app.expansion.LZFileSupport;
import com.belbeza.lucid.mobile.app.expansion.LiteZipResourceFile;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoaderConfig;
import com.belbeza.lucid.mobile.app.io.KeysParser;
import com.belbeza.lucid.mobile.app.io.SaxKeysParser;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LucidPlayer extends Application {

	/**
	 * Tag passed to every L log call in this class.
	 */
	private final String LOG_TAG = LucidPlayer.class.getSimpleName();
	/**
	 * Private preferences file that holds only the selected key id.
	 */
	private static final String LUCID_PREFS = "LucidPrefs";
	/**
	 * Preference name for the id of the last initialised key.
	 */
	private static final String SELECTED_KEY = "selected_key";

	/**
	 * Preference name that getDefaultViewIndex reads, falling back to a resource value.
	 */
	public static final String VIEW_INDEX = "view_index";

	/**
	 * Byte codes to compare with getEntityPagerMode, which narrows its resource integer to a byte.
	 */
	public interface EntityPagerMode {
		
		byte REMAINING = 0; 
		byte ALL = 1;
	}
	
	/**
	 * Created in onCreate and reused across key switches; initKey closes and re-initialises it.
	 */
	private PlayerKey playerKey;
	private LiteZipResourceFile expansionFile;
	/**
	 * Parsed from keys.xml; stays null if the asset could not be opened or read.
	 */
	private Keys keys;
	/**
	 * Cached choice; it is filled lazily from preferences when initKey has not set it.
	 */
	private Key selectedKey;
	
	/**
	 * Throws rather than returning null, so a call made before onCreate fails at once.
	 */
	public PlayerKey getPlayerKey() {
		
		if (playerKey == null) {
			
			throw new IllegalStateException("null playerKey");
		}
		
		return playerKey;
	}
	
	/**
	 * The next five answers are fixed here: no licence, empty public key and salt, no expansion
	 * file and no EULA.
	 */
	public boolean getAppNeedsLicense() { return false; }
	public String getAppPublicKey() { return ""; }
	public byte[] getAppSalt() { return "".getBytes(); }
	public boolean getAppNeedsExpansionFile() { return false; }
	public boolean getAppNeedsEula() { return false; }

    public boolean isResourceInExpansionFile(String resourcePath) { return false; }

    public LiteZipResourceFile getExpansionFile() {

        return expansionFile;
    }

    /**
     * Empty array, so initExpansionFile finds no entries and passes -1 for both versions.
     */
    public XAPKFile[] getXAPKFiles() {

        XAPKFile[] xApkFiles = new XAPKFile[0];

        return xApkFiles;
    }

	public List<Key> getKeys() {
		
		checkKeys();
		return keys.getKeys();
	}
	
	public int getKeyCount() {
		
		checkKeys();
		return keys.getCount();
	}
	
	public Key getKeyById(final int keyId) {
		
		checkKeys();
		return keys.getKey(keyId);
	}
	
	/**
	 * Shared guard for the three key accessors above; it turns a failed keys.xml load into a clear
	 * exception.
	 */
	private void checkKeys() {
		
		if (keys == null) {
			
			throw new IllegalStateException("null keys, keys.xml not found or readable?");
		}
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		// Writes key_settings defaults into the default shared preferences; with readAgain false,
		// this happens only the first time.
		PreferenceManager.setDefaultValues(this, R.xml.key_settings, false);
		
		L.d(LOG_TAG, "creating new playerKey..");
		playerKey = new PlayerKey();
		
		// Keys load before the instance is published, so any code reaching getInstance sees the
		// keys already parsed, or null.
		keys = loadKeysFromAssets();
		
		instance = this;
		
		initImageLoader(getApplicationContext());
	}
	
	/**
	 * Opens the database named by the selected key's name and version, so it follows whichever key
	 * is current.
	 */
	public DatabaseHelper getDatabaseHelper(Context context) {

		return DatabaseHelperManager.getHelper(context,
				getSelectedKey().getName(), 
					getSelectedKey().getVersion());
	}
	
	public void releaseDatabaseHelper(DatabaseHelper databaseHelper) {
		
		DatabaseHelperManager.releaseHelper();
	}

	public void initImageLoader(Context context) {

		// Views are cleared before loading, and the expansion file is used only when
		// getAppNeedsExpansionFile says so.
		ImageLoaderConfig config = new ImageLoaderConfig.Builder()
				.resetViewBeforeLoading(true)
				.useExpansionFile(getAppNeedsExpansionFile())
					.build();

		L.d(LOG_TAG, "initImageLoader, config: " + config);

		ImageLoader.getInstance().init(context, config);
	}

	public void initExpansionFile(Context context) throws IOException {

		// Locking on the application means concurrent callers create at most one expansion file;
		// later calls return at once.
		synchronized (this) {

			if (expansionFile == null) {

				// -1 stays when no main or patch entry is listed; with the empty getXAPKFiles
				// array, both stay -1.
				int mainVersion = -1;
				int patchVersion = -1;

				XAPKFile[] xApkFiles = LucidPlayer.getInstance().getXAPKFiles();

				for (XAPKFile xApkFile : xApkFiles) {

					if (xApkFile.isMain()) {

						// A later main entry overwrites an earlier one; the same holds for patch.
						mainVersion = xApkFile.getVersion();

					} else if (xApkFile.isPatch()) {

						patchVersion = xApkFile.getVersion();
					}
				}

				L.d(LOG_TAG, "initExpansionFile, mainVersion: " + mainVersion +
						", patchVersion: " + patchVersion);

				expansionFile = LZFileSupport.getExpansionZipFile(context, mainVersion, patchVersion);

				// The field stays null after this throw, so the next call tries again.
				if (expansionFile == null) {

					throw new IOException("expansion file not found!");
				}
			}
        }
	}
	
	/**
	 * With more than one key, the saved id picks it; otherwise the first key is used. With zero
	 * keys, get(0) throws IndexOutOfBoundsException.
	 */
	public void initKey() {
		
		L.d(LOG_TAG, "initKey, entered..");

		Key key;
		
		if (getKeyCount() > 1) {

			key = readSelectedKey();

		} else {
			
			key = getKeys().get(0);					
		}
        initKey(key);
	}
	
	public void initKey(Key key) {
		
		L.d(LOG_TAG, "initKey, key: " + key);
		
		// Set before anything else, so getSelectedKey reports this key even if initialisation
		// below throws.
		selectedKey = key;
		
		try {
			PlayerKey playerKey = getPlayerKey();
			
			// A PlayerKey that was already initialised is closed first, so the settings below
			// apply to a fresh start.
			if (playerKey.isInit())
				playerKey.closeKey();
			
			playerKey.setAllowMisints(key.getAllowMisints());
			playerKey.setRetainUncerts(key.getRetainUncerts());
			playerKey.setMatchingType(key.getMatchingType());

			// Settings are copied before this call so that initialisation sees the new key's
			// options.
			playerKey.initKey(getApplicationContext());
			
		} finally {
			
			// In finally, so the choice is saved even when initialisation fails, and the next
			// launch tries the same key.
			saveSelectedKey(key);
		}
	}

	public void restartKey() {

		getPlayerKey().restartKey(getApplicationContext());
	}
	
	public Key getSelectedKey() {
		
		if (selectedKey == null) {			
			
			// Lazy fallback for code that runs before any initKey call, such as getDatabaseHelper.
			selectedKey = readSelectedKey();	
		}
		
		return selectedKey;
	}
	
	private Key readSelectedKey() {
		
		// Id 1 is used when nothing has been saved yet.
		final int keyId = getLucidPreferences().getInt(SELECTED_KEY, 1);
		
		return keys.getKey(keyId);
	}
	
	private void saveSelectedKey(Key key) {
		
		SharedPreferences prefs = getLucidPreferences();		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SELECTED_KEY, key.getId());
		// commit writes synchronously, so the id is on disk before initKey returns.
		editor.commit();
	}
	
	public boolean getAllowMisintsDefault() {

        return getApplicationContext().getResources().getBoolean(R.bool.allow_misint_default);
	}
	
	public boolean getRetainUncertsDefault() {
		
		return getApplicationContext().getResources().getBoolean(R.bool.retain_uncerts_default);
	}
	
	public byte getMatchingTypeDefault() {
		
		int _default = getApplicationContext().getResources().getInteger(R.integer.matching_type_default);
		// A narrowing cast keeps only the low eight bits, e.g. 300 becomes 44; values from -128 to
		// 127 pass through unchanged.
		return (byte)_default;
	}

    public boolean getEntityFastScroll() {

        return getApplicationContext().getResources().getBoolean(R.bool.entity_fast_scroll);
    }

    public boolean showKeysInNavDrawer() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_keys_in_nav_drawer);
    }

    public boolean showOtherNames() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_other_names);
    }

    public int getDefaultViewIndex() {

        int _default = getApplicationContext().getResources().getInteger(R.integer.default_view_index);

        // A stored view_index overrides the resource default; until one is saved, the resource
        // value is returned.
        return getKeyPreference(VIEW_INDEX, _default);
    }

    public byte getEntityPagerMode() {

        int mode = getApplicationContext().getResources().getInteger(R.integer.entity_pager_mode);
        return (byte) mode;
    }

    public boolean colorGroupingEntities() {

        return getApplicationContext().getResources().getBoolean(R.bool.color_grouping_entities);
    }

    public boolean confirmKeyExit() {

        return getApplicationContext().getResources().getBoolean(R.bool.confirm_key_exit);
    }

    public boolean confirmKeyRestart() {

        return getApplicationContext().getResources().getBoolean(R.bool.confirm_key_restart);
    }

    public boolean enableAbout() {

        // Both switches must be true: the app-wide resource and the selected key's own flag. The
        // same pattern applies to best, differences and howto.
        return getApplicationContext().getResources().getBoolean(R.bool.enable_about) &&
                getSelectedKey().getEnableAbout();
    }

    public boolean enableBest() {

        return getApplicationContext().getResources().getBoolean(R.bool.enable_best) &&
                getSelectedKey().getEnableBest();
    }

    public boolean enableDifferences() {

        return getApplicationContext().getResources().getBoolean(R.bool.enable_differences) &&
                getSelectedKey().getEnableDifferences();
    }

    public boolean enableHowto() {

        return getApplicationContext().getResources().getBoolean(R.bool.enable_howto)
                && getSelectedKey().getEnableHowto();
    }

    public boolean enableReporting() {

        return getApplicationContext().getResources().getBoolean(R.bool.enable_reporting);
    }

    public boolean enableReportingToolbar() {

        return getApplicationContext().getResources().getBoolean(R.bool.enable_reporting_toolbar);
    }

    public boolean hasIntroPage() {

        return getApplicationContext().getResources().getBoolean(R.bool.has_intro_page);
    }

    public String introActionName() {

        return getApplicationContext().getResources().getString(R.string.intro_action_name);
    }

    public boolean showReportsInNavDrawer() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_reports_in_nav_drawer);
    }

    public boolean italiciseOtherName() {

        return getApplicationContext().getResources().getBoolean(R.bool.italicise_other_name);
    }

    public boolean showFindBestMessage() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_find_best_message);
    }

    public boolean showWelcomeMessage() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_welcome_message);
    }

    public boolean showSelectKeyPage() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_select_key_page);
    }

    public boolean showWarningDialog() {

        return getApplicationContext().getResources().getBoolean(R.bool.show_warning_dialog);
    }

    public boolean useCustomTypeFace() {

        return getApplicationContext().getResources().getBoolean(R.bool.use_custom_typeface);
    }

    public boolean imagePagerCaptions() {

        return getApplicationContext().getResources().getBoolean(R.bool.image_pager_captions);
    }

    public boolean useTitleAsImageCaption() {

        return getApplicationContext().getResources().getBoolean(R.bool.use_title_as_image_caption);
    }

    public boolean useKeyResources() {

        return getApplicationContext().getResources().getBoolean(R.bool.use_key_resources);
    }

    public String customTypeFaceName() {

        return getApplicationContext().getResources().getString(R.string.custom_typeface_name);
    }

	/**
	 * These preference methods use names as given, not tied to the selected key, so one name reads
	 * the same value whichever key is active.
	 */
	public boolean getKeyPreference(String key, boolean _default) {
		
		SharedPreferences keyPrefs = getKeyPreferences();
		return keyPrefs.getBoolean(key, _default);
	}
	
	public int getKeyPreference(String key, int _default) {
		
		SharedPreferences keyPrefs = getKeyPreferences();
		return keyPrefs.getInt(key, _default);
	}
	
	/**
	 * Returns the value written so callers can store and use it in one expression.
	 */
	public boolean setKeyPreference(String key, boolean value) {
				
		SharedPreferences prefs = getKeyPreferences();		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();

		return value;
	}
	
	public int setKeyPreference(String key, int value) {
				
		SharedPreferences prefs = getKeyPreferences();		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();

		return value;
	}
	
	private SharedPreferences getKeyPreferences() {
		
		// uses the built-in default shared preferences
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Separate from the default preferences, so the selected key id does not mix with key_settings
	 * values.
	 */
	private SharedPreferences getLucidPreferences() {
		
		return getSharedPreferences(LUCID_PREFS, MODE_PRIVATE);
	}
	
	/**
	 * Returns null instead of throwing on IOException; checkKeys reports it later.
	 */
	private Keys loadKeysFromAssets() {
		
		L.d(LOG_TAG, "loadKeysFromAssets, entered");
		
		Keys keys = null;
		
		InputStream is;

		try {
			is = getAssets().open("keys.xml");
		
		KeysParser parser = new SaxKeysParser();
		
		keys = parser.parseKeys(is);
		
		} catch (IOException ioe) {
			
			L.e(LOG_TAG, "exception parsing keys: " + ioe.getMessage(), ioe);
		}
		
		return keys;
	}
	
	/**
	 * Assigned in onCreate and never cleared.
	 */
	private static LucidPlayer instance;
	
	public static LucidPlayer getInstance() {
		
		checkInstance();
		return instance;
	}
	
	private static void checkInstance() {
		
		if (instance == null){
		
			throw new IllegalStateException("null instance");
		}
	}
}
