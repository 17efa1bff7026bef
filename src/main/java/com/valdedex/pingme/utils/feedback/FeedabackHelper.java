/*
 * One process-wide instance holds the application context and a weak reference to the current
 * activity. checkAndStart reads and updates the counters stored through SharedPreferencesHelper
 * and may show the dialog, whose buttons write the keys that govern later checks. initialize must
 * run before getInstance, which otherwise returns null.
 */
package com.valdedex.pingme.utils.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.valdedex.pingme.R;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.ref.WeakReference;

/**
 * The rate-the-app prompt. It counts normal starts and, once the app has been started often
 * enough over a few days, asks for a rating: rate opens the store page, later starts the count
 * again, no stops asking. An update ("was_update") starts everything again.
 */
public class FeedabackHelper {

	private static final int STARTS_BEFORE_PROMPT = 10;
	/**
	 * Three days in milliseconds, 259,200,000; the long factor keeps the product from overflowing.
	 */
	private static final long TIME_BEFORE_PROMPT = 3 * 24 * 60 * 60 * 1000L;

	private static FeedabackHelper instance;
	private final Context context;
	/**
	 * Weak so a finished activity is not kept alive; each later initialize points it at the new
	 * activity.
	 */
	private WeakReference<Activity> activityRef;

	private FeedabackHelper(Activity activity) {
		context = activity.getApplicationContext();
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Binds the prompt to the activity that will show it.
	 */
	public static void initialize(Activity activity) {
		// Later calls only swap the activity; the context stays the first one's.
		if (instance == null)
			instance = new FeedabackHelper(activity);
		else
			instance.activityRef = new WeakReference<Activity>(activity);
	}

	public static FeedabackHelper getInstance() {
		return instance;
	}

	private SharedPreferencesHelper prefs() {
		return SharedPreferencesHelper.getInstance(context);
	}

	public boolean wasUpdate() {
		return prefs().getPreferences().getBoolean("was_update", false);
	}

	public void reset() {
		SharedPreferencesHelper prefs = prefs();
		prefs.putPreference("rating_starts", 0);
		// The time window counts from the reset.
		prefs.putPreference("rating_first_start", System.currentTimeMillis());
		prefs.putPreference("rating_done", false);
		prefs.putPreference("was_update", false);
	}

	/**
	 * Counts this start and shows the prompt when it is due.
	 */
	public void checkAndStart() {
		Activity activity = activityRef.get();
		// A gone or finishing activity means the start is not counted at all.
		if (activity == null || activity.isFinishing())
			return;
		SharedPreferencesHelper prefs = prefs();
		if (prefs.getPreferences().getBoolean("rating_done", false))
			return;
		long firstStart = prefs.getPreferences().getLong("rating_first_start", 0);
		// Zero means the first start was never recorded, so the first counted start stamps it.
		if (firstStart == 0) {
			firstStart = System.currentTimeMillis();
			prefs.putPreference("rating_first_start", firstStart);
		}
		int starts = prefs.getPreferences().getInt("rating_starts", 0) + 1;
		prefs.putPreference("rating_starts", starts);
		// Both conditions must hold: a 10th start on day 2 shows nothing, while an 11th on day 4
		// prompts. The prompt then returns on every start until a button writes to the stored
		// keys; dismissing it without a button changes nothing.
		if (starts >= STARTS_BEFORE_PROMPT && System.currentTimeMillis() - firstStart >= TIME_BEFORE_PROMPT)
			showPrompt(activity);
	}

	private void showPrompt(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rating);
		dialog.findViewById(R.id.rating_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Marked done before launching, so a missing store app only shows the toast and
				// the prompt is not asked again.
				prefs().putPreference("rating_done", true);
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, R.string.rating_rating_no_market, Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.findViewById(R.id.rating_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Restarts both the count and the clock, so the next prompt needs 10 more starts
				// and 3 more days.
				prefs().putPreference("rating_starts", 0);
				prefs().putPreference("rating_first_start", System.currentTimeMillis());
			}
		});
		dialog.findViewById(R.id.rating_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				prefs().putPreference("rating_done", true);
			}
		});
		dialog.show();
	}
}
