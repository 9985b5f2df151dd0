// Stand-in for Google Play services' call status.
package com.google.android.gms.common.api;

public class Status {
    private final String _statusMessage;

    /**
     * Takes no status code, unlike the real Status.
     */
    public Status(String statusMessage) {
        _statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
