// Small replacement of the Fast Android Networking library (com.androidnetworking), written for
// this project: the error handed to a request's listener.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    /**
     * @param errorDetail "connectionError", "requestCancelledError", "responseFromServerError"
     *                    or "parseError"
     * @param errorCode   the HTTP status for "responseFromServerError", else 0
     */
    public ANError(String message, Throwable cause, String errorDetail, int errorCode, String errorBody) {
        super(message, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
