// Stand-in for Realm Java's io.realm.Realm: one in-memory store per process, only the members this app calls.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    // Held by the thread in a write transaction; queries take it too, so they never see another
    // thread's uncommitted writes.
    static final ReentrantLock lock = new ReentrantLock();

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static Map<Class<?>, List<RealmObject>> rollback = null;
    private static boolean initialized = false;

    private Realm() {
    }

    /**
     * The context is ignored here and this only marks the store ready, unlike Realm, which builds
     * its default configuration from it.
     */
    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized Realm getDefaultInstance() {
        if(!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        // Unlike Realm, instances are not cached per thread or reference-counted, and there is no
        // close().
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if(lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        lock.lock();
        rollback = new HashMap<>();
        for(Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
            rollback.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        rollback = null;
        lock.unlock();
    }

    // Restores which objects the store holds; field writes made through setters stay.
    public void cancelTransaction() {
        checkInTransaction();
        store.clear();
        store.putAll(rollback);
        rollback = null;
        lock.unlock();
    }

    /**
     * No primary-key check here, unlike Realm, which throws when a class that has a primary key is
     * created without a key value.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object = newObject(clazz);
        table(clazz).add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = primaryKey(clazz);
        for(RealmObject existing : table(clazz)) {
            if(Objects.equals(readField(existing, key), primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }

        E object = newObject(clazz);
        try {
            key.set(object, primaryKeyValue);
        } catch(IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        table(clazz).add(object);
        return object;
    }

    static void checkInTransaction() {
        if(!lock.isHeldByCurrentThread() || rollback == null) {
            throw new IllegalStateException("Not in a write transaction");
        }
    }

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = store.get(clazz);
        if(table == null) {
            table = new ArrayList<>();
            store.put(clazz, table);
        }
        return table;
    }

    static Object readField(RealmObject object, Field field) {
        try {
            return field.get(object);
        } catch(IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for(Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    private static <E extends RealmObject> E newObject(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch(ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }
}
