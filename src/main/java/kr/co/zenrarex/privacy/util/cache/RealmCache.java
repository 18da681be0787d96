package kr.co.zenrarex.privacy.util.cache;

import android.content.Context;

import io.realm.Realm;

/**
 * Holds the Realm set-up for the filter verdict caches; Realm is initialised once, on first use.
 */
public class RealmCache {
    private static RealmCache instance = null;

    private RealmCache(Context context) {
        Realm.init(context.getApplicationContext());
    }

    public static synchronized RealmCache getInstance(Context context) {
        if (instance == null)
            instance = new RealmCache(context);
        return instance;
    }

    public Realm getRealm() {
        return Realm.getDefaultInstance();
    }
}
