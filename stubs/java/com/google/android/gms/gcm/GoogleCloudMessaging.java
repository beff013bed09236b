// Stand-in for the GCM client (com.google.android.gms.gcm), written for this project.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The scope of a token for push messages, see InstanceID.getToken. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
