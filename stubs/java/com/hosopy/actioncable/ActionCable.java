// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project.
package com.hosopy.actioncable;

import java.net.URI;

public class ActionCable {

    public static Consumer createConsumer(URI uri, Consumer.Options options) {
        return new Consumer(uri, options);
    }
}
