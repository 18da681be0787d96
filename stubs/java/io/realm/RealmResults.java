// Stand-in for Realm Java's io.realm.RealmResults: the objects a query found, which can be deleted from the in-memory store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        if(objects.isEmpty()) {
            return false;
        }
        Realm.table(clazz).removeAll(objects);
        objects.clear();
        return true;
    }
}
