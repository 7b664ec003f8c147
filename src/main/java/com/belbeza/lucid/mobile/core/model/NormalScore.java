package com.belbeza.lucid.mobile.core.model;

import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How an entity scores for one state. Values: 1 present, 2 rare, 4 uncertain, 8 present by
 * misinterpretation, 16 rare by misinterpretation.
 */
@DatabaseTable(tableName = "normal_scores", daoClass = NormalScoreDaoImpl.class)
public class NormalScore {

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "entity_id")
    private int entityId;

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    @DatabaseField(columnName = "state_id")
    private int stateId;

    @DatabaseField(columnName = "value")
    private int value;

    public int getEntityId() { return entityId; }

    public int getFeatureId() { return featureId; }

    public int getStateId() { return stateId; }

    public int getValue() { return value; }
}
