/*
 * Maps one row of the features table through ORMLite, which fills the annotated fields; the class
 * has only getters. PlayerKey uses the id and featureType to decide how a feature matches
 * entities. Type 1 matches through its states, type 2 through numeric score ranges, and a type 3
 * divider matches nothing and always stays available.
 */
package com.belbeza.lucid.mobile.core.model;

import com.belbeza.lucid.mobile.app.database.dao.FeatureDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A character of the specimen. Feature type 1 is normal (states), 2 numeric, 3 a grouping divider.
 */
@DatabaseTable(tableName = "features", daoClass = FeatureDaoImpl.class)
public class Feature {

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * Read as a byte and compared with the numbers 1, 2 and 3 in PlayerKey.
     */
    @DatabaseField(columnName = "feature_type")
    private byte featureType;

    @DatabaseField(columnName = "units")
    private String units;

    @DatabaseField(columnName = "has_images")
    private boolean hasImages;

    @DatabaseField(columnName = "has_fact_sheet")
    private boolean hasFactSheet;

    @DatabaseField(columnName = "fact_sheet_path")
    private String factSheetPath;

    public Integer getId() { return id; }

    public String getName() { return name; }

    public byte getFeatureType() { return featureType; }

    public String getUnits() { return units; }

    public boolean getHasImages() { return hasImages; }

    public boolean getHasFactSheet() { return hasFactSheet; }

    public String getFactSheetPath() { return factSheetPath; }

    /**
     * Example: Feature[id=4,name=Leaf shape,type=1].
     */
    @Override
    public String toString() {
        return "Feature[id=" + id + ",name=" + name + ",type=" + featureType + "]";
    }
}
