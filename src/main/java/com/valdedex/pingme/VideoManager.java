/*
 * Static helpers for video media: one fixed save file in the media cache directory, intents for
 * the capture and playback screens, and a map from message id to ContainerItem. The map lets a
 * media item be stored, fetched and removed from different threads, because its access methods are
 * synchronized on the class. The singleton instance holds no state of its own, since every member
 * is static.
 */
package com.valdedex.pingme;

import android.content.Context;
import android.content.Intent;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VideoManager {

	static private final String SAVE_FILE_PATH = "/videoFile";
	static private VideoManager instance = new VideoManager();
	/**
	 * 1024 * 5000 = 5,120,000 bytes.
	 */
	public final static int VIDEO_EXTRA_SIZE_LIMIT = 1024 * 5000;
	public final static int VIDEO_EXTRA_DURATION_LIMIT = 60;
	
	private static HashMap<String, ContainerItem> getMediaEvents = new HashMap<String, ContainerItem>();

	public static VideoManager getInstance() {
		return instance;
	}

	public static String getSaveFileName() {
		return CacheManager.getMediaDir() + SAVE_FILE_PATH;
	}

	/**
	 * Creates an empty file if none exists, and returns null if creation throws IOException.
	 */
	public static File getSaveFile() {
		File file = new File(CacheManager.getMediaDir() + SAVE_FILE_PATH);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}
		return file;
	}

	public static Intent createVideoCaptureIntent(Context context) {
		return new Intent(context, CaptureVideoActivity.class);
	}

	/**
	 * Only the item's _id is passed; MediaItemsActivity gets the rest from that id.
	 */
	public static Intent createVideoPlayIntent(Context context, ContainerItem item) {
		Intent intent = new Intent(context, MediaItemsActivity.class);
		intent.putExtra("container_item", item._id);
		return intent;
	}

	public static void removeSaveFile() {
		// getSaveFile creates the file first if it is missing, so this call may create an empty
		// file and then delete it.
		File file = getSaveFile();
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * A null id or item is ignored, and storing an id again replaces the earlier item.
	 */
	public synchronized static void storeEvent(String messageId, ContainerItem item) {
		if (messageId != null && item != null)
			getMediaEvents.put(messageId, item);
	}

	synchronized public static ContainerItem getEvent(String messageId) {
		return getMediaEvents.get(messageId);
	}

	synchronized public static void removeEvent(String messageId) {
		if (messageId != null)
			getMediaEvents.remove(messageId);
	}
	
}
