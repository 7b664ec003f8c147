package com.belbeza.lucid.mobile.core.model;

import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entity's range for a numeric feature. Values: 1 range, 4 uncertain, 8 range by
 * misinterpretation.
 */
@DatabaseTable(tableName = "numeric_scores", daoClass = NumericScoreDaoImpl.class)
public class NumericScore {

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "entity_id")
    private int entityId;

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    @DatabaseField(columnName = "value")
    private int value;

    @DatabaseField(columnName = "outside_min")
    private double outsideMin;

    @DatabaseField(columnName = "normal_min")
    private double normalMin;

    @DatabaseField(columnName = "normal_max")
    private double normalMax;

    @DatabaseField(columnName = "outside_max")
    private double outsideMax;

    public int getEntityId() { return entityId; }

    public int getFeatureId() { return featureId; }

    public int getValue() { return value; }

    public double getOutsideMin() { return outsideMin; }

    public double getNormalMin() { return normalMin; }

    public double getNormalMax() { return normalMax; }

    public double getOutsideMax() { return outsideMax; }
}
