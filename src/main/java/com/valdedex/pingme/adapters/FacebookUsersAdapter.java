/*
 * Lists Facebook users from a map, sorted by name, with each row showing the name and a picture
 * loaded by FacebookImageDownloaderTask. The constructor copies each map entry into a Pair whose
 * key (first) goes to the downloader and whose value (second) is shown as the name, then sorts the
 * list once. getView reads the pair at a position, sets the name and starts a download for the
 * key.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.network.utils.FacebookImageDownloaderTask;
import com.valdedex.pingme.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class FacebookUsersAdapter extends BaseAdapter {

    private ArrayList<Pair> users;
    final LayoutInflater inflater;

    /**
     * Orders by value, ignoring case, so "bob" and "Alice" sort as Alice, bob; a pair with a null
     * value compares equal to any other.
     */
    private Comparator comparator = new Comparator<Pair>() {
        public int compare(Pair s1, Pair s2) {
            if (s1.second != null && s2.second != null) {
                return ((String) s1.second).compareToIgnoreCase((String) s2.second);
            }

            return 0;
        }
    };

    /**
     * Held weakly so the adapter does not keep the context alive; getView casts what it returns to
     * PingMeApplication.
     */
    private WeakReference<Context> contextRef;

    public FacebookUsersAdapter(TreeMap<String, String> fbUsers, Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.users = new ArrayList<Pair>();

        for (Map.Entry<String, String> pairs : fbUsers.entrySet()) {
            users.add(new Pair<String, String>(pairs.getKey(), pairs.getValue()));
        }

        Collections.sort(users, comparator);

        contextRef = new WeakReference<Context>(context);
    }

    public int getCount() {
       return users == null ? 0 : users.size();
    }

    public Object getItem(int i) {
        return users == null ? null : users.get(i);
    }

    /**
     * The id is just the position.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // A fresh row is inflated on every call and any recycled view is ignored, and a new
            // download task starts each time the row is bound.
            view = inflater.inflate(R.layout.facebook_item_layout, null);

            TextView nameTextView = ((TextView) view.findViewById(R.id.fb_user_name));
            ImageView picImageView = ((ImageView) view.findViewById(R.id.fb_photo_view));

            if (users.get(i) == null || getCount() - i - 1 < 0) {
                nameTextView.setText("");

                return view;
            }

            nameTextView.setText((String) users.get(i).second);

            // If the context is not a PingMeApplication, the cast throws; the catch logs it and
            // the row is returned with its name set but no picture download started.
            FacebookImageDownloaderTask downLoad = new FacebookImageDownloaderTask((PingMeApplication) contextRef.get(), picImageView);
            downLoad.execute((String) users.get(i).first);
        } catch (Exception e) {
            Logger.error(this,""+e.getMessage());
        }

        return view;
    }
}
