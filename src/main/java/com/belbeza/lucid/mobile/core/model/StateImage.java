package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;

import com.belbeza.lucid.mobile.app.database.dao.StateImageDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "state_images", daoClass = StateImageDaoImpl.class)
public class StateImage extends Image {

    @DatabaseField(columnName = "state_id")
    private int stateId;

    public StateImage() {}

    private StateImage(Parcel in) {
        super(in);
    }

    @Override
    public int getOwnerId() { return stateId; }

    @Override
    protected void setOwnerId(int ownerId) { stateId = ownerId; }

    public static final Creator<StateImage> CREATOR = new Creator<StateImage>() {
        public StateImage createFromParcel(Parcel in) { return new StateImage(in); }

        public StateImage[] newArray(int size) { return new StateImage[size]; }
    };
}
