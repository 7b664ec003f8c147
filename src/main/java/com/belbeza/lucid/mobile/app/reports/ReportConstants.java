package com.belbeza.lucid.mobile.app.reports;

/**
 * Marker shared by the report screens; it declares no members.
 */
public interface ReportConstants {
}
