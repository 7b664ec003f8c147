/*
 * A report stored by ORMLite in the reports table and passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order with matching methods. Values written with writeValue are read with readValue, strings
 * with writeString and readString, and the boolean as an int. Dates travel as boxed epoch
 * milliseconds so that null survives the trip. hasPhotos, hasLocationData and isSubmitted derive
 * their answers from fields rather than storing them.
 */
package com.belbeza.lucid.mobile.app.reports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belbeza.lucid.mobile.app.reports.dao.ReportDaoImpl;
import com.belbeza.lucid.mobile.core.utils.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A field report built by the report wizard. submitted stays null until the server accepted it.
 */
@DatabaseTable(tableName = "reports", daoClass = ReportDaoImpl.class)
public class Report implements Parcelable {

    /**
     * generatedId makes the database fill this on insert, so it is null before the first save. The
     * column is named _id.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private Integer id;

    @DatabaseField
    private String problem;

    @DatabaseField
    private String variety;

    @DatabaseField
    private String field;

    @DatabaseField
    private String location;

    @DatabaseField
    private String treatments;

    @DatabaseField
    private String comments;

    /**
     * Records the wizard's choice; ReportDTO copies selectionData whatever this flag holds.
     */
    @DatabaseField
    private boolean sendSelectionData;

    @DatabaseField
    private String selectionData;

    @DatabaseField
    private String contactName;

    @DatabaseField
    private String contactEmail;

    @DatabaseField
    private String contactPhone;

    @DatabaseField
    private String contactRole;

    @DatabaseField
    private String userAgent;

    @DatabaseField
    private String deviceIdentifier;

    /**
     * ORMLite stores this as a date column. In a parcel it travels as milliseconds.
     */
    @DatabaseField
    private Date created;

    /**
     * The column name is given explicitly and is the same as the field name.
     */
    @DatabaseField(columnName = "submitted")
    private Date submitted;

    @DatabaseField
    private String uid;

    /**
     * Boxed so a report without a fix stores null. hasLocationData needs both latitude and
     * longitude.
     */
    @DatabaseField
    private Double latitude;

    @DatabaseField
    private Double longitude;

    @DatabaseField
    private Double altitude;

    /**
     * A Float, the same type as Location.getAccuracy returns.
     */
    @DatabaseField
    private Float accuracy;

    /**
     * Three fixed photo slots, each of which hasPhotos checks for blankness.
     */
    @DatabaseField
    private String image1Uri;

    @DatabaseField
    private String image2Uri;

    @DatabaseField
    private String image3Uri;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public Report() {}

    private Report(Parcel in) {
        // readValue takes a class loader for unmarshalling, so it is fetched once and reused.
        ClassLoader cl = Report.class.getClassLoader();
        // id may be null, so it goes through readValue and writeValue rather than readInt.
        id = (Integer) in.readValue(cl);
        problem = in.readString();
        variety = in.readString();
        field = in.readString();
        location = in.readString();
        treatments = in.readString();
        comments = in.readString();
        // The boolean is sent as an int, 1 for true, and any non-zero value reads back as true.
        sendSelectionData = in.readInt() != 0;
        selectionData = in.readString();
        contactName = in.readString();
        contactEmail = in.readString();
        contactPhone = in.readString();
        contactRole = in.readString();
        userAgent = in.readString();
        deviceIdentifier = in.readString();
        // This order must match writeToParcel, which writes created and submitted right after
        // deviceIdentifier.
        created = readDate(in);
        submitted = readDate(in);
        uid = in.readString();
        latitude = (Double) in.readValue(cl);
        longitude = (Double) in.readValue(cl);
        altitude = (Double) in.readValue(cl);
        // The Float cast matches writeValue of a Float. A different written type would throw
        // ClassCastException here.
        accuracy = (Float) in.readValue(cl);
        image1Uri = in.readString();
        image2Uri = in.readString();
        image3Uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(id);
        out.writeString(problem);
        out.writeString(variety);
        out.writeString(field);
        out.writeString(location);
        out.writeString(treatments);
        out.writeString(comments);
        out.writeInt(sendSelectionData ? 1 : 0);
        out.writeString(selectionData);
        out.writeString(contactName);
        out.writeString(contactEmail);
        out.writeString(contactPhone);
        out.writeString(contactRole);
        out.writeString(userAgent);
        out.writeString(deviceIdentifier);
        // Written as a boxed Long or null, which readDate turns back into a Date. For example,
        // 1000 becomes a Date one second after the epoch.
        out.writeValue(created != null ? created.getTime() : null);
        out.writeValue(submitted != null ? submitted.getTime() : null);
        out.writeString(uid);
        out.writeValue(latitude);
        out.writeValue(longitude);
        out.writeValue(altitude);
        out.writeValue(accuracy);
        out.writeString(image1Uri);
        out.writeString(image2Uri);
        out.writeString(image3Uri);
    }

