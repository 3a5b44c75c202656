/*
 * Replacement for the AWS Lambda invoker library (aws-android-sdk-lambda, not served): the error
 * a Lambda function (or the Lambda service) answered with; getMessage is the server's message.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

public class LambdaFunctionException extends RuntimeException {

    public LambdaFunctionException(String message) {
        super(message);
    }
}
