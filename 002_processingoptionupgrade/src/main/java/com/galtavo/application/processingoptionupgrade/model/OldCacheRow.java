package com.galtavo.application.processingoptionupgrade.model;

import java.sql.Timestamp;

/**
 * A connection's cache record in the old database: one cache build of the connection.
 *
 * @param oldId           the old record id, used to copy the matching cache errors
 * @param started         when the build started
 * @param systemCode      the system code of the build
 * @param status          old status code (IN_PROGRESS, COMPLETE, ERROR or CANCELLED)
 * @param objectType      the object type of the build
 * @param durationSeconds the build duration in seconds, may be null
 * @param errorCount      the number of errors recorded for the build
 */
public record OldCacheRow(long oldId, Timestamp started, String systemCode, int status, int objectType,
                          Long durationSeconds, int errorCount) {

    // old cache statuses
    public static final int IN_PROGRESS = 0;
    /**
     * COMPLETE is also given to the single record built from the connection's own columns when
     * cache tables have data but no cache records exist.
     */
    public static final int COMPLETE = 1;
    public static final int ERROR = 2;
    public static final int CANCELLED = 3;

}
