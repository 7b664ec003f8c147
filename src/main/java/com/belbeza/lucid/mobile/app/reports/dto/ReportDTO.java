/*
 * A flat copy of a Report's sending fields. The created Date becomes epoch milliseconds, and the
 * numbers stay boxed so absent values stay null. The empty constructor is for building one from
 * the reply, whose uid getUid reads.
 */
package com.belbeza.lucid.mobile.app.reports.dto;

import com.belbeza.lucid.mobile.app.reports.model.Report;

/**
 * The JSON form of a report sent to the server, and of its reply, which carries only the uid.
 * created is in milliseconds since the epoch.
 */
public class ReportDTO {

    /**
     * Never filled from a Report; only a reply sets it.
     */
    private String uid;
    private String problem;
    private String variety;
    private String field;
    private String location;
    private String treatments;
    private String comments;
    private String selectionData;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private String contactRole;
    private String userAgent;
    private String deviceIdentifier;
    private Long created;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Float accuracy;

    public ReportDTO() {}

    /**
     * id, sendSelectionData, submitted, uid and the image URIs are not copied.
     */
    public ReportDTO(Report report) {
        problem = report.getProblem();
        variety = report.getVariety();
        field = report.getField();
        location = report.getLocation();
        treatments = report.getTreatments();
        comments = report.getComments();
        selectionData = report.getSelectionData();
        contactName = report.getContactName();
        contactEmail = report.getContactEmail();
        contactPhone = report.getContactPhone();
        contactRole = report.getContactRole();
        userAgent = report.getUserAgent();
        deviceIdentifier = report.getDeviceIdentifier();
        // A date one second after the epoch becomes 1000. A null date stays null rather than
        // becoming 0.
        created = report.getCreated() != null ? report.getCreated().getTime() : null;
        latitude = report.getLatitude();
        longitude = report.getLongitude();
        altitude = report.getAltitude();
        accuracy = report.getAccuracy();
    }

    public String getUid() { return uid; }

    @Override
    public String toString() {
        return "ReportDTO[uid=" + uid + ",problem=" + problem + ",variety=" + variety + ",created=" + created + "]";
    }
}
