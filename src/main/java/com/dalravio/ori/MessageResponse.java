package com.dalravio.ori;

/**
 * Reply of the messageHandler Lambda function: a message for this app version, and whether the
 * user is to be logged out once it is read.
 */
@SuppressWarnings("unused")
public class MessageResponse {

    String title;
    String message;
    boolean logout;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean getLogout() {
        return logout;
    }

}
