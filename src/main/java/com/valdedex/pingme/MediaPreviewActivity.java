/*
 * Shows a grid of the media (images, videos and audio) for the message thread id passed in the
 * intent. onCreate reads that id and restarts loader 1, and onCreateLoader builds a MediaLoader
 * over the app database for it. onLoadFinished wraps the resulting ContainerItem list in
 * MediaAdapter and switches between the grid and the empty-state text. MediaAdapter builds each
 * cell by content type, stamps the preview's MediaItem with a fresh last-get time and asks
 * ImageDownloader to fill the view. onItemClick opens the matching viewer and passes it the thread
 * id and the tapped position.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.loaders.MediaLoader;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.VideoPreviewView;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;

import java.util.ArrayList;

public class MediaPreviewActivity extends CommonActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {
    /**
     * Drawable used by createPlayButton; it is loaded at the end of onCreate.
     */
    private Drawable audioPlay;
    
    /**
     * Thread whose media is listed. It stays -1 only when the intent or its extras are missing,
     * since Bundle.getLong returns 0 for an absent key. A value of -1 makes every viewer opened
     * from onItemClick receive "open_ping".
     */
    private long messageThreadId = -1;

    /**
     * Messages forwarded to this activity are ignored.
     */
    @Override
    protected void handleMessageActivity(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_items_layout);

        // Tiles the pattern bitmap across the root layout. Any failure here is only logged, so the
        // screen still opens with its default background.
        try {
            Resources resources = getResources();
            Bitmap wallpaper = BitmapFactory.decodeResource(resources, R.drawable.bg_pattern);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, wallpaper);
            bitmapDrawable.setDither(true);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            View root = findViewById(R.id.root_layout);
            if(root != null) {
                root.setBackgroundDrawable(bitmapDrawable);
            }
        } catch (Exception e) {
            // The concatenation turns a null exception message into the text "null" instead of
            // passing null to the logger.
            Logger.info(this, e.getMessage() + "");
        }
        
        setTitleText(R.string.media_files);

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                messageThreadId = bundle.getLong("message_thread_id");
            }
        }
        
        // restartLoader discards any loader already registered under id 1 and calls onCreateLoader
        // again, so the list is rebuilt each time the activity is created. onLoadFinished or
        // onLoaderReset later hides the progress shown below.
        if(getSupportLoaderManager() != null) {
            getSupportLoaderManager().restartLoader(1,null,this);
        }
        
        showProgress("", false);
        
        audioPlay = getResources().getDrawable(R.drawable.play_audio_icon);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Captures messageThreadId when the loader is created, so the id must be set before
        // restartLoader runs; onCreate reads it first.
        return new MediaLoader(this, getDBHelper(), messageThreadId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // Progress is hidden before any branch, so it goes away on every outcome, including a null
        // result.
        hideProgressInUiThread();
        GridView grid = (GridView) findViewById(R.id.media_grid);
        TextView textForNoMedia = (TextView)findViewById(R.id.no_media_text);
        
        // A null result or a missing grid is treated like an empty list: the grid is hidden and
        // the empty text is shown. The cast assumes MediaLoader delivers an ArrayList of
        // ContainerItem.
        if (grid != null && object != null) {
            MediaAdapter adapter = new MediaAdapter((ArrayList<ContainerItem>)object);
            if(adapter.getCount() > 0) {
                grid.setVisibility(View.VISIBLE);
                
                if (textForNoMedia != null) {
                    textForNoMedia.setVisibility(View.GONE);
                }
                
                grid.setAdapter(adapter);
                // The click listener is attached only when there is at least one item to show.
                grid.setOnItemClickListener(this);
            } else {
                grid.setVisibility(View.GONE);
                
                if (textForNoMedia != null) {
                    textForNoMedia.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (grid != null) {
                grid.setVisibility(View.GONE);
            }
            
            if (textForNoMedia != null) {
                textForNoMedia.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        hideProgressInUiThread();
    }

    /**
     * Adapter over the loaded list, where a null list counts as empty. Each cell's children are
     * rebuilt on every getView, so a recycled view never keeps another item's preview.
     */
    private class MediaAdapter extends BaseAdapter {

        private ArrayList<ContainerItem> items;
        
        public MediaAdapter(ArrayList<ContainerItem> items) {
            this.items = items;
        }
        
        @Override
        public int getCount() {
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public ContainerItem getItem(int index) {
            return this.items != null ? this.items.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the id, so ids follow the list order rather than database
            // rows.
            return index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled RelativeLayout when one is given, then strips its children
            // before adding the new preview.
            if (convertView == null) {
                convertView = (RelativeLayout) LayoutInflater.from(MediaPreviewActivity.this).
                        inflate(R.layout.media_resource_layout, parent, false);
            }
            ((ViewGroup)convertView).removeAllViews();

            if(items != null) {
                ContainerItem containerItem = getItem(position);
                
                if(containerItem.containerType == ContainerItem.TYPE_IMAGE) {
                    convertView.setBackgroundResource(R.drawable.media_bg);
                    // Without a "preview" property, the image cell shows only the media_bg
                    // background.
                    ContainerProperty preview = containerItem.getProperty("preview");
                    if(preview != null) {
                        ImageView media_item_preview = new ImageView(MediaPreviewActivity.this);
                        media_item_preview.setId(111);
                        try {
                            // The MediaItem is looked up by the external media id held in
                            // preview.value. Any exception from the lookup, the stamping or
                            // starting the download is caught below and logged, and the ImageView
                            // is added either way.
                            final MediaItem mediaItemPreview = getDBHelper().getMediaItemWithExtMediaId(preview.value);
                            mediaItemPreview.lastGetDate = DateHelper.getCurrentTimeStamp();
                            
    
                            // The database write is queued with post, so it runs after getView
                            // returns instead of inline while the grid lays out.
                            handler.post(new Runnable() {
                                public void run() {
                                    mediaItemPreview.insertOrUpdate();
                                }
                            });
                            
                            // ImageDownloader needs the bucket id and the creator id. With a null
                            // bucket or a creator of -1, no download starts and the view stays
                            // empty.
                            if(preview != null && mediaItemPreview != null && mediaItemPreview.extBucketId != null && mediaItemPreview.extCreatorId != -1) {
                                ImageDownloader imageDownloader = new ImageDownloader();
                                imageDownloader.download(preview.value, media_item_preview, mediaItemPreview.extBucketId, 
                                        Long.toString(mediaItemPreview.extCreatorId), null, MediaPreviewActivity.this, true);
                            }
    
                        } catch(Exception e) {
                            Logger.error(this, " decoding image error ");
                        }
                        // -1 means MATCH_PARENT in both dimensions. The margin is 5dp: at density
                        // 1.5 that gives (int) 7.5 = 7 px on each side.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        int margin = (int) (5 * PingMeApplication.density);
                        params.setMargins(margin, margin, margin, margin);
                        ((RelativeLayout) convertView).addView(media_item_preview, params);   
                    }
                    
                } else if(containerItem.containerType == ContainerItem.TYPE_VIDEO) {
                    convertView.setBackgroundResource(R.drawable.empty_video_bg);
                    
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    
                    // "preview" takes priority: its MediaItem is found by mediaItemId and
                    // downloaded with preview.value as the key. "converted_preview" is used only
                    // when preview is missing or has mediaItemId -1, and it downloads the item's
                    // own extMediaId.
                    ContainerProperty convertedPreview = containerItem.getProperty("converted_preview");
                    ContainerProperty preview = containerItem.getProperty("preview");
                    
                    VideoPreviewView media_item_preview = new VideoPreviewView(MediaPreviewActivity.this);
                    media_item_preview.setSize(60);
                    media_item_preview.showPlayButton(false);
                    
                    // With neither property, the view gets a 40dp minimum size, for example
                    // (int)(40 * 2.0) = 80 px at density 2.0. The same fallback applies when a
                    // lookup returns null or throws.
                    if (preview == null && convertedPreview == null) {
                        int minWidthAndHeight = (int) (40 * PingMeApplication.density);
                        media_item_preview.setMinimumWidth(minWidthAndHeight);
                        media_item_preview.setMinimumHeight(minWidthAndHeight);
                    } else {
                        if(preview != null && preview.mediaItemId != -1) {
                            try {
                                MediaItem mediaItemPreview = getDBHelper().getMediaItemWithId(Long.toString(preview.mediaItemId));
                                
                                if(mediaItemPreview != null) {
                                    mediaItemPreview.lastGetDate = DateHelper.getCurrentTimeStamp();
                                    // Here the last-get stamp is written inline, unlike the image
                                    // and audio branches, which post it.
                                    mediaItemPreview.insertOrUpdate();
                                }
                                
                                if(preview != null && mediaItemPreview != null) {
                                    
                                    if(preview != null && preview.value != null && mediaItemPreview != null && mediaItemPreview.extBucketId != null && mediaItemPreview.extCreatorId != -1) {
                                        ImageDownloader imageDownloader = new ImageDownloader();
                                        imageDownloader.download(preview.value, media_item_preview, mediaItemPreview.extBucketId, 
                                                Long.toString(mediaItemPreview.extCreatorId), null, MediaPreviewActivity.this, true);
                                    }

                                } else {
                                    // The lookup returned no MediaItem, so no download is started
                                    // and the minimum size is used.
                                    int minWidthAndHeight = (int) (40 * PingMeApplication.density);
                                    media_item_preview.setMinimumWidth(minWidthAndHeight);
                                    media_item_preview.setMinimumHeight(minWidthAndHeight);
                                }
        
                            } catch(Exception e) {
                                Logger.error(this, " decoding image error ");
                                e.printStackTrace();
                                
                                int minWidthAndHeight = (int) (40 * PingMeApplication.density);
                                media_item_preview.setMinimumWidth(minWidthAndHeight);
                                media_item_preview.setMinimumHeight(minWidthAndHeight);
                            }
                        } else if (convertedPreview != null && convertedPreview.value != null){
                            try {
                                MediaItem mediaItemPreview = getDBHelper().getMediaItemWithId(Long.toString(convertedPreview.mediaItemId));
                                
                                if(mediaItemPreview != null) {
                                    mediaItemPreview.lastGetDate = DateHelper.getCurrentTimeStamp();
                                    mediaItemPreview.insertOrUpdate();
                                }
                                
                                if(convertedPreview != null && mediaItemPreview != null && mediaItemPreview.extMediaId != null && mediaItemPreview.extBucketId != null && mediaItemPreview.extCreatorId != -1) {
                                    ImageDownloader imageDownloader = new ImageDownloader();
                                    imageDownloader.download(mediaItemPreview.extMediaId, media_item_preview, mediaItemPreview.extBucketId, 
                                            Long.toString(mediaItemPreview.extCreatorId), null, MediaPreviewActivity.this, true);
                                }
                            } catch(Exception e) {
                                Logger.error(this, " decoding image error ");
                                e.printStackTrace();
                                
                                int minWidthAndHeight = (int) (40 * PingMeApplication.density);
                                media_item_preview.setMinimumWidth(minWidthAndHeight);
                                media_item_preview.setMinimumHeight(minWidthAndHeight);
                            }
                        }
                    }
                    
                    // The params from the start of this branch are replaced. The video view ends
                    // up horizontally centred with 5dp margins, like the image cell.
                    params = new RelativeLayout.LayoutParams(-1, -1);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    int margin = (int) (5 * PingMeApplication.density);
                    params.setMargins(margin, margin, margin, margin);
                    ((RelativeLayout) convertView).addView(media_item_preview, params);   
                } else if(containerItem.containerType == ContainerItem.TYPE_AUDIO) {
                    // The audio cell adds no child view; only the background is set and the item's
                    // last-get stamp is refreshed. A missing "audio" property or MediaItem throws,
                    // and the exception is only logged.
                    convertView.setBackgroundResource(R.drawable.empty_audio_bg);
                    try {
                        ContainerProperty preview = containerItem.getProperty("audio");
                        final MediaItem mediaItemPreview = getDBHelper().getMediaItemWithExtMediaId(preview.value);
                        mediaItemPreview.lastGetDate = DateHelper.getCurrentTimeStamp();
                        
                        handler.post(new Runnable() {
                            public void run() {
                                mediaItemPreview.insertOrUpdate();
                            }
                        });
                        
                    } catch(Exception e) {
                        Logger.error(this, " decode audio error ");    
                    }
                }
            }
            
            return convertView;
        }
        
        /**
         * Builds a play icon limited to 40dp on each side. FIT_XY together with
         * setAdjustViewBounds keeps the audioPlay drawable within that limit.
         */
        private ImageView createPlayButton() {
            ImageView play_button = new ImageView(MediaPreviewActivity.this);
            play_button.setId(132);
            play_button.setScaleType(ImageView.ScaleType.FIT_XY);
            int factor = (int) (40 * PingMeApplication.density);
            play_button.setMaxWidth(factor);
            play_button.setMaxHeight(factor);
            play_button.setAdjustViewBounds(true);
            play_button.setImageDrawable(audioPlay);
            return play_button;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The click is ignored unless the grid's adapter is this activity's MediaAdapter.
        if (parent.getAdapter() != null && parent.getAdapter() instanceof MediaAdapter) {
            ContainerItem containerItem = ((MediaAdapter) parent.getAdapter()).getItem(position);

            // Images need an "image" property. Its media item id and key, the thread id, the
            // optional preview key and the grid position go to MediaItemsActivity.
            if (containerItem.containerType == ContainerItem.TYPE_IMAGE) {
                ContainerProperty mediaFile = containerItem.getProperty("image");
                ContainerProperty mediaFilePreview = containerItem.getProperty("preview");

                if (mediaFile != null) {
                    
                    // open activity to view picture
                    Intent intent = new Intent(MediaPreviewActivity.this, MediaItemsActivity.class);
                    intent.putExtra("media_item_id", mediaFile.mediaItemId);
                    intent.putExtra("key", mediaFile.value);
                    intent.putExtra("message_thread_id", messageThreadId);
                    
                    // flag "open_ping" only when no particular message thread was given
                    if (messageThreadId == -1) {
                        intent.putExtra("open_ping", true);
                    }
                    
                    if(mediaFilePreview != null) {
                        intent.putExtra("preview", mediaFilePreview.value);
                    }

                    intent.putExtra("current_position", position);

                    startActivity(intent);
                }
            } else if (containerItem.containerType == ContainerItem.TYPE_VIDEO) {
                // A video opens only when the MediaItem for its "video" property exists in the
                // database. The intent is built by VideoManager from the whole container item.
                ContainerProperty mediaFile = containerItem.getProperty("video");

                if (mediaFile != null) {

                    MediaItem mediaItem = this.getDBHelper().getMediaItemWithId(Long.toString(mediaFile.mediaItemId));
                    if (mediaItem != null) {
                        Intent oIntent = VideoManager.createVideoPlayIntent(this, containerItem);

                        if (messageThreadId == -1) {
                            oIntent.putExtra("open_ping", true);
                        }

                        oIntent.putExtra("current_position", position);
                        oIntent.putExtra("message_thread_id", messageThreadId);

                        try {
                            startActivity(oIntent);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                }
            } else if (containerItem.containerType == ContainerItem.TYPE_AUDIO) {
                // Audio opens MediaItemsActivity with the same extras as an image, except that no
                // preview key is passed.
                ContainerProperty mediaFile = containerItem.getProperty("audio");
                if (mediaFile == null) {
                    return;
                }

                Intent oIntent = new Intent(MediaPreviewActivity.this, MediaItemsActivity.class);
                oIntent.putExtra("media_item_id", mediaFile.mediaItemId);
                oIntent.putExtra("key", mediaFile.value);

                if (messageThreadId == -1) {
                    oIntent.putExtra("open_ping", true);
                }
                oIntent.putExtra("current_position", position);
                oIntent.putExtra("message_thread_id", messageThreadId);

                // ActivityNotFoundException is swallowed, so a failed launch has no visible
                // effect.
                try {
                    startActivity(oIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }
    
}
