/*
 * The user and session ids that loginCallback passes on to the game's listener.
 */
package com.rentadex.sdk;

public class LoginCallBackData {
    public String userId;
    public String sessionId;
}
