/*
 * Request body that holds an access token and a message, both set once by the constructor.
 */
package com.dalravio.ori;

@SuppressWarnings("unused")
public class SupportRequest {

    String access_token;
    String message;

    public SupportRequest(String access_token, String message) {
        this.access_token = access_token;
        this.message = message;
    }

}
