package com.velderex.ConferenceApp;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the models that the server identifies by a canonical ID, so that models can look up the
 * objects they refer to (categories, programs, sections) in lists parsed before them.
 */
public abstract class CanonicallyIdentifiable implements Serializable {
    /**
     * Left at 0 when never set, so such objects match a lookup for ID 0.
     */
    protected int canonicalID;

    public int getCanonicalID() {
        return canonicalID;
    }

    /**
     * Compares through getCanonicalID(), because some models keep their ID in a field of their
     * own. Returns the first match, or null when the list is null or holds no object with the ID.
     */
    @Nullable
    public static <T extends CanonicallyIdentifiable> T findByCanonicalID(int canonicalID, @Nullable List<T> objects) {
        if (objects == null) {
            return null;
        }
        // Linear scan per lookup. Null entries are skipped, and with duplicate IDs the earliest
        // entry wins.
        for (T object : objects) {
            if (object != null && object.getCanonicalID() == canonicalID) {
                return object;
            }
        }
        return null;
    }
}
