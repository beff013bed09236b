// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project.
package com.hosopy.actioncable;

public class ActionCableException extends Exception {

    public ActionCableException(Throwable cause) {
        super(cause);
    }
}
