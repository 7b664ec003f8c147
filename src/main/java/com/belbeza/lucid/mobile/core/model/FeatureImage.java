package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;

import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "feature_images", daoClass = FeatureImageDaoImpl.class)
public class FeatureImage extends Image {

    @DatabaseField(columnName = "feature_id")
    private int featureId;

    public FeatureImage() {}

    private FeatureImage(Parcel in) {
        super(in);
    }

    @Override
    public int getOwnerId() { return featureId; }

    @Override
    protected void setOwnerId(int ownerId) { featureId = ownerId; }

    public static final Creator<FeatureImage> CREATOR = new Creator<FeatureImage>() {
        public FeatureImage createFromParcel(Parcel in) { return new FeatureImage(in); }

        public FeatureImage[] newArray(int size) { return new FeatureImage[size]; }
    };
}
