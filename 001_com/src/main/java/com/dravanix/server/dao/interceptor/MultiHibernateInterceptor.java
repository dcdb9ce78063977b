/*
 * Lets several Hibernate interceptors work on one session factory, which takes only one: each
 * callback goes to every interceptor in list order. A callback that may change the entity state
 * reports a change when any interceptor changed it.
 */
package com.dravanix.server.dao.interceptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.CallbackException;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class MultiHibernateInterceptor implements Interceptor {

    /**
     * Empty until setInterceptors is called, so until then every callback does nothing and the
     * state-changing ones return false.
     */
    private List<Interceptor> interceptors = List.of();

    public void setInterceptors(List<Interceptor> interceptors) {
        // List.copyOf takes a snapshot, so later changes to the caller's list do not reach the
        // callbacks; a null list or a null element throws here.
        this.interceptors = List.copyOf(interceptors);
    }

    @Override
    public boolean onLoad(Object entity, Object id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        boolean changed = false;
        for (Interceptor interceptor : interceptors) {
            // The non-short-circuit |= keeps calling the rest after one interceptor reports a
            // change, and each one sees the state array as the earlier ones left it; for example,
            // true from the first and false from the second still returns true.
            changed |= interceptor.onLoad(entity, id, state, propertyNames, types);
        }
        return changed;
    }

    @Override
    public boolean onFlushDirty(Object entity, Object id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) throws CallbackException {
        boolean changed = false;
        for (Interceptor interceptor : interceptors) {
            changed |= interceptor.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }
        return changed;
    }

    @Override
    public boolean onPersist(Object entity, Object id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        boolean changed = false;
        for (Interceptor interceptor : interceptors) {
            changed |= interceptor.onPersist(entity, id, state, propertyNames, types);
        }
        return changed;
    }

    @Override
    public void onRemove(Object entity, Object id, Object[] state, String[] propertyNames, Type[] types)
            throws CallbackException {
        for (Interceptor interceptor : interceptors) {
            // onRemove returns nothing, so each interceptor is called only for its side effects,
            // and an exception from one stops the ones after it.
            interceptor.onRemove(entity, id, state, propertyNames, types);
        }
    }

    @Override
    public void preFlush(Iterator<Object> entities) throws CallbackException {
        // The incoming iterator can be walked only once, so the entities are buffered first.
        List<Object> flushed = new ArrayList<>();
        entities.forEachRemaining(flushed::add);
        for (Interceptor interceptor : interceptors) {
            // Each interceptor gets a fresh iterator over the same buffered entities in the same
            // order.
            interceptor.preFlush(flushed.iterator());
        }
    }

    @Override
    public void postFlush(Iterator<Object> entities) throws CallbackException {
        List<Object> flushed = new ArrayList<>();
        entities.forEachRemaining(flushed::add);
        for (Interceptor interceptor : interceptors) {
            interceptor.postFlush(flushed.iterator());
        }
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {
        // Transaction callbacks run in list order, and an exception thrown by one interceptor
        // skips the interceptors after it.
        interceptors.forEach(interceptor -> interceptor.afterTransactionBegin(tx));
    }

    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        interceptors.forEach(interceptor -> interceptor.beforeTransactionCompletion(tx));
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        interceptors.forEach(interceptor -> interceptor.afterTransactionCompletion(tx));
    }
}
