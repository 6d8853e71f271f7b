/*
 * Android list adapter backed by an ORMCursor that a subclass supplies through getCursor. init
 * must run before getCount or getItem, which use the cursor without a null check. Item ids are
 * plain positions, so they shift when elements are inserted.
 */
package com.ixrero.mtproto.vk.persistence.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

public abstract class OrmCursorAdapter<T> extends BaseAdapter {

    protected ORMCursor<T> cursor;
    protected Activity context;

    public void setContext(Activity context) {
        this.context = context;

    }

    public void init() {
        cursor = getCursor();
    }

    protected abstract ORMCursor<T> getCursor();


    public int getCount() {
        return cursor.getCount();
    }


    public T getItem(int position) {
        return cursor.getObjectAtPosition(position);
    }


    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
	    // Requery the cursor before notifying observers
	    if(cursor != null) {
		    // Requerying here also clears the cursor's caches and virtual elements before the
		    // views ask for data again.
		    cursor.requery();
	    }
	    super.notifyDataSetChanged();
    }

    public void close() {
        if (cursor != null)
            cursor.close();
    }


}
