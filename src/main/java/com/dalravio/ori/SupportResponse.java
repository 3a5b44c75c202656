package com.dalravio.ori;

/**
 * Reply of the supportHandler Lambda function; the message confirms the support request.
 */
@SuppressWarnings("unused")
public class SupportResponse {

    String message;

    public String getMessage() {
        return message;
    }

}
