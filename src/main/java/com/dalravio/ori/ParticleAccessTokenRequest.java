package com.dalravio.ori;

/**
 * Request for the getParticleAccessToken Lambda function; it carries the Cognito ID token that
 * the function checks before issuing a Particle token.
 */
@SuppressWarnings("unused")
public class ParticleAccessTokenRequest {

    String id_token;

    public ParticleAccessTokenRequest(String id_token) {
        this.id_token = id_token;
    }

}
