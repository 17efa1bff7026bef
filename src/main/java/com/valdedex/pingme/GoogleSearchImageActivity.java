/*
 * Lets the user search web images for a word and returns the tapped image's full url together with
 * the trimmed search word. A search clears the shared images list and runs a SearchTask for page
 * 0. When the task finishes, it appends pairs of full and thumbnail urls and sets nextStart.
 * Scrolling to the end of the grid then loads the next page. The task field holds the one request
 * in flight: the scroll listener waits while it is set, and a finishing task only applies its
 * results if it is still that field.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches web images for a word and returns the one picked: RESULT_OK with "image_url" (the full
 * image) and "search_word". A "search_word" extra starts the search at once.
 */
public class GoogleSearchImageActivity extends CommonActivity {

    /**
     * SearchTask appends the URL-encoded word as q and the page offset as start to this base.
     */
    private static final String SEARCH_URL = "http://ajax.googleapis.com/ajax/services/search/images?v=1.0&rsz=8";

    /** Pairs of full image url and thumbnail url, in the order the pages came. */
    private final ArrayList<String[]> images = new ArrayList<String[]>();
    private ImagesAdapter adapter;
    private EditText searchText;
    private String searchWord;
    /** Start of the next page, or -1 when there is none. */
    private int nextStart = -1;
    /**
     * The SearchTask most recently started, or null once it has delivered. Its non-null value
     * keeps the scroll listener from starting a second request.
     */
    private SearchTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_search_layout);
        setTitleText(R.string.google_image);

        searchText = (EditText) findViewById(R.id.search_image_text);
        GridView grid = (GridView) findViewById(R.id.search_image_grid);
        adapter = new ImagesAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Index 0 of each pair is the full image url; the thumbnail at index 1 is only
                // used by the grid.
                data.putExtra("image_url", images.get(position)[0]);
                data.putExtra("search_word", searchWord);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Reaching the end of the grid asks for the next page.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // onScroll fires repeatedly while the grid moves, so task == null stops duplicate
                // requests. nextStart > 0 excludes both -1 (no more pages) and page 0. With 8
                // images, first 4 and 4 visible, 4 + 4 >= 8 loads nextStart 8.
                if (total > 0 && first + visible >= total && nextStart > 0 && task == null) {
                    load(nextStart);
                }
            }
        });
        findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchText.getText().toString());
            }
        });

        String word = getIntent().getStringExtra("search_word");
        if (word != null) {
            searchText.setText(word);
            search(word);
        }
    }

    /**
     * A blank word does nothing. Otherwise any running task is cancelled and the list is emptied
     * before page 0 is requested.
     */
    private void search(String word) {
        if (word.trim().length() == 0) {
            return;
        }
        if (task != null) {
            task.cancel(true);
        }
        // The trimmed word is used for every page request and is also returned with the chosen
        // image.
        searchWord = word.trim();
        images.clear();
        adapter.notifyDataSetChanged();
        load(0);
    }

    /**
     * Replacing task makes any older task's onPostExecute return early, so only this request hides
     * the progress.
     */
    private void load(int start) {
        showProgress("", true);
        task = new SearchTask();
        task.execute(searchWord, String.valueOf(start));
    }

    @Override
    protected void handleMessageActivity(Message msg) {}

    /**
     * params: word, start. Returns the "responseData" object, or null on any failure.
     */
    private class SearchTask extends CustomAsyncTask<String, Void, JSONObject> {
        private int start;

        @Override
        protected JSONObject doInBackground(String... params) {
            // Kept so onPostExecute can work out the offset of the following page.
            start = Integer.parseInt(params[1]);
            try {
                String url = SEARCH_URL + "&q=" + URLEncoder.encode(params[0], "UTF-8") + "&start=" + params[1];
                HttpResponse response = PingMeApplication.getApplication().getHttpClient().execute(new HttpGet(url));
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                // A status other than 200, a parse error or a network exception all end as null,
                // which onPostExecute shows as an error toast.
                if (json.optInt("responseStatus") != 200) {
                    return null;
                }
                return json.getJSONObject("responseData");
            } catch (Exception e) {
                Logger.error(this, "" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // Results of a task that a later search or page request replaced are dropped, so they
            // cannot mix into the current list.
            if (task != this) {
                return;
            }
            task = null;
            hideProgress();
            // Reset first so that a failure or an empty page stops further loading on scroll.
            nextStart = -1;
            JSONArray results = data == null ? null : data.optJSONArray("results");
            if (results == null) {
                showToast(getString(R.string.error_while_get_picture), Toast.LENGTH_SHORT);
                return;
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                // The url falls back to unescapedUrl, and the thumbnail falls back to the full url
                // when tbUrl is absent.
                String url = result.optString("url", result.optString("unescapedUrl"));
                images.add(new String[] { url, result.optString("tbUrl", url) });
            }
            // The next page is loaded on scroll while the service has more (it gives 64 at most).
            JSONObject cursor = data.optJSONObject("cursor");
            int next = start + results.length();
            // For example, start 56 with 8 results gives next 64; since 64 < min(64, estimate) is
            // false, no page follows. Start 0 with 8 results but an estimate of 5 also stops,
            // because 8 < 5 is false.
            if (results.length() > 0 && cursor != null && next < Math.min(64, cursor.optInt("estimatedResultCount"))) {
                nextStart = next;
            }
            // Notified only after all pairs of this page are appended.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Views the shared images list directly; an item's id is its position.
     */
    private class ImagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.google_image_item_layout, parent, false);
            }
            ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb_image);
            // The thumbnail download is started on every bind, including for recycled views, so a
            // reused view gets the current position's image.
            new ImageDownloader().directDownload(images.get(position)[1], thumb, GoogleSearchImageActivity.this, false, false);
            return convertView;
        }
    }
}
