/*
 * JSON object for a network command, prefilled with the command name under "proc" and the sender's
 * external user id under "from".
 */
package com.valdedex.pingme.common.json;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCommandJson extends JSONObject {

    public NetworkCommandJson(String proc, long fromExtUserId){
        super();
        try {
            put("proc", proc);
            put("from", fromExtUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public NetworkCommandJson() {
    }

}
