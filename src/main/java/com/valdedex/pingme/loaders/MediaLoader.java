package com.valdedex.pingme.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.utils.DBHelper;

import java.util.ArrayList;

/**
 * Loads media containers: either all of them, or only those whose message belongs to one thread.
 */
public class MediaLoader extends AsyncTaskLoader<ArrayList<ContainerItem>> {

	private ArrayList<ContainerItem> containerItems;
	private DBHelper dbHelper;
	private long messageThreadId;
	
	public MediaLoader(Context context, DBHelper _dbHelper, long _messageThreadId) {
	    super(context);
	    dbHelper = _dbHelper;
	    messageThreadId = _messageThreadId;
	}

	@Override
	public ArrayList<ContainerItem> loadInBackground() {
		ArrayList<ContainerItem> result = null;
		// -1 means no thread filter, so every media container is returned.
		if (messageThreadId == -1){
			result = dbHelper.getMediaContainerItems();
		} else {
			ArrayList<ContainerItem> fullContainerItems = dbHelper.getMediaContainerItems();
			// A null or empty list leaves the result null rather than an empty list.
			if (fullContainerItems != null && fullContainerItems.size() > 0){
				result = new ArrayList<ContainerItem>();
				// Each container costs two lookups; containers whose message or message info is
				// missing are dropped.
				for (ContainerItem ci : fullContainerItems){
					MessageItem messageItem = dbHelper.getMessageItemWithId(ci.messageItemId);
					if (messageItem != null){
						MessageInfoItem messageInfo = dbHelper.getMessageInfoForMessageItemId(messageItem._id);
						if (messageInfo != null){
							if (messageInfo.messageThreadId == messageThreadId){
								result.add(ci);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onStartLoading() {
		if (containerItems != null) {
			deliverResult(containerItems);
		}
	
		// Cached items are shown at once, but a load still runs if content changed or nothing is
		// cached yet.
		if (takeContentChanged() || containerItems == null) {
			forceLoad();
		}
	}
	
	@Override
	public void deliverResult(ArrayList<ContainerItem> containerItems) {
	    if (isReset()) {
	        // The loader has been reset; release the currently held data.
	        if (this.containerItems != null) {
	            onReleaseResources(this.containerItems);
	        }
	    }
	    // The new list is stored before delivery and the old one released after, so the client
	    // never holds a released list.
	    ArrayList<ContainerItem> oldContainerItems = this.containerItems;
	    this.containerItems = containerItems;
	
	    if (isStarted()) {
	        // If the Loader is in a started state, deliver the results to the
	        // client.  The superclass method does this for us.
	        super.deliverResult(containerItems);
	    }
	
	    // Invalidate the old data as we don't need it any more.
	    if (oldContainerItems != null) {
	        onReleaseResources(oldContainerItems);
	    }
	}
	
	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
	    // Attempt to cancel the current load task if possible.
	    cancelLoad();
	}
	
	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(ArrayList<ContainerItem> containerItems) {
	    super.onCanceled(containerItems);
	    
	    onReleaseResources(containerItems);
	}
	
	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
	    super.onReset();
	
	    // Ensure the loader is stopped
	    onStopLoading();
	
	    // At this point we can release the resources associated with 'containerItems'
	    // if needed.
	    if (containerItems != null) {
	        onReleaseResources(containerItems);
	        containerItems = null;
	    }
	}
	
	/**
	 * Helper function to take care of releasing resources associated
	 * with an actively loaded data set.
	 */
	protected void onReleaseResources(ArrayList<ContainerItem> containerItems) {
	}
	
}
