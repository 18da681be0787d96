/*
 * Realm record of one site verdict, unique by its hash primary key and carrying the URL and
 * siteType; setUrl returns this, so another setter can be chained.
 */
package kr.co.zenrarex.privacy.util.cache.site;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Site verdict by URL hash: siteType 1 adult, -1 normal.
 */
public class AdultCache extends RealmObject {
    @PrimaryKey
    private String hash;
    private String url;
    private int siteType;

    public String getHash() {
        return hash;
    }

    public AdultCache setUrl(String url) {
        this.url = url;
        return this;
    }

    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    public int getSiteType() {
        return siteType;
    }
}
