/*
 * A plain in-process stand-in for the Particle cloud and the furniture controllers behind it (no
 * such server or device exists here). The accounts, their devices and each controller's starting
 * state come from a java.util.Properties settings file: the system property "particle.devices",
 * else stubs/particle-devices.properties from the working directory; the sample file explains the
 * keys. The AWS stand-in issues access tokens for its users with issueToken. Each controller
 * keeps its state in memory, answers its "remote" function and publishes its events to the
 * subscribers on the calling (worker) thread, in order; a move's stop event follows MOVE_MILLIS
 * later, after the call has answered, as the motion takes a while.
 */
package io.particle.android.sdk.cloud;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.cloud.exceptions.TwoFactorRequiredException;

/**
 * All state lives in static maps guarded by the class lock, and the methods that read devices or
 * accounts go through units(), which loads the settings file the first time. logIn and issueToken
 * hand out random 40-hex-digit tokens that accountOf maps back to a lowercased account until their
 * expiry, and rename and call accept a device only through owned. call and setOnline collect
 * events while holding the lock but publish them after releasing it; call publishes at once the
 * events with three elements and schedules those marked with a fourth on the events thread after
 * MOVE_MILLIS. publish hands itself to that thread when called on the main thread, matches
 * subscriptions by device id and name prefix under the lock, then calls each handler outside it,
 * logging and skipping one that throws. claim marks the unit offline before setOnline, so that
 * setOnline sees a change and publishes spark/status online.
 */
public final class CloudStandIn {

    private static final String TAG = "CloudStandIn";
    /** Combination value meaning "none" (also what "1/0/9" answers while unlocked). */
    static final int NONE = 65535;
    /** Lifetime in seconds of a token from logIn. */
    static final long LOGIN_LIFETIME = 90L * 24 * 3600;
    /** How long a move takes before its stop event. */
    static final long MOVE_MILLIS = 300;

    /** One controller as the cloud knows it, with its state. */
    private static final class Unit {
        final String id;
        String name;
        int type;
        String ssid;
        boolean online;
        String owner;
        boolean waitingForSetup;
        List<String> networks;
        int bed;          // "1/0/2": 0 middle, 1 in, 2 out
        int preset;       // "1/0/3": 0 none, 1 couch, 3 closet
        int lights;       // 0..255
        int combination;  // NONE when no combination is set
        boolean locked;
        int fault;        // answered to every move instead of moving; 0: none
        final Map<Integer, String> savedPresets = new HashMap<>();

        Unit(String id) {
            this.id = id;
        }

        boolean lockable() {
            return type >= 13 && type <= 24;
        }
    }

    private static final class Subscription {
        final String prefix;
        final String deviceId;
        final ParticleEventHandler handler;

