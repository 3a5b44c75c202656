/*
 * Stand-in for the AWS servers the app talks to, on 127.0.0.1 (JDK com.sun.net.httpserver).
 * It answers the Cognito user-pool JSON operations that the AWS Android SDK sends for sign up,
 * confirmation, SRP sign-in (the password is checked with the SDK's SRP-6a variant), token
 * refresh, forgotten passwords, get user and update attributes, and the app's three Lambda
 * functions. Users, codes, messages and support messages live in memory; the settings come
 * from stubs/aws-standin.properties (or the file named by the system property aws.standin).
 * Codes it "sends" are printed to its log. Cognito Identity and Sync are not stood in: their
 * calls get an error.
 */
package standin.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.particle.android.sdk.cloud.CloudStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AwsStandInServer {

    // The SRP group, multiplier and key derivation of the SDK's AuthenticationHelper.
    private static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D"
            + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
            + "DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64"
            + "ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6B"
            + "F12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB31"
            + "43DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class User {
        String username;
        String sub = UUID.randomUUID().toString();
        boolean confirmed;
        BigInteger salt;
        BigInteger verifier;
        String code;
        Map<String, String> attributes = new LinkedHashMap<>();
    }

    /** An error answered with its AWS type name, which the SDK maps to its exception. */
    private static class Failure extends RuntimeException {
        final String type;

        Failure(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private final HttpServer server;
    private final Properties settings = new Properties();
    private final String poolName;
    private final String clientId;
    private final byte[] signingKey = new byte[32];
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Object[]> challenges = new HashMap<>();    // secret block -> user, key
    private final Map<String, String> refreshTokens = new HashMap<>();  // token -> username
    private final Map<String, JsonObject> messages = new HashMap<>();
    private final List<String> supportMessages = new ArrayList<>();

    private AwsStandInServer(int port) throws IOException {
        File file = new File(System.getProperty("aws.standin", "stubs/aws-standin.properties"));
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        String poolId = settings.getProperty("user_pool_id", "us-east-1_OriPool");
        poolName = poolId.substring(poolId.indexOf('_') + 1);
        clientId = settings.getProperty("client_id", "oriappclient");
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".password")) {
                String email = key.substring(5, key.length() - 9);
                addConfirmedUser(email, settings.getProperty(key), settings.getProperty("user." + email + ".name", email),
                        settings.getProperty("user." + email + ".phone", ""));
            }
            if (key.startsWith("message.") && key.endsWith(".title")) {
                String version = key.substring(8, key.length() - 6);
                setMessage(version, settings.getProperty(key), settings.getProperty("message." + version + ".text"),
                        Boolean.parseBoolean(settings.getProperty("message." + version + ".logout")));
            }
        }
        RANDOM.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on http://127.0.0.1:" + port + "/");
    }

    public static AwsStandInServer start(int port) {
        try {
            return new AwsStandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last "sent" to this user (sign-up confirmation or password reset). */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email);
    }

    /** The message messageHandler answers for this app version. */
    public synchronized void setMessage(String version, String title, String message, boolean logout) {
        JsonObject reply = new JsonObject();
        reply.addProperty("title", title);
        reply.addProperty("message", message);
        reply.addProperty("logout", logout);
        messages.put(version, reply);
    }

    public synchronized List<String> supportMessages() {
        return new ArrayList<>(supportMessages);
    }

    public synchronized void addConfirmedUser(String email, String password, String name, String phone) {
        User user = new User();
        user.username = email;
        user.confirmed = true;
        setPassword(user, password);
        user.attributes.put("sub", user.sub);
        user.attributes.put("name", name);
        user.attributes.put("phone_number", phone);
        user.attributes.put("email", email);
        user.attributes.put("email_verified", "true");
        users.put(email, user);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        int status = 200;
        JsonObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (path.startsWith("/2015-03-31/functions/") && path.endsWith("/invocations")) {
                String function = path.substring(22, path.length() - 12);
                try {
                    reply = lambda(function, request);
                } catch (RuntimeException e) {
                    // An error in the function itself, answered the way Lambda reports one.
                    exchange.getResponseHeaders().add("X-Amz-Function-Error", "Unhandled");
                    reply = new JsonObject();
                    reply.addProperty("errorMessage", e.getMessage());
                }
                if (reply == null) {
                    throw new Failure("ResourceNotFoundException", "Function not found: " + function);
                }
            } else if (target != null && target.startsWith("AWSCognitoIdentityProviderService.")) {
                reply = cognito(target.substring(target.indexOf('.') + 1), request);
            } else {
                throw new Failure("UnknownOperationException",
                        (target != null ? target : path) + " is not stood in on this server");
            }
        } catch (Failure f) {
            status = f.type.equals("ResourceNotFoundException") && target == null ? 404 : 400;
            reply = error(f.type, f.getMessage());
        } catch (RuntimeException e) {
            log("error: " + e);
            status = 400;
            reply = error("InternalErrorException", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Cognito user pool ----

    private JsonObject cognito(String operation, JsonObject request) {
        if (request.has("ClientId") && !clientId.equals(string(request, "ClientId"))) {
            throw new Failure("ResourceNotFoundException", "User pool client " + string(request, "ClientId") + " does not exist.");
        }
        JsonObject reply = new JsonObject();
        User user;
        switch (operation) {
            case "SignUp":
                String username = string(request, "Username");
                if (username == null || username.isEmpty()) {
                    throw new Failure("InvalidParameterException", "Username cannot be empty.");
                }
                if (users.containsKey(username)) {
                    throw new Failure("UsernameExistsException", "An account with the given email already exists.");
                }
                user = new User();
                user.username = username;
                setPassword(user, string(request, "Password"));
                user.attributes.put("sub", user.sub);
                putAttributes(user, request);
                users.put(username, user);
                reply.addProperty("UserConfirmed", false);
                reply.addProperty("UserSub", user.sub);
                reply.add("CodeDeliveryDetails", sendCode(user, "confirmation"));
                return reply;
            case "ConfirmSignUp":
                user = findUser(request);
                if (user.confirmed) {
                    throw new Failure("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
                }
                checkCode(user, string(request, "ConfirmationCode"));
                user.code = null;
                user.confirmed = true;
                user.attributes.put("email_verified", "true");
                return reply;
            case "ResendConfirmationCode":
                user = findUser(request);
                if (user.confirmed) {
                    throw new Failure("InvalidParameterException", "User is already confirmed.");
                }
                reply.add("CodeDeliveryDetails", sendCode(user, "confirmation"));
                return reply;
            case "ForgotPassword":
                user = findUser(request);
                if (!user.confirmed) {
                    throw new Failure("InvalidParameterException",
                            "Cannot reset password for the user as there is no registered/verified email or phone_number");
                }
                reply.add("CodeDeliveryDetails", sendCode(user, "password reset"));
                return reply;
            case "ConfirmForgotPassword":
                user = findUser(request);
                checkCode(user, string(request, "ConfirmationCode"));
                setPassword(user, string(request, "Password"));
                user.code = null;
                return reply;
            case "InitiateAuth":
                return initiateAuth(string(request, "AuthFlow"), request.getAsJsonObject("AuthParameters"));
            case "RespondToAuthChallenge":
                return respondToPasswordVerifier(string(request, "ChallengeName"), request.getAsJsonObject("ChallengeResponses"));
            case "GetUser":
                user = verify(string(request, "AccessToken"), "access");
                reply.addProperty("Username", user.username);
                JsonArray attributes = new JsonArray();
                for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("Name", attribute.getKey());
                    item.addProperty("Value", attribute.getValue());
                    attributes.add(item);
                }
                reply.add("UserAttributes", attributes);
                return reply;
            case "UpdateUserAttributes":
                user = verify(string(request, "AccessToken"), "access");
                // New attributes are stored straight away, and no verification code is sent. In
                // real Cognito, changing the email usually sends a verification code and can mark
                // email_verified false until the code is confirmed.
                putAttributes(user, request);
                reply.add("CodeDeliveryDetailsList", new JsonArray());
                return reply;
            default:
                throw new Failure("UnknownOperationException", operation + " is not stood in on this server");
        }
    }

    private JsonObject initiateAuth(String flow, JsonObject parameters) {
        JsonObject reply = new JsonObject();
        if ("USER_SRP_AUTH".equals(flow)) {
            User user = users.get(string(parameters, "USERNAME"));
            if (user == null) {
                throw new Failure("UserNotFoundException", "User does not exist.");
            }
            BigInteger a = new BigInteger(string(parameters, "SRP_A"), 16);
            if (a.mod(N).signum() == 0) {
                throw new Failure("InvalidParameterException", "SRP_A cannot be zero");
            }
            // B = k v + g^b; S = (A v^u)^b; the key is HKDF(S, salt u), as the SDK derives it.
            BigInteger b = new BigInteger(1024, RANDOM).mod(N);
            BigInteger bigB = K.multiply(user.verifier).add(G.modPow(b, N)).mod(N);
            BigInteger u = new BigInteger(1, sha256(a.toByteArray(), bigB.toByteArray()));
            BigInteger s = a.multiply(user.verifier.modPow(u, N)).modPow(b, N);
            byte[] prk = hmac(u.toByteArray(), s.toByteArray());
            byte[] key = new byte[16];
            System.arraycopy(hmac(prk, "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[] {1}), 0, key, 0, 16);
            byte[] block = new byte[64];
            RANDOM.nextBytes(block);
            String secretBlock = Base64.getEncoder().encodeToString(block);
            challenges.put(secretBlock, new Object[] {user, key});

            JsonObject challenge = new JsonObject();
            challenge.addProperty("USERNAME", user.username);
            challenge.addProperty("USER_ID_FOR_SRP", user.username);
            challenge.addProperty("SALT", user.salt.toString(16));
            challenge.addProperty("SRP_B", bigB.toString(16));
            challenge.addProperty("SECRET_BLOCK", secretBlock);
            reply.addProperty("ChallengeName", "PASSWORD_VERIFIER");
            reply.add("ChallengeParameters", challenge);
        } else if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow)) {
            String username = refreshTokens.get(string(parameters, "REFRESH_TOKEN"));
            if (username == null) {
                throw new Failure("NotAuthorizedException", "Invalid Refresh Token");
            }
            reply.add("ChallengeParameters", new JsonObject());
            reply.add("AuthenticationResult", tokens(users.get(username), null));
        } else {
            throw new Failure("InvalidParameterException", "Auth flow " + flow + " is not enabled for this client");
        }
        return reply;
    }

    private JsonObject respondToPasswordVerifier(String challengeName, JsonObject responses) {
        Object[] challenge = challenges.remove(string(responses, "PASSWORD_CLAIM_SECRET_BLOCK"));
        if (!"PASSWORD_VERIFIER".equals(challengeName) || challenge == null
                || !((User) challenge[0]).username.equals(string(responses, "USERNAME"))) {
            throw new Failure("NotAuthorizedException", "Invalid session for the user.");
        }
        User user = (User) challenge[0];
        byte[] expected = hmac((byte[]) challenge[1], poolName.getBytes(StandardCharsets.UTF_8),
                user.username.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(string(responses, "PASSWORD_CLAIM_SECRET_BLOCK")),
                string(responses, "TIMESTAMP").getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(string(responses, "PASSWORD_CLAIM_SIGNATURE")))) {
            throw new Failure("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!user.confirmed) {
            throw new Failure("UserNotConfirmedException", "User is not confirmed.");
        }
        byte[] token = new byte[48];
        RANDOM.nextBytes(token);
        // Refresh tokens here are random strings kept in memory that never expire and are never
        // revoked. Real Cognito refresh tokens expire after the pool client's configured
        // refresh-token validity.
        String refreshToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        refreshTokens.put(refreshToken, user.username);
        JsonObject reply = new JsonObject();
        reply.add("ChallengeParameters", new JsonObject());
        reply.add("AuthenticationResult", tokens(user, refreshToken));
        return reply;
    }

    private void setPassword(User user, String password) {
        // Only the length is checked here, against password_min_length (default 8). Real Cognito
        // also applies the pool's other password rules, which by default require upper and lower
        // case letters, digits and symbols.
        int minimum = Integer.parseInt(settings.getProperty("password_min_length", "8"));
        if (password == null || password.length() < minimum) {
            throw new Failure("InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        }
        // Only the SRP verifier v = g^x is kept, x = H(salt | H(pool name | username | ":" | password)).
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        user.salt = new BigInteger(1, salt);
        byte[] inner = sha256((poolName + user.username + ":" + password).getBytes(StandardCharsets.UTF_8));
        user.verifier = G.modPow(new BigInteger(1, sha256(user.salt.toByteArray(), inner)), N);
    }

    private void putAttributes(User user, JsonObject request) {
        JsonArray attributes = request.getAsJsonArray("UserAttributes");
        if (attributes != null) {
            for (JsonElement attribute : attributes) {
                user.attributes.put(string(attribute.getAsJsonObject(), "Name"), string(attribute.getAsJsonObject(), "Value"));
            }
        }
    }

    private User findUser(JsonObject request) {
        User user = users.get(string(request, "Username"));
        if (user == null) {
            throw new Failure("UserNotFoundException", "Username/client id combination not found.");
        }
        return user;
    }

    private JsonObject sendCode(User user, String purpose) {
        // A code stays valid until it is used or replaced by a newer one; it never expires and
        // wrong tries are never counted. Real Cognito codes expire and repeated mismatches are
        // throttled.
        user.code = String.format("%06d", RANDOM.nextInt(1000000));
        lastCodes.put(user.username, user.code);
        String email = user.attributes.getOrDefault("email", user.username);
        log(purpose + " code for " + email + ": " + user.code);

        int at = email.indexOf('@');
        int dot = email.lastIndexOf('.');
        JsonObject details = new JsonObject();
        details.addProperty("Destination", at > 0 && dot > at + 1
                ? email.charAt(0) + "***@" + email.charAt(at + 1) + "***" + email.substring(dot) : email);
        details.addProperty("DeliveryMedium", "EMAIL");
        details.addProperty("AttributeName", "email");
        return details;
    }

    private void checkCode(User user, String code) {
        if (user.code == null || !user.code.equals(code)) {
            throw new Failure("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
    }

    // ---- Tokens: JWTs signed with this server's key (HS256) ----

    private JsonObject tokens(User user, String refreshToken) {
        long lifetime = Long.parseLong(settings.getProperty("token_lifetime_seconds", "3600"));
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = new JsonObject();
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            id.addProperty(attribute.getKey(), attribute.getValue());
        }
        id.addProperty("cognito:username", user.username);
        id.addProperty("aud", clientId);
        JsonObject access = new JsonObject();
        access.addProperty("username", user.username);
        access.addProperty("client_id", clientId);
        access.addProperty("scope", "aws.cognito.signin.user.admin");
        for (JsonObject claims : new JsonObject[] {id, access}) {
            claims.addProperty("sub", user.sub);
            claims.addProperty("iss", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + poolName);
            claims.addProperty("token_use", claims == id ? "id" : "access");
            claims.addProperty("auth_time", now);
            claims.addProperty("iat", now);
            claims.addProperty("exp", now + lifetime);
        }
        JsonObject result = new JsonObject();
        result.addProperty("IdToken", jwt(id));
        result.addProperty("AccessToken", jwt(access));
        result.addProperty("ExpiresIn", lifetime);
        result.addProperty("TokenType", "Bearer");
        if (refreshToken != null) {
            result.addProperty("RefreshToken", refreshToken);
        }
        return result;
    }

    private String jwt(JsonObject claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Tokens are signed with HS256 using this server's random key. Real Cognito signs ID and
        // access tokens with RS256 and publishes its public keys, so these tokens only verify
        // against this server.
        String body = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + encoder.encodeToString(hmac(signingKey, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user of a token this server issued, of the given use, not expired. */
    private User verify(String token, String use) {
        String name = use.equals("id") ? "ID" : "Access";
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]),
                hmac(signingKey, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)))) {
            throw new Failure("NotAuthorizedException", "Invalid " + name + " Token");
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!use.equals(string(claims, "token_use"))) {
            throw new Failure("NotAuthorizedException", "Invalid " + name + " Token");
        }
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            throw new Failure("NotAuthorizedException", name + " Token has expired");
        }
        for (User user : users.values()) {
            if (user.sub.equals(string(claims, "sub"))) {
                return user;
            }
        }
        throw new Failure("UserNotFoundException", "User does not exist.");
    }

    // ---- Lambda functions ----

    private JsonObject lambda(String function, JsonObject request) {
        JsonObject reply = new JsonObject();
        User user;
        switch (function) {
            case "getParticleAccessToken":
                user = verify(string(request, "id_token"), "id");
                long lifetime = Long.parseLong(settings.getProperty("particle_token_lifetime_seconds", "86400"));
                reply.addProperty("access_token", CloudStandIn.issueToken(user.attributes.get("email"), lifetime));
                reply.addProperty("expiry_date", String.valueOf(lifetime));
                return reply;
            case "messageHandler":
                verify(string(request, "access_token"), "id");
                JsonObject message = messages.get(string(request, "version"));
                return message != null ? message : reply;
            case "supportHandler":
                user = verify(string(request, "access_token"), "id");
                String text = string(request, "message");
                supportMessages.add(text);
                log("support message from " + user.attributes.get("email") + ": " + text);
                reply.addProperty("message", "Your message has been sent to support. We will reply to "
                        + user.attributes.get("email") + ".");
                return reply;
            default:
                return null;
        }
    }

    // ---- Helpers ----

    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return error;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[AWS stand-in] " + line);
    }
}
