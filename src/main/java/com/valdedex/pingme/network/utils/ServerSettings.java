/*
 * Compile-time defaults for the media bucket, the HTTP, HTTPS and polling endpoints, the socket
 * host and port, and the user agent string; the socket host carries no scheme, unlike the others.
 */
package com.valdedex.pingme.network.utils;

public class ServerSettings {
    public static final String DEFAULT_MEDIA_BUCKET = "prod.users.chatapp";

    public static final String DEFAULT_SERVER_URL = "http://p.chatapp.example";
    public static final String DEFAULT_SOCKET_SERVER_URL = "s.chatapp.example";
    public static final String DEFAULT_HTTPS_SERVER_URL = "https://s.chatapp.example";
    public static final String DEFAULT_PONG_SERVER_URL = "http://p.chatapp.example/v1/poll";
    public static final int SOCKET_PORT = 443;
    public static final String USER_AGENT = "PingMe 1.8 (Android; Android OS 2.x; en_EN)";

}