    private static Date readDate(Parcel in) {
        // readValue gives null for a written null, and the Long cast matches the long written by
        // writeToParcel.
        Long time = (Long) in.readValue(Report.class.getClassLoader());
        return time != null ? new Date(time) : null;
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Android finds this static CREATOR by name to rebuild Reports from parcels.
     */
    public static final Parcelable.Creator<Report> CREATOR = new Parcelable.Creator<Report>() {
        public Report createFromParcel(Parcel in) { return new Report(in); }
        // New arrays start filled with null.
        public Report[] newArray(int size) { return new Report[size]; }
    };

    public Integer getId() { return id; }

    public String getProblem() { return problem; }
    public void setProblem(String problem) { this.problem = problem; }

    public String getVariety() { return variety; }
    public void setVariety(String variety) { this.variety = variety; }

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getTreatments() { return treatments; }
    public void setTreatments(String treatments) { this.treatments = treatments; }

    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }

    public boolean getSendSelectionData() { return sendSelectionData; }
    public void setSendSelectionData(boolean sendSelectionData) { this.sendSelectionData = sendSelectionData; }

    public String getSelectionData() { return selectionData; }
    public void setSelectionData(String selectionData) { this.selectionData = selectionData; }

    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }

    public String getContactEmail() { return contactEmail; }
    public void setContactEmail(String contactEmail) { this.contactEmail = contactEmail; }

    public String getContactPhone() { return contactPhone; }
    public void setContactPhone(String contactPhone) { this.contactPhone = contactPhone; }

    public String getContactRole() { return contactRole; }
    public void setContactRole(String contactRole) { this.contactRole = contactRole; }

    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public String getDeviceIdentifier() { return deviceIdentifier; }
    public void setDeviceIdentifier(String deviceIdentifier) { this.deviceIdentifier = deviceIdentifier; }

    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }

    public Date getSubmitted() { return submitted; }
    public void setSubmitted(Date submitted) { this.submitted = submitted; }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public Double getAltitude() { return altitude; }
    public void setAltitude(Double altitude) { this.altitude = altitude; }

    public Float getAccuracy() { return accuracy; }
    public void setAccuracy(Float accuracy) { this.accuracy = accuracy; }

    public String getImage1Uri() { return image1Uri; }
    public void setImage1Uri(String image1Uri) { this.image1Uri = image1Uri; }

    public String getImage2Uri() { return image2Uri; }
    public void setImage2Uri(String image2Uri) { this.image2Uri = image2Uri; }

    public String getImage3Uri() { return image3Uri; }
    public void setImage3Uri(String image3Uri) { this.image3Uri = image3Uri; }

    /**
     * A slot counts only when its URI is not blank by StringUtils.isNotBlank. For example, having
     * only image3Uri set still gives true.
     */
    public boolean hasPhotos() {
        return StringUtils.isNotBlank(image1Uri) || StringUtils.isNotBlank(image2Uri)
                || StringUtils.isNotBlank(image3Uri);
    }

    /**
     * Altitude and accuracy are optional, but a fix with a latitude and no longitude counts as no
     * location.
     */
    public boolean hasLocationData() {
        return latitude != null && longitude != null;
    }

    /**
     * Derived from submitted, so setting submitted is what marks a report as sent.
     */
    public boolean isSubmitted() {
        return submitted != null;
    }

    @Override
    public String toString() {
        // Contact details and location are left out of the string.
        return "Report[id=" + id + ",problem=" + problem + ",variety=" + variety + ",created=" + created
                + ",submitted=" + submitted + ",uid=" + uid + "]";
    }
}
