package com.valdedex.pingme.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.valdedex.pingme.utils.DBHelper;

/**
 * The base of the cursor loaders: keeps the loaded cursor and runs the loader's whole lifecycle;
 * subclasses only load.
 */
public abstract class CustomCursorLoader extends AsyncTaskLoader<Cursor> {

	protected DBHelper dbHelper;
	protected String like;
	private Cursor cursor;

	public CustomCursorLoader(Context context, DBHelper _dbHelper) {
		super(context);
		dbHelper = _dbHelper;
	}

	@Override
	protected void onStartLoading() {
		// An adapter's filter may have closed the cursor, so a closed one is loaded again.
		if (cursor != null && !cursor.isClosed()) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null || cursor.isClosed()) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				onReleaseResources(cursor);
			}
			return;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		if (oldCursor != null && oldCursor != cursor) {
			onReleaseResources(oldCursor);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		super.onCanceled(cursor);
		onReleaseResources(cursor);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null) {
			onReleaseResources(cursor);
			cursor = null;
		}
	}

	protected void onReleaseResources(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
