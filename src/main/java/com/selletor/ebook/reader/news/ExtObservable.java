/*
 * Makes Observable.setChanged public so RSSItemCache can flag changes before notifying.
 */
package com.selletor.ebook.reader.news;

import java.util.Observable;

class ExtObservable extends Observable {
    @Override
    public void setChanged() {
        super.setChanged();
    }
}
