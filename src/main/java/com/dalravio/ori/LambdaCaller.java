/*
 * Receives either an access token and Lambda invoker factory, or the failure.
 */
package com.dalravio.ori;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;

public interface LambdaCaller {
    void callLambda(String accessToken, LambdaInvokerFactory factory);

    void failure(Exception e);
}
