/*
 * Lambda proxy interface whose getParticleAccessToken call sends a ParticleAccessTokenRequest and
 * returns the response.
 */
package com.dalravio.ori;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

@SuppressWarnings("unused")
public interface ParticleAccessTokenInterface {

    @LambdaFunction
    ParticleAccessTokenResponse getParticleAccessToken(ParticleAccessTokenRequest request);

}
