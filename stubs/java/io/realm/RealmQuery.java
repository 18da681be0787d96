// Stand-in for Realm Java's io.realm.RealmQuery: equalTo conditions, joined by AND and split by or(), run on the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    // Each inner list is ANDed; the lists are ORed.
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<Object[]>());
    }

    /**
     * Only String values can be compared in this stub; Realm also has overloads for other field
     * types.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch(NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName);
        }
        field.setAccessible(true);
        groups.get(groups.size() - 1).add(new Object[] { field, value });
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    public RealmResults<E> findAll() {
        Realm.lock.lock();
        try {
            List<E> found = new ArrayList<>();
            for(RealmObject object : Realm.table(clazz)) {
                if(matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
            // The results are a fixed snapshot, unlike Realm's, which update live as the store
            // changes.
            return new RealmResults<>(clazz, found);
        } finally {
            Realm.lock.unlock();
        }
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private boolean matches(RealmObject object) {
        for(List<Object[]> group : groups) {
            boolean all = true;
            for(Object[] condition : group) {
                if(!Objects.equals(Realm.readField(object, (Field) condition[0]), condition[1])) {
                    all = false;
                    break;
                }
            }
            if(all) {
                return true;
            }
        }
        return false;
    }
}
