package com.dalravio.ori;

/**
 * Reply of the getParticleAccessToken Lambda function. The expiry is a whole number of seconds,
 * kept as text.
 */
@SuppressWarnings("unused")
public class ParticleAccessTokenResponse {

    String access_token;
    String expiry_date;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

}
