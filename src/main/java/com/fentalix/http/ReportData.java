package com.fentalix.http;

/**
 * One network report: its type ("net" for a request, "net0" for a failed one), the request's
 * query and an optional extra value.
 */
class ReportData {

    final String type;
    final String query;
    final Object extra;

    ReportData(String type, String query, Object extra) {
        this.type = type;
        this.query = query;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return type + "?" + query + (extra == null ? "" : "&extra=" + extra);
    }
}
