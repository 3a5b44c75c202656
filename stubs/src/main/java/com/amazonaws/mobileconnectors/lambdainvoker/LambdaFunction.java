/*
 * Replacement for the AWS Lambda invoker library (aws-android-sdk-lambda, not served): marks an
 * interface method as a Lambda function; with no functionName the method's name is invoked.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    String functionName() default "";
}
