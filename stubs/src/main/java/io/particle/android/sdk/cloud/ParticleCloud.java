/*
 * Replacement for the Particle cloud SDK's ParticleCloud (not served by any registry): the user's
 * session with the cloud. It keeps the access token; every call is answered by the in-process
 * stand-in cloud (CloudStandIn), which knows the tokens it issued and the accounts' devices.
 */
package io.particle.android.sdk.cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;

public class ParticleCloud {

    private String accessToken;
    private Date tokenExpiry;

    ParticleCloud() {}

    public synchronized void setAccessToken(String token, Date expiry) {
        accessToken = token;
        tokenExpiry = expiry;
    }

    public synchronized void logOut() {
        accessToken = null;
        tokenExpiry = null;
    }

    public boolean isLoggedIn() {
        return account() != null;
    }

    /** The account of the token when it is set, unexpired and one the cloud issued; else null. */
    synchronized String account() {
        if (accessToken == null || tokenExpiry == null || !tokenExpiry.after(new Date())) {
            return null;
        }
        return CloudStandIn.accountOf(accessToken);
    }

    String requireAccount() throws ParticleCloudException {
        String account = account();
        if (account == null) {
            throw new ParticleCloudException("The access token provided is invalid.");
        }
        return account;
    }

    /** The devices set up in the token's account. */
    public List<ParticleDevice> getDevices() throws ParticleCloudException {
        List<ParticleDevice> devices = new ArrayList<>();
        for (String id : CloudStandIn.devicesOf(requireAccount())) {
            devices.add(new ParticleDevice(id));
        }
        return devices;
    }

    /**
     * Sends the events of one of the account's devices whose names start with eventNamePrefix
     * (null or empty: all of them) to handler; returns the id to unsubscribe with.
     */
    public long subscribeToDeviceEvents(String eventNamePrefix, String deviceId,
                                        ParticleEventHandler handler) throws IOException {
        String account = account();
        if (account == null) {
            throw new IOException("HTTP 401: the access token provided is invalid.");
        }
        if (!CloudStandIn.devicesOf(account).contains(deviceId)) {
            throw new IOException("HTTP 404: device " + deviceId + " not found in this account.");
        }
        return CloudStandIn.subscribe(eventNamePrefix, deviceId, handler);
    }

    public void unsubscribeFromEventWithID(long id) throws ParticleCloudException {
        if (!CloudStandIn.unsubscribe(id)) {
            throw new ParticleCloudException("No event subscription with id " + id);
        }
    }

    /**
     * Logs in to an account of the settings file (or one signed up); otp is the two-factor code,
     * null on the first try.
     */
    public void logIn(String user, String password, String otp) throws ParticleCloudException {
        String token = CloudStandIn.logIn(user, password, otp);
        setAccessToken(token, new Date(System.currentTimeMillis() + CloudStandIn.LOGIN_LIFETIME * 1000));
    }

    /** Creates the account and logs in to it. */
    public void signUp(String user, String password) throws ParticleCloudException {
        CloudStandIn.signUp(user, password);
        logIn(user, password, null);
    }

    /** Devices that are powered and wait for setup (no account, not yet on a network). */
    public List<ParticleDevice> getDevicesWaitingForSetup() {
        List<ParticleDevice> devices = new ArrayList<>();
        for (String id : CloudStandIn.waitingForSetup()) {
            devices.add(new ParticleDevice(id));
        }
        return devices;
    }

    /** The Wi-Fi networks the device sees. */
    public List<String> scanNetworks(String deviceId) {
        return CloudStandIn.scanNetworks(deviceId);
    }

    /** Joins the device to network ssid and to the logged-in account. */
    public ParticleDevice claimDevice(String deviceId, String ssid) throws ParticleCloudException {
        CloudStandIn.claim(deviceId, ssid, requireAccount());
        return new ParticleDevice(deviceId);
    }
}
