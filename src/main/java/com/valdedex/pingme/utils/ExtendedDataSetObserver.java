/*
 * No-op insert and delete hooks that subclasses can override.
 */
package com.valdedex.pingme.utils;

import android.database.DataSetObserver;

public class ExtendedDataSetObserver extends DataSetObserver {

    public void onInserted() {
    }

    public void onDeleted() {
    }

}
