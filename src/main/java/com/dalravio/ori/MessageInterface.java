/*
 * Proxy interface whose messageHandler call invokes the Lambda function of that name.
 */
package com.dalravio.ori;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

public interface MessageInterface {

    @LambdaFunction
    MessageResponse messageHandler(MessageRequest request);

}
