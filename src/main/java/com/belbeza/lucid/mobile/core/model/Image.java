package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * An image file of an entity, feature or state, under the key's images folder. The subclasses
 * add the owner's id column and their CREATOR.
 */
public abstract class Image implements Parcelable {

    @DatabaseField(id = true, columnName = "_id")
    protected Integer id;

    @DatabaseField(columnName = "filename")
    protected String filename;

    @DatabaseField(columnName = "caption")
    protected String caption;

    protected Image() {}

    protected Image(Parcel in) {
        id = in.readInt();
        setOwnerId(in.readInt());
        filename = in.readString();
        caption = in.readString();
    }

    public String getFilename() { return filename; }

    public String getCaption() { return caption; }

    public abstract int getOwnerId();

    protected abstract void setOwnerId(int ownerId);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(getOwnerId());
        dest.writeString(filename);
        dest.writeString(caption);
    }
}
