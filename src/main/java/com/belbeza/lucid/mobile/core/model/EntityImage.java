/*
 * Maps a row of entity_images to an Image whose owner is the entity in entity_id. ORMLite builds
 * rows through the public no-argument constructor. The private Parcel constructor is reached only
 * through CREATOR.
 */
package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;

import com.belbeza.lucid.mobile.app.database.dao.EntityImageDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "entity_images", daoClass = EntityImageDaoImpl.class)
public class EntityImage extends Image {

    @DatabaseField(columnName = "entity_id")
    private int entityId;

    public EntityImage() {}

    private EntityImage(Parcel in) {
        super(in);
    }

    /**
     * getOwnerId and setOwnerId both use the entity_id field.
     */
    @Override
    public int getOwnerId() { return entityId; }

    @Override
    protected void setOwnerId(int ownerId) { entityId = ownerId; }

    public static final Creator<EntityImage> CREATOR = new Creator<EntityImage>() {
        public EntityImage createFromParcel(Parcel in) { return new EntityImage(in); }

        public EntityImage[] newArray(int size) { return new EntityImage[size]; }
    };
}
