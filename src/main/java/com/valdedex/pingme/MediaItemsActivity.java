/*
 * Shows a message thread's image, video and audio items, or one chosen container item, as
 * swipeable pages, and plays or saves the media behind them. onCreate reads the intent extras and
 * either starts MediaLoader for the thread or builds a one-item list from the database. init hands
 * that list to MediaItemPagerAdapter, which builds each page by container type. VideoManager and
 * MediaManager run playback for one page position at a time. Handler codes 100 to 103 re-read the
 * current container from the database and retry playback. The options menu saves the current
 * cached image or video to the gallery, or opens the item's ping thread.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.loaders.MediaLoader;
import com.valdedex.pingme.network.GetMediaAsynkTask;
import com.valdedex.pingme.network.utils.AudioDownloaderTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.network.utils.MediaDownloader;
import com.valdedex.pingme.ui.views.FDVideoView;
import com.valdedex.pingme.ui.views.VideoPreviewView;
import com.valdedex.pingme.utils.AudioPlayerHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class for showing media view flipper
 */
public class MediaItemsActivity extends CommonActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Audio player for the page whose play button was last tapped; each tap stops the old instance
     * and replaces it, and page changes and onPause end it with finishPlaying.
     */
    private MediaManager mediaManager;
    /**
     * Holds the page position, page views and open file stream of the current video attempt;
     * handler codes and page callbacks compare its position with the visible page before acting.
     */
    private VideoManager videoManager;
    private LayoutInflater inflater;
    /**
     * The same list object is passed to the pager adapter, so an entry replaced here shows up in
     * pages the adapter builds afterwards.
     */
    private ArrayList<ContainerItem> containerItems;

    /**
     * Stays -1 when open_ping is set, because the thread id extra is then not read.
     */
    private long messageThreadId = -1;
    /**
     * Index of the selected page; it starts from the intent's current_position, with negative
     * values raised to 0, and onPageSelected updates it; the options menu reads the item at this
     * index.
     */
    private int currentPosition;
    /**
     * -1 means the whole thread is loaded through the loader; any other value shows only that one
     * container.
     */
    private long containerItemId = -1;
    /**
     * When true the thread id extra is ignored and the options menu gains item 2, which opens the
     * item's thread.
     */
    private boolean openPing;

    private ViewPager viewPager;

    @Override
    protected void handleMessageActivity(Message msg) {
        // Codes 100 and 103 only show the loading error. Code 101 rebuilds the pager around a
        // fresh copy of the current container and tries to play it after a delay. Code 102
        // refreshes the current entry and retries playback unless a video is already playing.
        switch (msg.what) {
        case 100:
            showToast(getResources().getString(R.string.video_error_loading), Toast.LENGTH_LONG);
            return;
        case 101:
            // A 101 with no payload is treated as a failure and re-sent as code 100.
            if (msg.obj == null) {
                getHandler().sendEmptyMessage(100);
                return;
            }
            hideProgress();
            // If the user has swiped away from the video's page, this block is skipped, the 102
            // check below fails for the same reason, and the message has no effect.
            if (videoManager != null && viewPager != null && viewPager.getCurrentItem() == videoManager.position) {
                videoManager.hideVideoProgress();
                int curItem = viewPager.getCurrentItem();
                ContainerItem cnt = containerItems.get(curItem);
                if (cnt == null) {
                    return;
                }

                // Reads the container again so that properties stored after a download are
                // visible; if the row is gone, the message ends at the else branch below.
                final ContainerItem container = getDBHelper().getContainerItemWithId(cnt._id);
                if (container != null) {
                    // Adding at curItem and then removing curItem + 1 replaces the entry in place;
                    // for [A, B, C] with curItem 1 the list becomes [A, B', B, C] and then [A, B',
                    // C].
                    containerItems.add(curItem, container);
                    containerItems.remove(curItem + 1);
                    // A new adapter makes the pager build all pages again; createVideoView then
                    // attaches the rebuilt page's views to videoManager, because its position
                    // still matches.
                    MediaItemPagerAdapter adapter = new MediaItemPagerAdapter(containerItems);
                    viewPager.setAdapter(adapter);
                    viewPager.setOnClickListener(this);
                    // setAdapter does not keep the selected page, so the page is selected again
                    // and the arrow handlers are bound again for it.
                    viewPager.setCurrentItem(curItem);
                    initArrows(curItem);
                    // The playback attempt runs one second later on the handler, after the pager
                    // has had the chance to build the new page views that videoManager now points
                    // to.
                    getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The original "video" file plays if it is cached. If it is missing,
                            // it is downloaded only for an outgoing message. An incoming message,
                            // or a container without this property, falls on to "converted_video".
                            ContainerProperty property = container.getProperty("video");
                            if (property != null) {
                                File file;
                                MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                                if (mediaItem == null) {
                                    return;
                                }
                                String id = mediaItem.extMediaId;
                                if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                                    mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                                    mediaItem.insertOrUpdate();
                                }
                                if (id.startsWith("http:/")) {
                                    id = id.replace("http:/", "");
                                }
                                file = new File(CacheManager.getMediaDir() + File.separator + id);
                                if (file.exists()) {
                                    videoManager.playVideoFile(file);
                                    return;
                                } else {
                                    // Starts as true so that a message row that cannot be found
                                    // never triggers a download.
                                    boolean incoming = true;
                                    MessageItem message = getDBHelper().getMessageItemWithId(container.messageItemId);
                                    if (message != null) {
                                        incoming = message.incoming;
                                    }

                                    if (!incoming) {
                                        showProgress("", true);
                                        MediaDownloader videoDownloader = new MediaDownloader();
                                        videoDownloader.downloadVideo(mediaItem.extMediaId, mediaItem.extBucketId, mediaItem.extCreatorId, MediaItemsActivity.this, null);
                                        return;
                                    }
                                }
                            }
                            // The converted copy is only played if already cached, after a further
                            // 200 ms; this path starts no download and shows the loading error
                            // instead.
                            property = container.getProperty("converted_video");

                            if (property != null) {
                                MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                                if (mediaItem != null) {
                                    String id = mediaItem.extMediaId;
                                    if (id.startsWith("http")) {
                                        id = id.replace("http:/", "");
                                    }

                                    final File file = new File(CacheManager.getMediaDir() + File.separator + id);
                                    if (file.exists()) {
                                        getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                videoManager.playVideoFile(file);
                                            }
                                        }, 200);
                                    } else {
                                        showToast(getResources().getString(R.string.video_error_loading), Toast.LENGTH_LONG);
                                    }
                                }
                            }
                        }
                    }, 1000);
                } else {
                    return;
                }
            }
            // falls through: refresh the current item
        case 102:
            // Code 102 acts only while the video's page is showing and nothing is playing;
            // isPlaying is set in playVideoFile and cleared by stopPlaying.
            if (viewPager != null && videoManager != null && viewPager.getCurrentItem() == videoManager.position) {
                if (videoManager != null) {
                    if (videoManager.isPlaying)
                        return;
                    videoManager.hideVideoProgress();
                }
                int curItem = viewPager.getCurrentItem();
                ContainerItem cnt = containerItems.get(curItem);
                final ContainerItem container = getDBHelper().getContainerItemWithId(cnt._id);
                containerItems.add(curItem, container);
                containerItems.remove(curItem + 1);
                // The adapter does not override getItemPosition, so pages already built are kept;
                // the fresh data reaches playback through tryPlayingVideo's own database read.
                viewPager.getAdapter().notifyDataSetChanged();
                tryPlayingVideo();
            }
            return;

        case 103:
            showToast(getResources().getString(R.string.video_error_loading), Toast.LENGTH_LONG);
            return;
        default:
            break;
        }
    }

    /**
     * Does nothing unless the manager's position matches the current page and a page view has been
     * attached to it, by createVideoView or an earlier startPlay. It then plays with the views the
     * manager already holds.
     */
    private void tryPlayingVideo() {
        int position = viewPager.getCurrentItem();
        if (position == videoManager.position && videoManager.parent != null) {
            // Reads the container again from the database; the list entry is swapped for the fresh
            // copy only when it is a video.
            ContainerItem container = getDBHelper().getContainerItemWithId(containerItems.get(position)._id);
            if (container.containerType == ContainerItem.TYPE_VIDEO) {
                containerItems.add(position, container);
                containerItems.remove(position + 1);
            }

            videoManager.startPlay(container, position, videoManager.videoView, videoManager.parent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before anything is loaded: open_ping, an optional Long container id, the
        // thread id (only when open_ping is off) and the starting page.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_items_view_flipper_layout);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                openPing = bundle.getBoolean("open_ping", false);

                Object containerItemIdObject = bundle.get("container_item");
                // Only a Long value is accepted, so an Integer or String extra leaves
                // containerItemId at -1 and the whole thread is loaded.
                if (containerItemIdObject != null && containerItemIdObject instanceof Long) {
                    containerItemId = (Long) containerItemIdObject;
                }

                if (!openPing) {
                    messageThreadId = bundle.getLong("message_thread_id");
                }

                currentPosition = bundle.getInt("current_position");
                if (currentPosition < 0) {
                    currentPosition = 0;
                }

            }
        }

        if (containerItemId == -1) {
            // Loader id 1; restartLoader discards any earlier load, so every creation queries the
            // thread again.
            if (getSupportLoaderManager() != null)
                getSupportLoaderManager().restartLoader(1, null, this);
        } else {
            // If the lookup fails, the list holds one null entry; the adapter then adds no view
            // for that page.
            ContainerItem containerItem = getDBHelper().getContainerItemWithId(containerItemId);
            containerItems = new ArrayList<ContainerItem>();
            containerItems.add(containerItem);
            init(containerItems);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Ignores the id and the bundle; the load is keyed only by messageThreadId, which is -1
        // when open_ping was set.
        return new MediaLoader(this, getDBHelper(), messageThreadId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The progress indicator is hidden before the pager is built from the loaded list.
        hideProgressInUiThread();
        init(data);
    }

    @SuppressWarnings("unchecked")
    private void init(Object data) {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        if (viewPager != null && data != null) {
            containerItems = (ArrayList<ContainerItem>) data;
            // The adapter, the click listener and the starting page are set in this order, so
            // setCurrentItem works on the new adapter's count.
            MediaItemPagerAdapter adapter = new MediaItemPagerAdapter(containerItems);
            viewPager.setAdapter(adapter);
            viewPager.setOnClickListener(this);
            viewPager.setCurrentItem(currentPosition);
            initArrows(currentPosition);
        } else {
            finish();
        }
    }

    /**
     * The arrow click handlers capture the position they were made for, so this must run again
     * after every page change, as onPageSelected does. With three items, position 0 hides the left
     * arrow and right goes to page 1, and position 2 hides the right arrow.
     */
    private void initArrows(final int position) {
        if (position == 0) {
            findViewById(R.id.left_arrow).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);
            findViewById(R.id.left_arrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(position - 1, true);
                }
            });
        }
        // With no list yet, the right arrow keeps whatever state it had.
        if (containerItems != null) {
            if (position == containerItems.size() - 1) {
                findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                findViewById(R.id.right_arrow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(position + 1, true);
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onClick(View viewClicked) {

        if (containerItems != null && containerItems.get(viewPager.getCurrentItem()).containerType == ContainerItem.TYPE_VIDEO) {
            if (videoManager != null) {
                videoManager.stopPlaying();
            }
            videoManager = new VideoManager();
            tryPlayingVideo();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the page at the left edge, so this fires while dragging from the video
        // page toward the next one, past 60 pixels scaled by density; at density 2.0 the threshold
        // is 120 pixels.
        if (videoManager != null && positionOffsetPixels > (60 * PingMeApplication.density) && position == videoManager.position) {
            videoManager.stopPlaying();
        }
    }

    @Override
    public void onPageSelected(int position) {

        if (viewPager != null) {
            currentPosition = position;
            int pos = viewPager.getCurrentItem();
            if (mediaManager != null && pos != mediaManager.position) {
                mediaManager.finishPlaying();
            }
            if (videoManager != null && pos != videoManager.position) {
                videoManager.stopPlaying();
            }
            initArrows(position);
        }
    }

    @Override
    protected void onPause() {
        // Both players are stopped on pause, so playback and its progress ticks do not continue
        // while the activity is hidden.
        super.onPause();
        if (mediaManager != null) {
            mediaManager.finishPlaying();
        }
        if (videoManager != null) {
            videoManager.stopPlaying();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Builds one page view per container; the view itself is the key object, which is why
     * isViewFromObject compares by identity.
     */
    public class MediaItemPagerAdapter extends PagerAdapter {

        private ArrayList<ContainerItem> containerItems;

        public MediaItemPagerAdapter(ArrayList<ContainerItem> containerItems) {
            this.containerItems = containerItems;
        }

        @Override
        public int getCount() {

            // A null list counts as zero pages.
            return containerItems == null ? 0 : containerItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {

            final ContainerItem containerItem = containerItems.get(position);
            View v = null;
            if (containerItem != null) {
                if (containerItem.containerType == ContainerItem.TYPE_IMAGE) {
                    v = inflater.inflate(R.layout.preview, null);
                    ImageView preview = (ImageView) v.findViewById(R.id.preview);
                    // The "image" property gives both the download key and the media row used
                    // below.
                    ContainerProperty mediaFile = containerItem.getProperty("image");

                    ContainerProperty mediaFilePreview = containerItem.getProperty("preview");
                    if (mediaFilePreview != null && mediaFilePreview.value != null && preview != null) {
                        // The "preview" property's value is the cache key; a miss leaves the
                        // preview empty.
                        Bitmap bmp = CacheManager.loadBitmap(mediaFilePreview.value, CacheManager.TYPE.MEDIA);
                        if (bmp != null && preview != null) {
                            preview.setImageBitmap(bmp);
                        } else {
                            preview.setImageBitmap(null);
                        }
                    } else {
                       preview.setImageBitmap(null);
                    }

                    ImageView previewImage = (ImageView) v.findViewById(R.id.preview_image);
                    if (previewImage != null) {
                        // The full-size image view is cleared first, so a reused layout does not
                        // show another item's picture while the download runs.
                        previewImage.setImageDrawable(null);
                    }


                    ImageDownloader imageDownloader = new ImageDownloader();
                    MediaItem media = getDBHelper().getMediaItemWithId(String.valueOf(mediaFile.mediaItemId));
                    // The access time is stamped and saved only for rows that have a bucket id and
                    // a creator id other than -1.
                    if (media != null && media.extBucketId != null && media.extCreatorId != -1) {
                        media.lastGetDate = DateHelper.getCurrentTimeStamp();
                        media.insertOrUpdate();
                    }

                    if (media != null) {
                        // The full image is fetched into previewImage using the "image" value as
                        // the key, together with the media row's bucket and creator ids.
                        imageDownloader.download(mediaFile.value, previewImage, media.extBucketId, Long.toString(media.extCreatorId), null, MediaItemsActivity.this, true);
                    }
                } else if (containerItem.containerType == ContainerItem.TYPE_VIDEO) {
                    v = createVideoView(position, containerItem);
                } else if (containerItem.containerType == ContainerItem.TYPE_AUDIO) {
                    v = inflater.inflate(R.layout.audio_preview_layout, null);
                    ContainerProperty property = containerItem.getProperty("audio");

                    MessageItem message = getDBHelper().getMessageItemWithId(containerItem.messageItemId);
                    TextView dateTimeView = (TextView) v.findViewById(R.id.time_date);
                    // The time is formatted with the device's time format; an unparseable date
                    // shows a single space and a missing date shows empty text.
                    if (message != null && dateTimeView != null) {
                        if (message.date != null) {
                            Date dateValue = DateHelper.getDate(message.date);
                            if (dateValue != null) {
                                dateTimeView.setText(DateHelper.getFormattedDate(dateValue, DateFormat.getTimeFormat(MediaItemsActivity.this), true));
                            } else {
                                dateTimeView.setText(" ");
                            }
                        } else {
                            dateTimeView.setText("");
                        }
                    }
                    // Without an "audio" property the page has nothing to play.
                    final MediaItem media = property == null ? null : getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    final ImageView playButton = (ImageView) v.findViewById(R.id.audio_play_button);
                    if (media != null) {
                        // The first tap stamps the access time, stops any earlier audio and starts
                        // a new MediaManager; play then puts its own toggle listener on the same
                        // button in place of this one.
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (media != null) {
                                            media.lastGetDate = DateHelper.getCurrentTimeStamp();
                                            media.insertOrUpdate();
                                        }
                                        if (mediaManager != null) {
                                            mediaManager.stopPlaying();
                                        }
                                        mediaManager = new MediaManager();
                                        mediaManager.play(MediaItemsActivity.this, media, playButton, position);
                                    }
                                });

                            }
                        });
                    }

                }
                ((ViewPager) collection).addView(v);
            }
            // Null when the entry was null; destroyItem would then receive null as the page
            // object.
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Builds a video page. The page uses the "converted_preview" thumbnail, or "preview" if there
     * is none. A tap on the thumbnail hides it, shows the video view and starts a new VideoManager
     * on a freshly read container. If the current manager is already at this position, the new
     * page takes over its views.
     */
    private ViewGroup createVideoView(final int position, final ContainerItem containerItem) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.video_layout_preview, null);

        ContainerProperty mediaFilePreview = containerItem.getProperty("converted_preview");
        if (mediaFilePreview == null) {
            mediaFilePreview = containerItem.getProperty("preview");
        }
        final VideoPreviewView previewImage = (VideoPreviewView) v.findViewById(R.id.preview_image);
        if (mediaFilePreview != null && mediaFilePreview.value != null && previewImage != null) {
            // The preview property's value is the cache key; a miss leaves the thumbnail empty
            // until the download below fills it.
            Bitmap bmp = CacheManager.loadBitmap(mediaFilePreview.value, CacheManager.TYPE.MEDIA);
            if (bmp != null && previewImage != null) {
                previewImage.setImageBitmap(bmp);
            } else {
                previewImage.setImageBitmap(null);
            }
        } else {
            previewImage.setImageBitmap(null);
        }

        if (previewImage != null) {
            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Hiding the thumbnail and showing the video view happen before
                            // startPlay, because startPlay does nothing when the video view is
                            // missing.
                            previewImage.setVisibility(View.GONE);
                            FDVideoView iv = (FDVideoView) v.findViewById(R.id.recorder_preview);
                            if (iv != null) {
                                iv.setVisibility(View.VISIBLE);
                            }
                            videoManager = new VideoManager();
                            ContainerItem container = getDBHelper().getContainerItemWithId(containerItem._id);
                            videoManager.startPlay(container, position, iv, v);
                        }
                    });
                }
            });
        }
        if (videoManager != null && videoManager.position == position) {
            // A page rebuilt for the video in progress takes over its views.
            FDVideoView fv = (FDVideoView) v.findViewById(R.id.recorder_preview);
            if (previewImage != null && fv != null) {
                previewImage.setVisibility(View.GONE);
                fv.setVisibility(View.VISIBLE);
            }
            videoManager.parent = v;
            videoManager.videoView = fv;
        }
        if (mediaFilePreview != null && mediaFilePreview.value != null) {
            try {
                // The preview is downloaded only when its media row has an external id, a bucket
                // id and a creator id other than -1.
                MediaItem media = getDBHelper().getMediaItemWithId(Long.toString(mediaFilePreview.mediaItemId));

                if (mediaFilePreview != null && (media != null)
                        && ((media.extMediaId != null && media.extBucketId != null && media.extCreatorId != -1))) {
                    ImageDownloader imageDownloader = new ImageDownloader();
                    imageDownloader.download(media.extMediaId, previewImage, media.extBucketId, Long.toString(media.extCreatorId), null, MediaItemsActivity.this, true);
                }

            } catch (Exception ex) {
                Logger.error(this, " decoding image error ");
                ex.printStackTrace();
                // After a failure, the thumbnail gets a minimum size of 40 pixels scaled by
                // density, so the page still shows an area that can be tapped; at density 1.5 this
                // is 60 by 60.
                int densityRule = (int) (40.0f * PingMeApplication.density);
                previewImage.setMinimumWidth(densityRule);
                previewImage.setMinimumHeight(densityRule);
            }
        }
        return v;
    }

    /**
     * One instance per playback attempt. parent and videoView are the current page's views. stream
     * is the open file whose descriptor the video view plays from, so it stays open until
     * closeStream, stopPlaying or the next initPlaying.
     */
    class VideoManager {
        ViewGroup parent;
        FDVideoView videoView;
        private FileInputStream stream;

        public boolean isPlaying;
        public int position;

        /**
         * Tries the original "video" file first: cached means play; missing on an outgoing message
         * means download with the page spinner. Otherwise it moves to "converted_video": no such
         * property means the message's media is requested, cached means play, and missing means
         * download.
         */
        private void startPlay(final ContainerItem containerItem, int position, FDVideoView fv, ViewGroup parent) {
            this.position = position;
            videoView = fv;
            this.parent = parent;
            if (videoView != null) {
                boolean incoming = true;
                MessageItem message = getDBHelper().getMessageItemWithId(containerItem.messageItemId);
                if (message != null) {
                    incoming = message.incoming;
                }

                ContainerProperty property = containerItem.getProperty("video");
                if (property != null) {
                    MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    if (mediaItem == null) {
                        // Position and views are already stored before this return, so later
                        // handler codes still match this page.
                        return;
                    }
                    String id = mediaItem.extMediaId;
                    if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                        mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                        mediaItem.insertOrUpdate();
                    }
                    File file;
                    if (id.startsWith("http:/")) {
                        id = id.replace("http:/", "");
                    }

                    file = new File(CacheManager.getMediaDir() + File.separator + id);
                    if (file.exists()) {
                        playVideoFile(file);
                        return;
                    } else {
                        if (!incoming) {
                            // The spinner stays up until hideVideoProgress or stopPlaying runs for
                            // this page.
                            showVideoProgress();
                            MediaDownloader videoDownloader = new MediaDownloader();
                            videoDownloader.downloadVideo(mediaItem.extMediaId, mediaItem.extBucketId, mediaItem.extCreatorId, MediaItemsActivity.this, null);
                            return;
                        }
                    }
                }

                property = containerItem.getProperty("converted_video");

                if (property == null) {
                    // No converted copy is recorded yet, so the message's media is requested
                    // through GetMediaAsynkTask.
                    GetMediaAsynkTask.executeForMessage(MediaItemsActivity.this, containerItem.messageItemId);
                } else {
                    MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    if (mediaItem != null) {
                        File file;
                        if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                            mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                            mediaItem.insertOrUpdate();
                        }
                        String id = mediaItem.extMediaId;
                        if (id.startsWith("http:/")) {
                            id = id.replace("http:/", "");
                        }
                        file = new File(CacheManager.getMediaDir() + File.separator + id);
                        if (file.exists()) {
                            playVideoFile(file);
                        } else {
                            if (mediaItem != null) {
                                showVideoProgress();
                                MediaDownloader videoDownloader = new MediaDownloader();
                                videoDownloader.downloadVideo(mediaItem.extMediaId, mediaItem.extBucketId, mediaItem.extCreatorId, MediaItemsActivity.this, null);
                            }
                        }
                    }
                }
            }
        }

        private void playVideoFile(File file) {
            // isPlaying is set before anything else, so a code 102 that arrives meanwhile does not
            // start a second playback.
            isPlaying = true;
            String videoPath = file.getAbsolutePath();

            // The controller is anchored to the video view, and the screen is kept on while this
            // view is attached.
            MediaController mc = new MediaController(MediaItemsActivity.this);
            mc.setAnchorView(videoView);
            videoView.setMediaController(mc);
            videoView.setKeepScreenOn(true);
            mc.setVisibility(View.VISIBLE);
            initPlaying(videoPath, videoView);
            if (videoView != null) {
                videoView.start();
                videoView.requestFocus();
            } else {
                isPlaying = false;
            }
        }

        private void initPlaying(String videoPath, FDVideoView videoView) {
            // Closes any earlier stream first, so the manager holds at most one open file. A
            // failure to open, get the descriptor or sync the file closes it again and leaves the
            // view without a source.
            File file = new File(videoPath);
            if (file.exists()) {
                closeStream();
                FileDescriptor fd = null;
                try {
                    stream = new FileInputStream(file);
                    fd = stream.getFD();
                    // SyncFailedException is an IOException, so a failed sync takes the same
                    // close-and-return path.
                    fd.sync();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeStream();
                    return;
                }
                // Only a valid descriptor is handed to the view; the stream is left open because
                // the view reads through that descriptor.
                if (fd != null && fd.valid()) {
                    videoView.setVideoFD(fd);
                }
            }
        }

        private void closeStream() {
            // Safe to call twice: the field is nulled after closing, and a close error is only
            // printed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stream = null;
            }
        }

        public void showVideoProgress() {
            // Posted to the activity handler, so it can be called from download callbacks; it does
            // nothing until a page view is attached.
            if(parent != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        View progress = parent.findViewById(R.id.animation);
                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }
        public void hideVideoProgress() {
            // Same handler posting as showVideoProgress; the spinner lookup happens when the post
            // runs, not when it is made.
            if(parent != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        View progress = parent.findViewById(R.id.animation);
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }

        private void stopPlaying() {
            // Position becomes -1 only when a video view exists; after that no page index matches,
            // so later handler codes and page callbacks ignore this manager.
            if (videoView != null) {
                videoView.stopPlayback();
                position = -1;
            }
            isPlaying = false;
            closeStream();
            hideVideoProgress();
            if (parent != null) {
                View view = parent.findViewById(R.id.preview_image);
                if (view instanceof VideoPreviewView) {
                    VideoPreviewView imV = (VideoPreviewView) view;

                    if (imV != null) {
                        imV.setVisibility(View.VISIBLE);
                    }
                    // The video view is hidden and moved to index 0 of the page, so it comes first
                    // in child order and the thumbnail is drawn over it.
                    FDVideoView fv = (FDVideoView) parent.findViewById(R.id.recorder_preview);
                    if (fv != null) {
                        fv.setVisibility(View.GONE);
                    }
                    parent.removeView(fv);
                    parent.addView(fv, 0);
                }
            }
        }
    }

    /**
     * Playback states of an audio page's button: STOP is idle, PLAY is running and PAUSE can be
     * resumed.
     */
    private enum state {
        STOP, PAUSE, PLAY
    }

    /**
     * Plays one audio item through the shared AudioPlayerHelper and moves the page's progress bar
     * forward with handler ticks.
     */
    private class MediaManager {

        /**
         * Message code for one progress tick.
         */
        private static final int INC_PROGRESS = 1;
        private int duration;
        private int position;
        private state currentState;
        private ImageView playButton;
        private ProgressBar progress;
        /**
         * Each INC_PROGRESS adds one step and schedules the next in 100 ms, so ticks continue
         * until removeMessages; any other code stops the ticks and resets the bar.
         */
        public Handler hndlr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == INC_PROGRESS) {
                    if (progress != null)
                        progress.incrementProgressBy(1);
                    sendEmptyMessageDelayed(INC_PROGRESS, 100);
                } else {
                    removeMessages(INC_PROGRESS);
                    progress.setProgress(0);
                }

            }
        };

        /**
         * When the audio ends, the manager returns to STOP, stops the ticks, zeroes the bar and
         * shows the play icon.
         */
        private AudioPlayerHelper.AudioListener audioFinishListener = new AudioPlayerHelper.AudioListener() {
            @Override
            public void onContentPlayingFinished() {
                currentState = state.STOP;
                hndlr.removeMessages(INC_PROGRESS);
                if (progress != null)
                    progress.setProgress(0);
                if (playButton != null)
                    playButton.setImageResource(R.drawable.play_audio_icon);
            }
        };

        {
            // New managers start in PLAY; play sets the same state again before it starts audio.
            currentState = state.PLAY;
        }

        /**
         * Finds the page's progress bar, replaces the button's listener with a toggle and starts
         * audio at once. In the toggle, STOP starts from the cache or a download, PAUSE resumes
         * and PLAY pauses. So the first tap starts, the next pauses and the one after resumes.
         */
        public void play(final Context context, final MediaItem mediaItem, final ImageView playButton, final int position) {
            this.playButton = playButton;
            this.position = position;
            View page = playButton;
            // Walks up from the button to the view whose parent is the pager, which is the page
            // root, so the search below finds this page's own progress bar.
            while (page.getParent() instanceof View && page.getParent() != viewPager) {
                page = (View) page.getParent();
            }
            progress = (ProgressBar) page.findViewById(R.id.audio_progress_bar);
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (currentState == state.STOP) {
                        currentState = state.PLAY;
                        playButton.setImageResource(R.drawable.stop_audio_icon);

                        File cachedFile = CacheManager.loadMedia(mediaItem.extMediaId);
                        if (cachedFile != null) {
                            playButton.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.VISIBLE);
                            AudioPlayerHelper.getInstance().playContent(cachedFile, audioFinishListener);
                            // The bar's maximum is the duration divided by 100, one step per 100
                            // ms tick; a duration of 5000 gives a maximum of 50, which 50 ticks
                            // fill.
                            duration = AudioPlayerHelper.getInstance().duration / 100;
                            progress.setMax(duration);
                            // Keeps whatever progress the bar already shows when playback starts
                            // again from STOP.
                            progress.setProgress(progress.getProgress());
                            hndlr.sendEmptyMessage(INC_PROGRESS);
                        } else {
                            // Button and bar are hidden while the download runs, so the user
                            // cannot tap again meanwhile.
                            playButton.setVisibility(View.GONE);
                            progress.setVisibility(View.GONE);
                            MediaDownloader audioDownloader = new MediaDownloader();
                            showProgress("", false);
                            audioDownloader.downloadAudio(mediaItem.extMediaId, null, mediaItem.extBucketId, mediaItem.extCreatorId, audioFinishListener, context,
                                    new AudioDownloaderTask.OnLoadListener() {
                                        @Override
                                        public void onLoaded(File file) {
                                            hideProgressInUiThread();
                                            // Audio from a toggle-started download starts only if
                                            // the user is still on this page when the file
                                            // arrives; the first-play download below has no such
                                            // check.
                                            if (viewPager != null && viewPager.getCurrentItem() == position) {
                                                playButton.setVisibility(View.VISIBLE);
                                                progress.setVisibility(View.VISIBLE);
                                                AudioPlayerHelper.getInstance().playContent(file, audioFinishListener);
                                                duration = AudioPlayerHelper.getInstance().duration / 100;
                                                progress.setMax(duration);
                                                progress.setProgress(progress.getProgress());
                                                hndlr.sendEmptyMessage(INC_PROGRESS);
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            hideProgressInUiThread();
                                            showToastInUiThread("Error occured while loading audio", Toast.LENGTH_SHORT);
                                            playButton.setVisibility(View.VISIBLE);
                                            progress.setVisibility(View.VISIBLE);
                                            // On failure the player is stopped and the button and
                                            // bar are shown again in their idle look, so the user
                                            // can retry.
                                            stopPlaying();
                                            playButton.setImageResource(R.drawable.play_audio_icon);
                                            progress.setProgress(0);
                                        }
                                    });
                        }
                    } else if (currentState == state.PAUSE) {
                        currentState = state.PLAY;
                        playButton.setImageResource(R.drawable.stop_audio_icon);
                        AudioPlayerHelper.getInstance().continuePlaying();

                        progress.setProgress(progress.getProgress());
                        hndlr.sendEmptyMessage(INC_PROGRESS);
                    } else {
                        currentState = state.PAUSE;
                        AudioPlayerHelper.getInstance().pausePlaying();
                        playButton.setImageResource(R.drawable.play_audio_icon);
                        hndlr.removeMessages(INC_PROGRESS);
                    }
                }
            });
            // The first play sets the stop icon and PLAY before checking the cache, and the bar
            // starts at 1 rather than 0.
            playButton.setImageResource(R.drawable.stop_audio_icon);
            currentState = state.PLAY;
            File cachedFile = CacheManager.loadMedia(mediaItem.extMediaId);
            if (cachedFile != null) {
                playButton.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                AudioPlayerHelper.getInstance().playContent(cachedFile, audioFinishListener);
                duration = AudioPlayerHelper.getInstance().duration / 100;
                progress.setMax(duration);
                progress.setProgress(1);
                hndlr.sendEmptyMessage(INC_PROGRESS);
            } else {
                playButton.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                MediaDownloader audioDownloader = new MediaDownloader();
                showProgress("", false);
                audioDownloader.downloadAudio(mediaItem.extMediaId, null, mediaItem.extBucketId, mediaItem.extCreatorId, audioFinishListener, context,
                        new AudioDownloaderTask.OnLoadListener() {
                            @Override
                            public void onLoaded(File file) {
                                hideProgressInUiThread();
                                playButton.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.VISIBLE);
                                AudioPlayerHelper.getInstance().playContent(file, audioFinishListener);
                                duration = AudioPlayerHelper.getInstance().duration / 100;
                                progress.setMax(duration);
                                progress.setProgress(1);
                                hndlr.sendEmptyMessage(INC_PROGRESS);
                            }

                            @Override
                            public void onFailed() {
                                hideProgressInUiThread();
                                showToastInUiThread("Error occured while loading audio", Toast.LENGTH_SHORT);
                                playButton.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.VISIBLE);
                                stopPlaying();
                                playButton.setImageResource(R.drawable.play_audio_icon);
                                progress.setProgress(0);
                            }
                        });
            }
        }

        public void stopPlaying() {
            // Stops the audio and the ticks but leaves the bar and icon unchanged; finishPlaying
            // below also resets both.
            currentState = state.STOP;
            hndlr.removeMessages(INC_PROGRESS);
            AudioPlayerHelper.getInstance().stopPlaying();
        }

        public void finishPlaying() {
            // Uses progress and playButton without null checks; both are set by play, which runs
            // right after this manager is created.
            currentState = state.STOP;
            hndlr.removeMessages(INC_PROGRESS);
            progress.setProgress(0);

            playButton.setImageResource(R.drawable.play_audio_icon);
            AudioPlayerHelper.getInstance().stopPlaying();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(containerItems == null) {
            return true;
        }
        // Uses currentPosition, which onPageSelected updates, rather than asking the pager.
        ContainerItem container = containerItems.get(currentPosition);
        if(container == null) {
            showToast(getString(R.string.video_not_loaded), Toast.LENGTH_SHORT);
        } else if (container.containerType == ContainerItem.TYPE_VIDEO) {
            ContainerProperty property;
            File file;

            // Records that save was added for the original, so the converted copy does not add a
            // second save item.
            boolean added = false;

            property = container.getProperty("video");
            if (property != null) {

                MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                if (mediaItem == null) {
                    return true;
                }
                String id = mediaItem.extMediaId;
                if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                    mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                    mediaItem.insertOrUpdate();
                }
                if (id.startsWith("http:/")) {
                    id = id.replace("http:/", "");
                }

                file = new File(CacheManager.getMediaDir() + File.separator + id);
                if (file.exists()) {
                    menu.add(0, 1, 0, getResources().getString(R.string.save));
                    added = true;
                } else {
                    boolean incoming = true;
                    MessageItem message = getDBHelper().getMessageItemWithId(container.messageItemId);
                    if (message != null) {
                        incoming = message.incoming;
                    }

                    if (!incoming) {
                        showProgress("", true);
                        MediaDownloader videoDownloader = new MediaDownloader();
                        videoDownloader.downloadVideo(mediaItem.extMediaId, mediaItem.extBucketId, mediaItem.extCreatorId, MediaItemsActivity.this, null);
                    }
                }
            }
            property = container.getProperty("converted_video");
            // The converted copy is checked only when the original did not add save; if it is not
            // cached either, the loading error is shown instead.
            if (property != null && !added) {
                MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                if (mediaItem == null) {
                    return true;
                }
                String id = mediaItem.extMediaId;
                if (id.startsWith("http")) {
                    id = id.replace("http:/", "");
                }

                file = new File(CacheManager.getMediaDir() + File.separator + id);
                if (file.exists()) {
                    menu.add(0, 1, 0, getResources().getString(R.string.save));
                } else {
                    showToast(getResources().getString(R.string.video_error_loading), Toast.LENGTH_LONG);
                }
            }
        } else if (container.containerType == ContainerItem.TYPE_IMAGE) {
            ContainerProperty property = container.getProperty("image");
            if (property != null) {
                MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                if (mediaItem == null) {
                    return true;
                }

                String id = mediaItem.extMediaId;
                if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                    mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                    mediaItem.insertOrUpdate();
                }
                if (id.startsWith("http:/")) {
                    id = id.replace("http:/", "");
                }

                File file = new File(CacheManager.getMediaDir() + File.separator + id);
                if (file.exists()) {
                    menu.add(0, 1, 0, getResources().getString(R.string.save));
                }
            }
        }

        if(openPing) {
            // Item id 2 is handled by openPingForMedia in onOptionsItemSelected.
            menu.add(0, 2, 0, getString(R.string.open_ping));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {

            ContainerItem container = containerItems.get(currentPosition);
            if (container == null) {
                return super.onOptionsItemSelected(item);
            }

            if (container.containerType == ContainerItem.TYPE_VIDEO) {
                ContainerProperty property;
                File file;
                property = container.getProperty("video");

                if (property != null) {
                    MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    if (mediaItem == null) {
                        return true;
                    }
                    String id = mediaItem.extMediaId;
                    if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                        mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                        mediaItem.insertOrUpdate();
                    }
                    if (id.startsWith("http:/")) {
                        id = id.replace("http:/", "");
                    }
                    file = new File(CacheManager.getMediaDir() + File.separator + id);
                    if (file.exists()) {
                        saveVideo(file.getAbsolutePath());
                        return true;
                    } else {
                        boolean incoming = true;
                        MessageItem message = getDBHelper().getMessageItemWithId(container.messageItemId);
                        if (message != null) {
                            incoming = message.incoming;
                        }

                        // An uncached original on an outgoing message is downloaded instead of
                        // saved; the user has to choose save again once it is cached.
                        if (!incoming) {
                            showProgress("", true);
                            MediaDownloader videoDownloader = new MediaDownloader();
                            videoDownloader.downloadVideo(mediaItem.extMediaId, mediaItem.extBucketId, mediaItem.extCreatorId, MediaItemsActivity.this, null);
                            return true;
                        }
                    }
                }
                property = container.getProperty("converted_video");

                if (property != null) {
                    MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    if (mediaItem == null) {
                        return true;
                    }
                    String id = mediaItem.extMediaId;
                    if (id.startsWith("http")) {
                        id = id.replace("http:/", "");
                    }

                    file = new File(CacheManager.getMediaDir() + File.separator + id);
                    if (file.exists()) {
                        saveVideo(file.getAbsolutePath());
                        return true;
                    } else {
                        showToast(getResources().getString(R.string.video_error_loading), Toast.LENGTH_LONG);
                    }
                }

            } else if (container.containerType == ContainerItem.TYPE_IMAGE) {
                ContainerProperty property = container.getProperty("image");
                if (property != null) {
                    MediaItem mediaItem = getDBHelper().getMediaItemWithId(Long.toString(property.mediaItemId));
                    if (mediaItem == null) {
                        return true;
                    }
                    String id = mediaItem.extMediaId;
                    if (mediaItem != null && mediaItem.extBucketId != null && mediaItem.extCreatorId != -1) {
                        mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                        mediaItem.insertOrUpdate();
                    }

                    if (id.startsWith("http:/")) {
                        id = id.replace("http:/", "");
                    }

                    File file = new File(CacheManager.getMediaDir() + File.separator + id);
                    if (file.exists()) {
                        // Passes the stripped id rather than the file path; saveImage uses it as
                        // the MEDIA cache key to load the bitmap.
                        saveImage(id);
                        return true;
                    }
                }
            }
        } else if(item.getItemId() == 2) {
            openPingForMedia();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPingForMedia() {
        // Goes from the container to its message and then to the thread. It resets the last_msg_id
        // preference to -1 and opens that thread, then finishes this activity. A missing row at
        // any step does nothing.
        ContainerItem containerItem = containerItems.get(currentPosition);
        if(containerItem != null) {
            MessageItem messageItem = getDBHelper().getMessageItemWithId(containerItem.messageItemId);
            if(messageItem != null) {
                MessageThreadItem msgThread = getDBHelper().getMessageThreadItemWithMessageId(messageItem._id);
                if (msgThread != null) {
                    Intent messageThreadIntent = new Intent(MediaItemsActivity.this, MessageThreadActivity.class);
                    SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", -1);
                    messageThreadIntent.putExtra("message_thread_id", msgThread._id);
                    try {
                        startActivity(messageThreadIntent);
                        // finish runs only after startActivity returns, so if the activity is not
                        // found this screen stays open.
                        finish();
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        menu.removeItem(1);
        menu.removeItem(2);
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Runs on a new thread. It loads the bitmap from the MEDIA cache and needs mounted external
     * storage. It inserts the bitmap into the image gallery, reads the stored file's path back and
     * scans it as image/jpeg. Every outcome is reported with a toast on the UI thread.
     */
    private void saveImage(final String key) {

        new Thread() {
            public void run() {
                Bitmap bmp = null;
                if (key != null && bmp == null) {
                    bmp = CacheManager.loadBitmap(key, CacheManager.TYPE.MEDIA);

                    if (bmp == null) {
                        showToastInUiThread(getResources().getString(R.string.image_not_loaded), Toast.LENGTH_SHORT);
                        return;
                    }

                }

                boolean exists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (!exists) {
                    showToastInUiThread(getResources().getString(R.string.please_insert_sd_card), Toast.LENGTH_SHORT);
                    return;
                }
                Cursor cursor = null;
                try {

                    // The title gets the current time in milliseconds, so repeated saves get
                    // different titles.
                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "PingMeImage_" + System.currentTimeMillis(), "PingMe saved image");
                    Uri uri = Uri.parse(url);
                    // The DATA column gives the file path on disk, which the media scanner needs.
                    cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String imageFilePath = cursor.getString(0);
                        if (imageFilePath != null) {
                            showToastInUiThread(getResources().getString(R.string.saved_in_gallery), Toast.LENGTH_SHORT);
                            MediaScannerWrapper mediaScannerWrapper = new MediaScannerWrapper(getApplicationContext(), imageFilePath, "image/jpeg");
                            mediaScannerWrapper.scan();
                        } else {
                            showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                            return;
                        }
                    } else {
                        showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                        return;
                    }

                } catch (Throwable e) {
                    showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The bitmap is recycled on every path that reaches the try, whether or not
                    // the save worked.
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }

        }.start();
    }

    /**
     * Scans one file in three steps: scan connects, the connected callback starts the scan of the
     * stored path and type, and the completion callback disconnects.
     */
    public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerWrapper(Context ctx, String filePath, String mime) {
            mPath = filePath;
            mMimeType = mime;
            mConnection = new MediaScannerConnection(ctx, this);
        }

        public void scan() {
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        public void onScanCompleted(String path, android.net.Uri uri) {
            Logger.info(this,"media file completed");
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Runs on a new thread and needs mounted external storage. It creates a gallery video row
     * titled with the current time and copies the file into that row's output stream. It then
     * reads back the row's file path, scans it as video/mp4 and reports the outcome with a toast.
     */
    private void saveVideo(final String videoPath) {
        new Thread() {
            public void run() {

                if (videoPath == null) {
                    showToastInUiThread(getResources().getString(R.string.video_not_loaded), Toast.LENGTH_SHORT);
                    return;
                }

                boolean exists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (!exists) {
                    showToastInUiThread(getResources().getString(R.string.please_insert_sd_card), Toast.LENGTH_SHORT);
                    return;
                }
                InputStream inputStream = null;
                OutputStream localOutputStream = null;

                File file = new File(videoPath);
                String name = "PingMe_video_" + System.currentTimeMillis();
                try {

                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Video.Media.TITLE, name);

                    Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    try {
                        inputStream = new FileInputStream(file);
                        localOutputStream = getContentResolver().openOutputStream(uri);
                        byte buffer[] = new byte[4096];

                        // Copies in 4096-byte chunks until read returns -1; a 10000-byte file is
                        // read as 4096, 4096 and 1808 bytes, then -1 ends the loop.
                        for (; ; ) {
                            int byteCount = inputStream.read(buffer);
                            if (byteCount == -1)
                                break;
                            localOutputStream.write(buffer, 0, byteCount);
                        }
                        localOutputStream.flush();

                    } catch (Exception e) {
                        // A failed copy deletes the row that was just inserted, so the gallery is
                        // not left with an incomplete entry.
                        if (uri != null) {
                            getContentResolver().delete(uri, null, null);
                        }
                        showToastInUiThread(getResources().getString(R.string.video_saving_error), Toast.LENGTH_SHORT);
                        return;
                    } finally {
                        // Both streams are closed in finally on success and failure; an error from
                        // close is caught by the outer catch.
                        if (localOutputStream != null) {
                            localOutputStream.close();
                        }

                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    Cursor c = getContentResolver().query(uri, null, null, null, null);
                    if (c != null) {
                        try {
                            c.moveToFirst();
                            // Reads the stored file path from the first row of the inserted entry
                            // and passes it to the scanner; the cursor is closed in finally.
                            int idx = c.getColumnIndex(MediaStore.Video.Media.DATA);
                            String path = c.getString(idx);
                            MediaScannerWrapper mediaScannerWrapper = new MediaScannerWrapper(PingMeApplication.getApplication().getApplicationContext(), path, "video/mp4");
                            mediaScannerWrapper.scan();
                            showToastInUiThread(getResources().getString(R.string.video_saved_in_gallery), Toast.LENGTH_SHORT);
                        } finally {
                            c.close();
                        }
                    } else {
                        showToastInUiThread(getResources().getString(R.string.video_saving_error), Toast.LENGTH_SHORT);
                        return;
                    }

                } catch (Throwable e) {
                    showToastInUiThread(getResources().getString(R.string.video_saving_error), Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }

        }.start();
    }

}
