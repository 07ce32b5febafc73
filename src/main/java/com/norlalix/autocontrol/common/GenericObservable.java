package com.norlalix.autocontrol.common;

import java.util.Observable;

/**
 * An Observable whose changed flag can be set by its owner.
 */
public class GenericObservable extends Observable {
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
