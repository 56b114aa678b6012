package com.obronex.eco2.model.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The pending alerts, first offered first. An alert equal to one already queued is not queued
 * again. Safe to use from several threads; iteration runs over a snapshot.
 */
public class AlertQueue implements Iterable<Eco2Alert> {

    public interface ModificationListener {
        void onModified(AlertQueue queue);
    }

    private final LinkedHashSet<Eco2Alert> alerts = new LinkedHashSet<>();
    private volatile ModificationListener modificationListener;

    /**
     * The listener is called, on the modifying thread, after every change. null removes it.
     */
    public void setModificationListener(ModificationListener modificationListener) {
        this.modificationListener = modificationListener;
    }

    /**
     * Adds the alert at the tail unless an equal alert is queued. Returns whether it was added.
     */
    public boolean offer(Eco2Alert alert) {
        boolean added;
        synchronized (alerts) {
            added = alerts.add(alert);
        }
        if (added) {
            notifyModified();
        }
        return added;
    }

    /**
     * Removes the queued alert equal to the given one. Returns whether one was removed.
     */
    public boolean remove(Eco2Alert alert) {
        boolean removed;
        synchronized (alerts) {
            removed = alerts.remove(alert);
        }
        if (removed) {
            notifyModified();
        }
        return removed;
    }

    public boolean contains(Eco2Alert alert) {
        synchronized (alerts) {
            return alerts.contains(alert);
        }
    }

    /**
     * Returns the head, or null when the queue is empty.
     */
    public Eco2Alert peek() {
        synchronized (alerts) {
            return alerts.isEmpty() ? null : alerts.iterator().next();
        }
    }

    /**
     * Removes and returns the head, or returns null when the queue is empty.
     */
    public Eco2Alert poll() {
        Eco2Alert head;
        synchronized (alerts) {
            if (alerts.isEmpty()) {
                return null;
            }
            Iterator<Eco2Alert> iterator = alerts.iterator();
            head = iterator.next();
            iterator.remove();
        }
        notifyModified();
        return head;
    }

    public void clear() {
        boolean hadAlerts;
        synchronized (alerts) {
            hadAlerts = !alerts.isEmpty();
            alerts.clear();
        }
        if (hadAlerts) {
            notifyModified();
        }
    }

    public int size() {
        synchronized (alerts) {
            return alerts.size();
        }
    }

    public boolean isEmpty() {
        synchronized (alerts) {
            return alerts.isEmpty();
        }
    }

    @Override
    public Iterator<Eco2Alert> iterator() {
        synchronized (alerts) {
            return Collections.unmodifiableList(new ArrayList<>(alerts)).iterator();
        }
    }

    private void notifyModified() {
        ModificationListener listener = modificationListener;
        if (listener != null) {
            listener.onModified(this);
        }
    }
}
