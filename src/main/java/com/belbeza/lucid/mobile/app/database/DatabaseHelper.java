/*
 * Opens a key's SQLite database through OrmLite and fills it from a bundled SQL script. First
 * creation and any version change run the same load: onCreate delegates to onUpgrade, which runs
 * the script one statement at a time and then makes sure the reports table exists. The getters
 * return OrmLite's DAO for each model class, typed as this package's DAO interfaces.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belbeza.lucid.mobile.app.database.dao.EntityDao;
import com.belbeza.lucid.mobile.app.database.dao.EntityImageDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDao;
import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDao;
import com.belbeza.lucid.mobile.app.reports.dao.ReportDao;
import com.belbeza.lucid.mobile.app.reports.model.Report;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * One key's database, named after the key. Creating it, or a new key version, runs the key's
 * data script, the asset sql/<name>.sql; the reports table is kept across versions.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String LOG_TAG = DatabaseHelper.class.getSimpleName();

    private final Context context;
    private final String name;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // Keeps the application context rather than the caller's, so a long-held helper holds no
        // activity.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // A fresh database goes through the same load as an upgrade; onUpgrade never reads the
        // version numbers.
        onUpgrade(db, connectionSource, 0, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        L.d(LOG_TAG, "loading key data: " + name);
        // Nothing here drops the key tables first, so on an upgrade the script runs against the
        // tables already there.
        String script = TextUtils.getTextFromAssets(context, "sql/" + name + ".sql");
        StringBuilder statement = new StringBuilder();
        for (String line : script.split("\n")) {
            String trimmed = line.trim();
            // Blank lines and whole-line "--" comments are dropped; a "--" after code on the same
            // line stays in the statement.
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            // The untrimmed line is kept, so "CREATE TABLE t (" followed by "id INTEGER);" runs as
            // one statement once the second line ends with ';'.
            statement.append(line).append('\n');
            // A statement ends with ';' at the end of its line.
            if (trimmed.endsWith(";")) {
                // execSQL runs a single statement, which is why the script is split here; text
                // after the final ';' is never executed.
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
        try {
            // createTableIfNotExists leaves an existing reports table and its rows untouched.
            TableUtils.createTableIfNotExists(connectionSource, Report.class);
        } catch (SQLException e) {
            // Wrapped because onUpgrade cannot declare SQLException.
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * Each getter throws SQLException when OrmLite cannot build the DAO for its class.
     */
    public EntityDao getEntityDao() throws SQLException {
        return getDao(Entity.class);
    }

    public FeatureDao getFeatureDao() throws SQLException {
        return getDao(Feature.class);
    }

    public StateDao getStateDao() throws SQLException {
        return getDao(State.class);
    }

    public EntityImageDao getEntityImageDao() throws SQLException {
        return getDao(EntityImage.class);
    }

    public FeatureImageDao getFeatureImageDao() throws SQLException {
        return getDao(FeatureImage.class);
    }

    public StateImageDao getStateImageDao() throws SQLException {
        return getDao(StateImage.class);
    }

    public NormalScoreDao getNormalScoreDao() throws SQLException {
        return getDao(NormalScore.class);
    }

    public NumericScoreDao getNumericScoreDao() throws SQLException {
        return getDao(NumericScore.class);
    }

    public ReportDao getReportDao() throws SQLException {
        return getDao(Report.class);
    }
}
