/*
 * Realm record pairing a source and host with a type verdict; it has no primary key, so the same
 * pair can be stored more than once.
 */
package kr.co.zenrarex.privacy.util.cache.ucc;

import io.realm.RealmObject;

/**
 * Video-site verdict by source and host: type 1 adult, -1 normal.
 */
public class AdultUccCache extends RealmObject {
    private String source;
    private String host;
    private int type;

    public void setSource(String source) {
        this.source = source;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
