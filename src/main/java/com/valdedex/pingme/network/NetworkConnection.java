/*
 * Sends POST requests described by Operation objects and returns the response body as text, or
 * null. post uses the application's shared HttpClient, adds an HMAC header to non-login bodies
 * when an auth key is stored, and makes up to three attempts. After a body comes back, post checks
 * the JSON for a status of 401 and starts a new login through LoginManager if it finds one.
 * postFromFile streams a file named by operation.postData over its own short-lived client and
 * makes a single attempt. Both methods copy operation.requestProperties into request headers and
 * rebuild the body line by line, adding a newline after each line.
 */
package com.valdedex.pingme.network;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.network.utils.FlushedInputStream;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConnection {

    private static final int REQUEST_OK = 200;
    /**
     * Upper bound of the range post accepts: a status from 200 through 399 inclusive, or 401, has
     * its body read.
     */
    private static final int REUEST_OK_TOP_VALUE = 399;
    private static final int AUTH_ERROR_CODE = 401;
    private static final int UNAVAILABLE_ERROR_CODE = 503;
    /**
     * Timeouts in milliseconds, used only by postFromFile's own client.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;


    /**
     * Synchronized on the instance, so callers that share one NetworkConnection send one request
     * at a time. Returns the last attempt's body, or null when every attempt produced an empty
     * body.
     */
    public synchronized  String post(Operation operation) {
        // A non-login operation is dropped with null while LoginManager reports isLogin() as true.
        if (!operation.isLogin && LoginManager.getInstance().isLogin()) return null;
        String url = operation.serviceUrl;
        String postData = operation.postData;
        Map<String,String> requestProperties = operation.requestProperties;
        StringBuilder builder = null;
        int counter=0;

        // counter is tested before it is incremented, so attempts run with counter 0, 1 and 2,
        // three in all. A fresh builder for each attempt means only the final attempt's body
        // survives the loop.
        while (counter++ < 3) {
            builder = new StringBuilder();
            HttpClient httpClient = PingMeApplication.getApplication().getHttpClient();

            HttpPost aHttpPost = new HttpPost(url);
            try
            {
                if (requestProperties!=null) {
                    for (Map.Entry<String,String> pairs : requestProperties.entrySet()) {
                        aHttpPost.setHeader(pairs.getKey(), pairs.getValue());
                    }
                }

                // Sign the request body with the stored auth key
                String auth = CommonUtils.getFromKeyStore("auth");
                // Login requests go out without the signature header, and the HMAC is computed
                // over the exact postData string sent as the body.
                if (auth!=null && !operation.isLogin) {
                    aHttpPost.setHeader("X-R1-Authorization", CommonUtils.hashHmacSha1(auth,postData));
                }

                StringEntity entity = null;
                try {
                    entity = new StringEntity(postData,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the library's default charset if UTF-8 is rejected.
                    entity = new StringEntity(postData);
                }
                aHttpPost.setEntity(entity);
                HttpResponse response = null;

                response = httpClient.execute(aHttpPost);
                if(response==null)
                {
                    // A null response waits one second before the next attempt.
                    Thread.sleep(1000);
                }
                else
                {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode==NetworkConnection.UNAVAILABLE_ERROR_CODE) {
                        // A 503 retries at once with no delay and uses up one of the three
                        // attempts.
                        continue;
                    }
                    // A 401 is read like a success so its body can be checked for a status field
                    // after the loop. Other codes, such as 404 or 500, leave the builder empty and
                    // the loop tries again.
                    if ((statusCode == NetworkConnection.AUTH_ERROR_CODE) || ( statusCode >= NetworkConnection.REQUEST_OK && (statusCode <= NetworkConnection.REUEST_OK_TOP_VALUE))) {
                        HttpEntity responseEntity = response.getEntity();
                        if (responseEntity != null) {
                            // Each line gets a trailing "\n", so a body with the lines "a" and "b"
                            // becomes "a\nb\n".
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new FlushedInputStream(responseEntity.getContent())));
                            try {
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line).append("\n");
                                }
                            } catch (IOException ex) {
                                Logger.error(this, ""+ex.getMessage());
                                // A read failure moves to the next attempt, and the finally block
                                // still closes the reader and consumes the entity so the shared
                                // client's connection is released.
                                continue;
                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                                responseEntity.consumeContent();
                            }
                            // Only a non-empty body stops the retries; an entity with no lines
                            // counts as a failed attempt.
                            if (builder != null && !builder.toString().equals(""))
                                    break;
                        }
                    }
                }



            } catch (IOException e) {
                // Any exception from building or executing the request is logged, and the loop
                // moves on to the next attempt.
                Logger.error(this, ""+e.getMessage());
            } catch (Exception ex) {
                Logger.error(this, ""+ex.getMessage());
            }

        }
        // A 401 status inside the response body triggers a new login
        if (!operation.isLogin && builder != null && !builder.toString().equals("")) {
            try {
                // The body is first read as an array, and the first object whose integer status
                // equals 401 starts one login and ends the scan. For example,
                // [{"status":200},{"status":401}] triggers a login at index 1.
                JSONArray array = new JSONArray(builder.toString());
                int length = array.length();
                for(int i=0;i<length;i++ ) {
                    if (array.get(i) instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) array.get(i);
                        if (jsonObject.has("status")) {
                            if (jsonObject.get("status") instanceof Integer) {
                                Integer code = (Integer) jsonObject.get("status");
                                if (code==AUTH_ERROR_CODE) {
                                    LoginManager.getInstance().login();
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A body that is not an array is parsed again as a single object, such as
                // {"status":401}, and a parse failure here is only printed.
                if (builder!=null && !builder.toString().equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(builder.toString());
                        if (jsonObject.has("status")) {
                            if (jsonObject.get("status") instanceof Integer) {
                                Integer code = (Integer) jsonObject.get("status");
                                if (code==AUTH_ERROR_CODE) {
                                    LoginManager.getInstance().login();
                                }
                            }
                        }
                    } catch (JSONException e1) {
                    e1.printStackTrace();
                    }
                }
            }
        }
        boolean isError = true;
        // The body is still returned after a 401-triggered login, so the caller gets the server's
        // reply in both cases.
        if((builder!=null)&&(!builder.toString().equals(""))) isError=false;


            return isError?null:builder.toString();

    }

    /**
     * Makes a single attempt with no retry and no signature header, and treats operation.postData
     * as a file path rather than as body text. Returns null for any status other than exactly 200,
     * for a null entity, or for any exception.
     */
    public String postFromFile(Operation operation) {
        StringBuilder responseBuilder = new StringBuilder();
        String url = operation.serviceUrl;
        File file = new File(operation.postData);
        Map<String,String> requestProperties = operation.requestProperties;

        // A new client is made for each call with a 20 s connect timeout, a 30 s read timeout and
        // an 8192-byte socket buffer, and it is shut down in the finally block.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        HttpPost aHttpPost = new HttpPost(url);
        FileInputStream fileStream = null;
        try
        {
            if (requestProperties!=null) {
                for (Map.Entry<String,String> pairs : requestProperties.entrySet()) {
                    aHttpPost.setHeader(pairs.getKey(), pairs.getValue());
                }
            }

            InputStreamEntity entity = null;
            fileStream = new FileInputStream(file);
            // The file's length is sent as the content length, and the open stream is closed in
            // the finally block whatever the outcome.
            entity = new InputStreamEntity(fileStream, file.length());
            aHttpPost.setEntity(entity);
            HttpResponse response = null;

            response = httpClient.execute(aHttpPost);


            // Only 200 is accepted here, unlike the 200–399 range in post, so a 201 or 204 returns
            // null.
            if (response.getStatusLine().getStatusCode()==NetworkConnection.REQUEST_OK) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity == null) {
                    return null;
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FlushedInputStream(responseEntity.getContent())));
                    try {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            responseBuilder.append(line).append("\n");
                        }
                    } catch (IOException ex) {
                        Logger.error(this, ""+ex.getMessage());
                        // Returning from inside the try still runs the outer finally, which closes
                        // the file and shuts down the client.
                        return null;
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                        responseEntity.consumeContent();
                    }
                }


            } else {
                return null;
            }
        } catch (IOException e) {
            Logger.error(this, ""+e.getMessage());
            return null;
        } catch (Exception ex) {
            Logger.error(this, ""+ex.getMessage());
            return null;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Logger.error(this, ""+e.getMessage());
                }
            }
            httpClient.getConnectionManager().shutdown();
        }

        // A present but empty entity yields an empty string, not null.
        return responseBuilder.toString();
    }
}
