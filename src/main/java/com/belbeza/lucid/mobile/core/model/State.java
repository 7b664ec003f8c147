package com.belbeza.lucid.mobile.core.model;

import com.belbeza.lucid.mobile.app.database.dao.StateDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One of the states a normal feature can take.
 */
@DatabaseTable(tableName = "states", daoClass = StateDaoImpl.class)
public class State {

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "has_images")
    private boolean hasImages;

    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnailPath;

    @DatabaseField(columnName = "has_fact_sheet")
    private boolean hasFactSheet;

    @DatabaseField(columnName = "fact_sheet_path")
    private String factSheetPath;

    public Integer getId() { return id; }

    public int getFeatureId() { return featureId; }

    public String getName() { return name; }

    public boolean getHasImages() { return hasImages; }

    public String getThumbnailPath() { return thumbnailPath; }

    public boolean getHasFactSheet() { return hasFactSheet; }

    public String getFactSheetPath() { return factSheetPath; }

    @Override
    public String toString() {
        return "State[id=" + id + ",featureId=" + featureId + ",name=" + name + "]";
    }
}
