package com.fentalix.http;

/**
 * Sends a report as soon as it is created. The code names no report server, so the report goes to
 * the log.
 */
class ReportSender {

    ReportSender(ReportData data) {
        System.out.println("report " + data);
    }
}
