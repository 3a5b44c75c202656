/*
 * Payload for MessageInterface.messageHandler that holds an access token and a version string,
 * both set by the two-argument constructor.
 */
package com.dalravio.ori;

@SuppressWarnings("unused")
public class MessageRequest {

    String access_token;
    String version;

    public MessageRequest() {};

    public MessageRequest(String access_token, String version) {
        this.access_token = access_token;
        this.version = version;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getVersion() {
        return version;
    }

}
