/*
 * Collects the external user ID from each row the user cursor returns and, when there is at least
 * one, queues them in a SendCommandAsyncTask as a "pme_contacts" command from the current main
 * user. The background step reports only whether gathering and queuing worked. onPostExecute turns
 * that flag into an empty message 57 or 58 on the handler of the context, depending on which of
 * three known types it is. The send runs in its own task, so success here does not mean the server
 * accepted the list.
 */
package com.valdedex.pingme.network.contacts;

import android.content.Context;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeMapActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import org.json.JSONArray;

public class PmeContactsAsyncTask extends CustomAsyncTask<Boolean, Integer, Boolean> {

    private DBHelper dbHelper;
    private Context context;

    public PmeContactsAsyncTask(Context context, DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Boolean... loadDataParam) {
        boolean success = true;

        // A missing helper skips all database work and reports failure.
        if(dbHelper == null) success = false;

        if(success) {

            DBHelper.UserItemCursor c = null;
            try {
                c = (DBHelper.UserItemCursor) dbHelper.getUsersCursor();
                if(c == null) {
                    success = false;
                    return success;
                }
                final int usersCount = c.getCount();
                JSONArray usersIdsArray = new JSONArray();
                // Reads one ext user ID per row and advances the cursor after each read, so the
                // loop runs exactly getCount() times.
                for(int i =0; i < usersCount; i ++) {
                    final int extUserId = c.getColExtUserId();
                    usersIdsArray.put(extUserId);
                    c.moveToNext();
                }
                // With no users no command is sent, but success stays true, so the success message
                // is still posted.
                if(usersIdsArray.length() > 0){
                    NetworkCommandJson commandJson = new NetworkCommandJson("pme_contacts", dbHelper.getCurrentMainUser().extUserId);
                    commandJson.put("contacts",usersIdsArray);
                    // 57 = success message, 58 = error message
                    SendCommandAsyncTask sendCommandAsyncTask = new SendCommandAsyncTask(dbHelper, context, 57, 58);
                    sendCommandAsyncTask.execute(commandJson);
                }
            } catch (Exception e) {
                // Any exception while reading the cursor or building the command is logged with
                // its message and turns the result into failure.
                Logger.error(this, ""+ e.getMessage());
                success = false;
            }finally {
                // Closing in finally releases the cursor on every path, including the early return
                // when the cursor is null.
                if(c!=null) c.close();
            }
        }
        return success;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        // The context types are checked in this order and only the first match gets a message; any
        // other context gets none.
        if(!success) {
            if(context instanceof CommonActivity) {
                ((CommonActivity) context).getHandler().sendEmptyMessage(58);
            } else  if(context instanceof PingMeMapActivity){
                ((PingMeMapActivity) context).getHandler().sendEmptyMessage(58);
            } else  if(context instanceof PingMeService){
                ((PingMeService) context).getHandler().sendEmptyMessage(58);
            }
        } else {
            if(context instanceof CommonActivity) {
                ((CommonActivity) context).getHandler().sendEmptyMessage(57);
            } else  if(context instanceof PingMeMapActivity){
                ((PingMeMapActivity) context).getHandler().sendEmptyMessage(57);
            } else  if(context instanceof PingMeService){
                ((PingMeService) context).getHandler().sendEmptyMessage(57);
            }
        }
    }
}
