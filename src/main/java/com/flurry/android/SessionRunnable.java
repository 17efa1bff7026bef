/*
 * Runnable that, when run, calls FlurryAgent.access$4200 with the stored context only while the
 * agent's w field is false, then calls FlurryAgent.access$4300 with the context and the stored
 * flag.
 */
package com.flurry.android;

import android.content.Context;

final class SessionRunnable implements Runnable {
    private boolean flag;
    private FlurryAgent agent;
    private Context context;

    SessionRunnable(FlurryAgent flurryAgent, Context context, boolean flag) {
        this.agent = flurryAgent;
        this.context = context;
        this.flag = flag;
    }

    public final void run() {
        if (!agent.w) {
            FlurryAgent.access$4200(agent, context);
        }
        FlurryAgent.access$4300(agent, context, flag);
    }
}
