/*
 * Realm-persisted model class with no fields or methods of its own.
 */
package kr.co.zenrarex.privacy.util.cache.movie;

import io.realm.RealmObject;

public class AdultMovieCache extends RealmObject {
}
