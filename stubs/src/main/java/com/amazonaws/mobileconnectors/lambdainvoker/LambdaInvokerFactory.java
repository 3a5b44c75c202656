/*
 * Replacement for the AWS Lambda invoker library (aws-android-sdk-lambda, not served).
 * build(Class) gives a proxy whose @LambdaFunction methods POST their argument as JSON to the
 * Lambda invoke path /2015-03-31/functions/<name>/invocations at the endpoint and read the JSON
 * reply into the method's return type. The call runs in the calling thread.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import com.amazonaws.AmazonClientException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Each call on the proxy, Object methods included, is sent with its first argument by invoke; a
 * status of 300 or more or an X-Amz-Function-Error header raises LambdaFunctionException with the
 * body's errorMessage, else message, else the whole body.
 */
public class LambdaInvokerFactory {

    private final String endpoint;
    private final Gson gson = new Gson();

    public LambdaInvokerFactory(String endpoint) {
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> invoke(method, args[0]));
    }

    private Object invoke(Method method, Object request) {
        LambdaFunction function = method.getAnnotation(LambdaFunction.class);
        String name = function == null || function.functionName().isEmpty()
                ? method.getName() : function.functionName();
        String reply;
        int status;
        boolean functionError;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    endpoint + "/2015-03-31/functions/" + name + "/invocations").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            functionError = connection.getHeaderField("X-Amz-Function-Error") != null;
            reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }

        // Service errors also give LambdaFunctionException here, where the AWS library throws
        // AmazonServiceException for them.
        if (status >= 300 || functionError) {
            // A function error carries errorMessage, a service error message.
            String message = reply;
            JsonElement error = reply.isEmpty() ? null : JsonParser.parseString(reply);
            if (error != null && error.isJsonObject()) {
                JsonObject object = error.getAsJsonObject();
                JsonElement text = object.has("errorMessage") ? object.get("errorMessage") : object.get("message");
                if (text != null) {
                    message = text.getAsString();
                }
            }
            throw new LambdaFunctionException(message);
        }
        return gson.fromJson(reply, method.getGenericReturnType());
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
