/*
 * Replaces a message's image or audio attachment with a new image container, working in the
 * background. doInBackground takes a Handler, the image name and the MessageItem, then looks up
 * the image's media record. It removes the existing image container, or an audio one if there is
 * none, and writes a preview file with ImageUtil.scaleImage. It then saves a container with image,
 * preview and ratio properties. On success, onPostExecute attaches that container to the message,
 * saves the message and sends message 2 to the handler if it is still reachable.
 */
package com.valdedex.pingme.utils;

import android.os.Handler;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.network.utils.CustomAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Async task to add image into the message
 */
public class AddImageToMessageAsyncTask extends CustomAsyncTask<Object, Void, Boolean> {
    /**
     * Weak, so the task does not keep the handler reachable.
     */
    private WeakReference<Handler> handler;
    /**
     * Built in doInBackground and attached to messageItem in onPostExecute.
     */
    private ContainerItem containerItem;
    private MessageItem messageItem;


    @Override
    protected Boolean doInBackground(Object... objects) {
        // Arguments are positional: objects[0] is the Handler, objects[1] the image file name and
        // objects[2] the MessageItem. A null name returns false before the message is read.
        handler = new WeakReference<Handler>((Handler) objects[0]);
        String imageName = (String) objects[1];
        if (imageName == null) {
            return false;
        }

        messageItem = (MessageItem) objects[2];
        DBHelper dbHelper = messageItem.getDbHelper();
        MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

        // get media item
        MediaItem mediaItem = dbHelper.getMediaItemWithExtMediaId(imageName);

        if (mediaItem == null) {
            Logger.error(this, "Error while gets media item");
            return false;
        }

        // A record with _id -1 ends the task with false.
        if (mediaItem._id == -1) {
            return false;
        }

        ContainerItem mediaContainerItem;
        // delete container item with previous image
        mediaContainerItem = messageItem.getContainerWithType(ContainerItem.TYPE_IMAGE);
        if (mediaContainerItem != null) {
            messageItem.removeContainerItem(mediaContainerItem);
        } else {
            // otherwise delete container item of type 4
            mediaContainerItem = messageItem.getContainerWithType(ContainerItem.TYPE_AUDIO);
            if (mediaContainerItem != null) {
                messageItem.removeContainerItem(mediaContainerItem);
            }
        }

        // Saved before the new container is built, so the old attachment stays removed even if the
        // preview step fails.
        messageItem.insertOrUpdate();

        containerItem = new ContainerItem(dbHelper);
        containerItem.containerType = ContainerItem.TYPE_IMAGE;
        containerItem.messageItemId = messageItem._id;

        // container property for image
        ContainerProperty imageProperty = new ContainerProperty(dbHelper);
        imageProperty.key = "image";
        imageProperty.value = imageName;
        imageProperty.mediaItemId = mediaItem._id;
        containerItem.addContainerProperty(imageProperty);

        // Swaps _normal for _preview, so a_normal.jpg becomes a_preview.jpg; a name without
        // _normal yields the same name, and the preview path then equals the image path.
        String previewName = imageName.replace("_normal", "_preview");

        // generate and save preview
        File image = new File(CacheManager.getMediaDir(), imageName);
        File imagePreview = new File(CacheManager.getMediaDir(), previewName);
        try {
            // Writes the scaled preview and returns the aspect ratio that is later stored as text.
            // A missing file throws FileNotFoundException and the task returns false.
            float aspectRatio = ImageUtil.scaleImage(image, imagePreview, 200);

            // mediaitem for preview
            MediaItem mediaItemPreview = new MediaItem(dbHelper);
            mediaItemPreview.extMediaId = previewName;
            mediaItemPreview.extCreatorId = dbHelper.getCurrentMainUser().extUserId;
            mediaItemPreview.extBucketId = "prod.users.pingme";
            mediaItemPreview.type = 4;
            mediaItemPreview.mainUserItemId = mainUserItem._id;
            mediaItemPreview.lastGetDate =  DateHelper.getCurrentTimeStamp();
            mediaItemPreview.insertOrUpdate();

            ContainerProperty previewProperty = new ContainerProperty(dbHelper);
            previewProperty.key = "preview";
            previewProperty.value = previewName;
            previewProperty.mediaItemId = mediaItemPreview._id;
            containerItem.addContainerProperty(previewProperty);

            ContainerProperty ratioProperty = new ContainerProperty(dbHelper);
            ratioProperty.key = "ratio";
            ratioProperty.value = String.valueOf(aspectRatio);
            containerItem.addContainerProperty(ratioProperty);

            // The container is saved before its properties so that its _id exists; each property
            // is then saved with that id as its link.
            containerItem.insertOrUpdate();

            imageProperty.containerItemId = containerItem._id;
            imageProperty.insertOrUpdate();

            previewProperty.containerItemId = containerItem._id;
            previewProperty.insertOrUpdate();

            ratioProperty.containerItemId = containerItem._id;
            ratioProperty.insertOrUpdate();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On false, nothing is attached and the handler gets no message.
        if (result) {
            messageItem.addContainerItem(containerItem);
            messageItem.insertOrUpdate();

            if (handler != null && handler.get() != null) {
                handler.get().sendEmptyMessage(2);
            }
        }
    }

}
