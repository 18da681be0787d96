package kr.co.zenrarex.privacy.util.cache.app;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * App verdict by package-name hash: type 1 adult, -1 normal.
 */
public class AdultAppCache extends RealmObject {
    @PrimaryKey
    private String hash;
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
