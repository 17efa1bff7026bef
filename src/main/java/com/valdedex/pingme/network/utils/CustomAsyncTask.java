package com.valdedex.pingme.network.utils;

import android.os.AsyncTask;

/**
 * The base of the app's background tasks.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
