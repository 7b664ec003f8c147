/*
 * Maps one row of the entities table through ORMLite, which fills the private fields from the
 * annotated columns; the class has only getters. PlayerKey reads only the id and loads every row,
 * whatever its entity type. The has_ flags and the path columns are returned exactly as stored.
 */
package com.belbeza.lucid.mobile.core.model;

import com.belbeza.lucid.mobile.app.database.dao.EntityDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A taxon or other thing the key identifies. Entity type 1 is an entity, 2 a grouping row.
 */
@DatabaseTable(tableName = "entities", daoClass = EntityDaoImpl.class)
public class Entity {

    /**
     * id = true makes _id the primary key that ORMLite uses for lookups by id.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "other_name")
    private String otherName;

    @DatabaseField(columnName = "entity_type")
    private byte entityType;

    @DatabaseField(columnName = "has_images")
    private boolean hasImages;

    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnailPath;

    @DatabaseField(columnName = "has_fact_sheet")
    private boolean hasFactSheet;

    @DatabaseField(columnName = "fact_sheet_path")
    private String factSheetPath;

    public Integer getId() { return id; }

    public String getName() { return name; }

    public String getOtherName() { return otherName; }

    public byte getEntityType() { return entityType; }

    public boolean getHasImages() { return hasImages; }

    public String getThumbnailPath() { return thumbnailPath; }

    public boolean getHasFactSheet() { return hasFactSheet; }

    public String getFactSheetPath() { return factSheetPath; }

    /**
     * Shows only id and name, e.g. Entity[id=7,name=Oak].
     */
    @Override
    public String toString() {
        return "Entity[id=" + id + ",name=" + name + "]";
    }
}
