/*
 * Mutable request description whose public fields callers fill in before handing it to a
 * downloader.
 */
package com.valdedex.pingme.network.utils;

import java.util.Map;

public class Operation {
    public String name;
    public String serviceUrl;
    public String postData;
    public Map<String,String> requestProperties;
    public boolean isLogin;
}