        Subscription(String prefix, String deviceId, ParticleEventHandler handler) {
            this.prefix = prefix;
            this.deviceId = deviceId;
            this.handler = handler;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Delivers events published from the main thread, so handlers always run off it. */
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "particle-events");
        thread.setDaemon(true);
        return thread;
    });

    private static Map<String, Unit> units;                       // by id, sorted
    private static final Map<String, String[]> accounts = new HashMap<>();  // email -> {password, otp}
    private static final Map<String, Object[]> tokens = new HashMap<>();    // token -> {account, expiry ms}
    private static final Map<Long, Subscription> subscriptions = new LinkedHashMap<>();
    private static long nextSubscriptionId = 1;

    private CloudStandIn() {}

    /** Replaces accounts and devices with those of the settings file at path. */
    public static synchronized void load(String path) {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            settings.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the device settings file " + path, e);
        }
        units = new TreeMap<>();
        accounts.clear();
        for (String key : settings.stringPropertyNames()) {
            int last = key.lastIndexOf('.');
            if (key.startsWith("device.") && last > 7) {
                units.computeIfAbsent(key.substring(7, last), Unit::new);
            } else if (key.startsWith("account.") && key.endsWith(".password")) {
                String email = key.substring(8, last);
                accounts.put(email.toLowerCase(Locale.ROOT), new String[] {
                        settings.getProperty(key), settings.getProperty("account." + email + ".otp", "")});
            }
        }
        for (Unit unit : units.values()) {
            String prefix = "device." + unit.id + ".";
            unit.name = settings.getProperty(prefix + "name", unit.id);
            unit.type = Integer.parseInt(settings.getProperty(prefix + "type", "0").trim());
            unit.ssid = settings.getProperty(prefix + "ssid", "");
            unit.online = Boolean.parseBoolean(settings.getProperty(prefix + "online", "true").trim());
            unit.owner = settings.getProperty(prefix + "owner", "").trim().toLowerCase(Locale.ROOT);
            unit.waitingForSetup = Boolean.parseBoolean(settings.getProperty(prefix + "setup", "false").trim());
            unit.networks = new ArrayList<>();
            for (String network : settings.getProperty(prefix + "networks", "").split(",")) {
                if (!network.trim().isEmpty()) {
                    unit.networks.add(network.trim());
                }
            }
            unit.bed = Integer.parseInt(settings.getProperty(prefix + "bed", "1").trim());
            unit.preset = Integer.parseInt(settings.getProperty(prefix + "preset", "0").trim());
            unit.lights = Integer.parseInt(settings.getProperty(prefix + "lights", "0").trim());
            unit.combination = Integer.parseInt(settings.getProperty(prefix + "combination", String.valueOf(NONE)).trim());
            unit.locked = Boolean.parseBoolean(settings.getProperty(prefix + "locked", "false").trim());
            unit.fault = Integer.parseInt(settings.getProperty(prefix + "fault", "0").trim());
        }
        Log.i(TAG, "loaded " + units.size() + " devices and " + accounts.size() + " accounts from " + path);
    }

    private static Map<String, Unit> units() {
        if (units == null) {
            load(System.getProperty("particle.devices", "stubs/particle-devices.properties"));
        }
        return units;
    }

    /** A new access token for account, valid for lifetimeSeconds (called by the AWS stand-in). */
    public static synchronized String issueToken(String account, long lifetimeSeconds) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Object[] {account.toLowerCase(Locale.ROOT),
                System.currentTimeMillis() + lifetimeSeconds * 1000});
        return token.toString();
    }

    /** The account of an issued, unexpired token; else null. */
    static synchronized String accountOf(String token) {
        Object[] issued = tokens.get(token);
        return issued != null && (Long) issued[1] > System.currentTimeMillis() ? (String) issued[0] : null;
    }

    /** Ids of the account's set-up devices, sorted. */
    static synchronized List<String> devicesOf(String account) {
        List<String> ids = new ArrayList<>();
        for (Unit unit : units().values()) {
            if (!unit.waitingForSetup && unit.owner.equals(account)) {
                ids.add(unit.id);
            }
        }
        return ids;
    }

    private static Unit owned(String account, String id) throws ParticleCloudException {
        Unit unit = units().get(id);
        if (unit == null || unit.waitingForSetup || !unit.owner.equals(account)) {
            throw new ParticleCloudException("Device " + id + " not found in this account");
        }
        return unit;
    }

    static synchronized String nameOf(String id) {
        Unit unit = units().get(id);
        return unit != null ? unit.name : null;
    }

    static synchronized void rename(String account, String id, String name) throws ParticleCloudException {
        owned(account, id).name = name;
    }

    static synchronized boolean isOnline(String id) {
        Unit unit = units().get(id);
        return unit != null && unit.online;
    }

    /** Brings a device on- or offline (for tests and the start command); publishes spark/status. */
    public static void setOnline(String id, boolean online) {
        List<String[]> events = new ArrayList<>();
        synchronized (CloudStandIn.class) {
            Unit unit = units().get(id);
            if (unit != null && unit.online != online) {
                unit.online = online;
                events.add(new String[] {id, "spark/status", online ? "online" : "offline"});
            }
        }
        publish(events);
    }

    /** Calls function name of the device; only "remote" exists. */
    static int call(String account, String id, String name, String argument)
            throws ParticleCloudException, ParticleDevice.FunctionDoesNotExistException {
        List<String[]> events = new ArrayList<>();
        int result;
        synchronized (CloudStandIn.class) {
            Unit unit = owned(account, id);
            if (!unit.online) {
                throw new ParticleCloudException("Device " + id + " is offline");
            }
            if (!name.equals("remote")) {
                throw new ParticleDevice.FunctionDoesNotExistException(name);
            }
            result = remote(unit, argument, events);
            Log.i(TAG, id + " remote " + argument + " = " + result);
        }
        List<String[]> later = new ArrayList<>();
        for (String[] event : events) {
            if (event.length > 3) {
                later.add(event);
            }
        }
        events.removeAll(later);
        publish(events);
        if (!later.isEmpty()) {
            EVENTS.schedule(() -> publish(later), MOVE_MILLIS, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    /** The controller's "remote" function: "group/0/command[/value]". */
    private static int remote(Unit unit, String argument, List<String[]> events) {
        String[] parts = argument.trim().split("/");
        String group = parts.length >= 2 ? parts[0] + "/" + parts[1] : argument;
        int command = parts.length >= 3 ? number(parts[2]) : -1;
        switch (group) {
            case "1/0":
                switch (command) {
                    case 1:
                        return unit.type;
                    case 2:
                        return unit.bed;
                    case 3:
                        return unit.preset;
                    case 4:
                        event(events, unit, "ori/r/wifi_ssid", unit.ssid);
                        return 0;
                    case 9:
                        return unit.locked ? unit.combination : NONE;
                    case 10:
                        return unit.combination;
                    case 11: {
                        int combination = parts.length >= 4 ? number(parts[3]) : -1;
                        if (!unit.lockable()) return -5;
                        if (combination < 0 || combination > 255) return -1;
                        unit.combination = combination;
                        event(events, unit, "ori/r/lcu", String.valueOf(combination));
                        return combination;
                    }
                    case 12:
                        if (!unit.lockable()) return -5;
                        if (unit.combination == NONE) return -32;
                        if (unit.locked) return -30;
                        unit.locked = true;
                        event(events, unit, "ori/r/lock", String.valueOf(unit.combination));
                        return unit.combination;
                    case 13:
                        if (!unit.lockable()) return -5;
                        if (!unit.locked) return -31;
                        unit.locked = false;
                        event(events, unit, "ori/r/unlock", String.valueOf(unit.combination));
                        return unit.combination;
                    default:
                        return -1;
                }
            case "5/1":
                if (unit.locked) return -30;
                if (command < 0 || command > 255) return -1;
                unit.lights = command;
                event(events, unit, "ori/r/lights/set", String.valueOf(command));
                return command;
            case "5/2":
                return unit.lights;
            case "4/0":
            case "6/0":
                if (command < 0) return -1;
                if (unit.locked) return -30;
                if (unit.fault != 0) return unit.fault;
                return move(unit, group + "/" + command, argument, events);
            default:
                return -1;
        }
    }

    /** A move sets the new state at once and sends its start event; the stop event is marked to follow later. */
    private static int move(Unit unit, String command, String argument, List<String[]> events) {
        switch (command) {
            case "6/0/3":
                return moveBed(unit, unit.bed == 2 ? "in" : "out", events);
            case "6/0/4":
                // A cloud bed (15, 22) goes up to its closet position and down to its couch one.
                return cloudBed(unit) ? movePreset(unit, "closet", events) : moveBed(unit, "in", events);
            case "6/0/5":
                return cloudBed(unit) ? movePreset(unit, "couch", events) : moveBed(unit, "out", events);
            case "4/0/1":
            case "4/0/17":
            case "4/0/20":
                return movePreset(unit, "couch", events);
            case "4/0/2":
            case "4/0/19":
                return movePreset(unit, "closet", events);
            default:
                if (command.startsWith("4/0/")) {
                    // The other "4/0/<n>[/256]" commands store the present position as preset n
                    // (with "/256": with the lights).
                    unit.savedPresets.put(number(command.substring(4)), argument);
                    return 0;
                }
                return -1;
        }
    }

    private static int moveBed(Unit unit, String direction, List<String[]> events) {
        event(events, unit, "ori/r/bed/moving", direction);
        unit.bed = direction.equals("out") ? 2 : 1;
        events.add(new String[] {unit.id, "ori/r/bed/stop", direction, "later"});
        return 0;
    }

    private static int movePreset(Unit unit, String preset, List<String[]> events) {
        event(events, unit, "ori/r/auto/button", preset);
        unit.preset = preset.equals("couch") ? 1 : 3;
        events.add(new String[] {unit.id, "ori/r/auto/stop", preset, "later"});
        return 0;
    }

    private static boolean cloudBed(Unit unit) {
        return unit.type == 15 || unit.type == 22;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void event(List<String[]> events, Unit unit, String name, String data) {
        events.add(new String[] {unit.id, name, data});
    }

    static synchronized long subscribe(String prefix, String deviceId, ParticleEventHandler handler) {
        long id = nextSubscriptionId++;
        subscriptions.put(id, new Subscription(prefix, deviceId, handler));
        return id;
    }

    static synchronized boolean unsubscribe(long id) {
        return subscriptions.remove(id) != null;
    }

    /** Hands each event to the matching subscribers, in order, never on the main thread. */
    private static void publish(List<String[]> events) {
        if (events.isEmpty()) {
            return;
        }
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() == Thread.currentThread()) {
            EVENTS.execute(() -> publish(events));
            return;
        }
        for (String[] event : events) {
            List<Subscription> targets = new ArrayList<>();
            synchronized (CloudStandIn.class) {
                for (Subscription subscription : subscriptions.values()) {
                    if (subscription.deviceId.equals(event[0]) && (subscription.prefix == null
                            || event[1].startsWith(subscription.prefix))) {
                        targets.add(subscription);
                    }
                }
            }
            Log.i(TAG, event[0] + " published " + event[1] + " " + event[2]);
            for (Subscription subscription : targets) {
                try {
                    subscription.handler.onEvent(event[1], new ParticleEvent(event[2]));
                } catch (RuntimeException e) {
                    Log.e(TAG, "event handler failed on " + event[1], e);
                }
            }
        }
    }

    /** Checks the credentials and returns a new token for the account. */
    static synchronized String logIn(String user, String password, String otp) throws ParticleCloudException {
        String email = user == null ? "" : user.trim().toLowerCase(Locale.ROOT);
        units();
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password)) {
            throw new ParticleCloudException("User credentials are invalid");
        }
        if (!account[1].isEmpty()) {
            if (otp == null) {
                throw new TwoFactorRequiredException("Two-factor authentication required");
            }
            if (!account[1].equals(otp.trim())) {
                throw new ParticleCloudException("Invalid two-factor code");
            }
        }
        return issueToken(email, LOGIN_LIFETIME);
    }

    static synchronized void signUp(String user, String password) throws ParticleCloudException {
        String email = user == null ? "" : user.trim().toLowerCase(Locale.ROOT);
        units();
        if (email.isEmpty() || password == null || password.isEmpty()) {
            throw new ParticleCloudException("An email and a password are required");
        }
        if (accounts.containsKey(email)) {
            throw new ParticleCloudException("That username has already been taken");
        }
        accounts.put(email, new String[] {password, ""});
    }

    static synchronized List<String> waitingForSetup() {
        List<String> ids = new ArrayList<>();
        for (Unit unit : units().values()) {
            if (unit.waitingForSetup) {
                ids.add(unit.id);
            }
        }
        return ids;
    }

    static synchronized List<String> scanNetworks(String id) {
        Unit unit = units().get(id);
        return unit != null ? new ArrayList<>(unit.networks) : new ArrayList<>();
    }

    /** The device joins network ssid and the account, and comes online. */
    static void claim(String id, String ssid, String account) throws ParticleCloudException {
        synchronized (CloudStandIn.class) {
            Unit unit = units().get(id);
            if (unit == null || !unit.waitingForSetup) {
                throw new ParticleCloudException("Device " + id + " is not waiting for setup");
            }
            unit.waitingForSetup = false;
            unit.owner = account;
            unit.ssid = ssid;
            unit.online = false;
        }
        setOnline(id, true);
    }
}
