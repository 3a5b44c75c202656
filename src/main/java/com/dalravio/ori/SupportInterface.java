/*
 * Declares supportHandler as a Lambda-invoked function taking SupportRequest and returning
 * SupportResponse.
 */
package com.dalravio.ori;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

public interface SupportInterface {
    @LambdaFunction
    SupportResponse supportHandler(SupportRequest supportRequest);
}
