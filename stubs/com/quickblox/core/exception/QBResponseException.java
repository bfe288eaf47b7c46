// Stand-in for the QuickBlox SDK (not served by any registry): a failed call, with the HTTP
// status the service would have answered.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
