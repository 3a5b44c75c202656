package com.dalravio.ori;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;

import io.particle.android.sdk.cloud.ParticleCloudSDK;
import io.particle.android.sdk.cloud.ParticleDevice;
import io.particle.android.sdk.cloud.ParticleEvent;
import io.particle.android.sdk.cloud.ParticleEventHandler;
import io.particle.android.sdk.cloud.exceptions.ParticleCloudException;
import io.particle.android.sdk.utils.Async;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app-wide hub every screen calls. It holds the Cognito user pool and the synced dataset, the
 * chosen device and its event subscription, and the screens that receive the device's events.
 */
public class AppDelegate {

    private static final String TAG = "AppDelegate";
    private static final String DATASET_NAME = "ori";
    /**
     * Returned by generateApiWork when the device has no "remote" function. Negative like the
     * screens' own sentinel, so it never reads as a valid answer.
     */
    private static final int PHOTON_ERROR = -1000;
    private static AppDelegate instance;

    private final Context context;
    private CognitoUserPool pool;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private Dataset dataset;
    /**
     * The ID token the credentials provider currently logs in with; null before sign-in.
     */
    private String loginToken;

    private volatile ParticleDevice photon;
    /**
     * Subscribing and unsubscribing talk to the cloud, so they run in order on this worker thread.
     */
    private final ExecutorService eventWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ori-events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean subscribed;
    private Long subscriptionId;

    private volatile MainActivity mainController;
    private volatile SettingsActivity settingsController;
    private volatile PresetsActivity presetsController;

    private AppDelegate(Context context) {
        this.context = context;
    }

    /**
     * One delegate for the app, bound to the application context. A new application (as each
     * Robolectric test starts) gets a new delegate.
     */
    public static synchronized AppDelegate getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppDelegate(appContext);
        }
        return instance;
    }

    public synchronized CognitoUserPool getPool(Context context) {
        if (pool == null) {
            AmazonCognitoIdentityProviderClient client =
                    new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            // The region is set first, because setRegion also resets the endpoint.
            client.setRegion(Region.getRegion(region()));
            client.setEndpoint(this.context.getString(R.string.aws_endpoint));
            pool = new CognitoUserPool(this.context,
                                       this.context.getString(R.string.aws_user_pool_id),
                                       this.context.getString(R.string.aws_client_id),
                                       null,
                                       client);
        }
        return pool;
    }

    /**
     * The same dataset is handed out every time. It is read and written locally; only
     * synchronize goes to the network, on the SDK's own thread.
     */
    public synchronized Dataset getDataset(Context context) {
        if (dataset == null) {
            AmazonCognitoIdentityClient identityClient =
                    new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            identityClient.setRegion(Region.getRegion(region()));
            identityClient.setEndpoint(this.context.getString(R.string.aws_endpoint));
            // No role ARNs selects the enhanced flow, which talks only to the identity client.
            credentialsProvider = new CognitoCachingCredentialsProvider(this.context,
                                                                        null,
                                                                        this.context.getString(R.string.aws_identity_pool_id),
                                                                        null,
                                                                        null,
                                                                        identityClient,
                                                                        null);
            updateLogins();
            CognitoSyncManager syncManager = new CognitoSyncManager(this.context, region(), credentialsProvider);
            dataset = syncManager.openOrCreateDataset(DATASET_NAME);
        }
        return dataset;
    }

    public ParticleDevice getPhoton() {
        return photon;
    }

    /**
     * Chooses the device. A different device drops the old subscription, so the screens
     * subscribe to the new one. The device id is kept as the last device used.
     */
    public void setPhoton(ParticleDevice device) {
        ParticleDevice previous = photon;
        if (previous != null && (device == null || !previous.getID().equals(device.getID()))) {
            deinitializer();
        }
        photon = device;
        if (device != null) {
            getDataset(context).put(context.getString(R.string.lastDeviceKey), device.getID());
        }
    }

    public void setMainController(MainActivity controller) {
        mainController = controller;
    }

    public void clearMainController() {
        mainController = null;
    }

    public void setSettingsController(SettingsActivity controller) {
        settingsController = controller;
    }

    public void clearSettingsController() {
        settingsController = null;
    }

    public void setPresetsController(PresetsActivity controller) {
        presetsController = controller;
    }

    public void clearPresetsController() {
        presetsController = null;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Subscribes to every event of the chosen device. The subscription is made on the worker
     * thread; a failure is logged and leaves the delegate unsubscribed so a screen can try again.
     */
    public synchronized void subscribeToEvents() {
        final ParticleDevice device = photon;
        if (device == null || subscribed) {
            return;
        }
        subscribed = true;
        eventWorker.execute(() -> {
            try {
                long id = ParticleCloudSDK.getCloud().subscribeToDeviceEvents(null, device.getID(), new ParticleEventHandler() {
                    @Override
                    public void onEvent(String eventName, ParticleEvent event) {
                        dispatchEvent(eventName, event.getDataPayload());
                    }

                    @Override
                    public void onEventError(Exception e) {
                        OriLogger.e(TAG, "subscribeToEvents: ", e);
                    }
                });
                synchronized (AppDelegate.this) {
                    subscriptionId = id;
                }
            } catch (IOException e) {
                OriLogger.e(TAG, "subscribeToEvents: ", e);
                synchronized (AppDelegate.this) {
                    subscribed = false;
                }
            }
        });
    }

    /**
     * Ends the event subscription, if any. The unsubscribe runs on the worker thread after any
     * subscribe still pending there.
     */
    public synchronized void deinitializer() {
        subscribed = false;
        eventWorker.execute(() -> {
            Long id;
            synchronized (AppDelegate.this) {
                id = subscriptionId;
                subscriptionId = null;
            }
            if (id != null) {
                try {
                    ParticleCloudSDK.getCloud().unsubscribeFromEventWithID(id);
                } catch (ParticleCloudException e) {
                    OriLogger.e(TAG, "deinitializer: ", e);
                }
            }
        });
    }

    /**
     * Hands a device event to every screen that is set. The screens move to their UI thread
     * themselves.
     */
    private void dispatchEvent(String eventName, String data) {
        MainActivity main = mainController;
        if (main != null) {
            main.oriSystemEventHandler(eventName, data);
        }
        SettingsActivity settings = settingsController;
        if (settings != null) {
            settings.oriSystemEventHandler(eventName, data);
        }
        PresetsActivity presets = presetsController;
        if (presets != null) {
            presets.oriSystemEventHandler(eventName, data);
        }
    }

    /**
     * Gives the session's ID token and an invoker factory for the settings' endpoint to the
     * caller, on the main thread. The token also becomes the dataset's login.
     */
    public void callLambdaFunction(CognitoUserSession session, Context context, final LambdaCaller caller) {
        final String idToken = session.getIdToken().getJWTToken();
        synchronized (this) {
            if (!idToken.equals(loginToken)) {
                loginToken = idToken;
                updateLogins();
            }
        }
        final LambdaInvokerFactory factory = new LambdaInvokerFactory(this.context.getString(R.string.aws_endpoint));
        runOnMainThread(() -> caller.callLambda(idToken, factory));
    }

    /**
     * As above for the current user's session, which is refreshed in the background if needed. A
     * user who would have to sign in again gets the failure.
     */
    public void callLambdaFunction(final Context context, final LambdaCaller caller) {
        getPool(context).getCurrentUser().getSessionInBackground(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                callLambdaFunction(userSession, context, caller);
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
                failure(new CognitoNotAuthorizedException("User is not authenticated"));
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                failure(new CognitoNotAuthorizedException("User is not authenticated"));
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
                failure(new CognitoNotAuthorizedException("User is not authenticated"));
            }

            @Override
            public void onFailure(Exception exception) {
                failure(exception);
            }

            private void failure(final Exception exception) {
                runOnMainThread(() -> caller.failure(exception));
            }
        });
    }

    /**
     * Sync callback for the screens' onStop: conflicts resolve with the remote record, as
     * everywhere in the app, and every outcome is logged under the caller's tag and method.
     */
    public Dataset.SyncCallback generateSyncCallback(final String tag, final String method) {
        return new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                OriLogger.d(tag, method + ": Dataset synchronized");
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                List<Record> resolved = new ArrayList<>();
                for (SyncConflict conflict : conflicts) {
                    resolved.add(conflict.resolveWithRemoteRecord());
                }
                dataset.resolve(resolved);
                OriLogger.w(tag, method + ": Dataset Conflict");
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                OriLogger.w(tag, method + ": Dataset Deleted");
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                OriLogger.w(tag, method + ": Dataset Merged");
                return true;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                OriLogger.e(tag, method + ": ", dse);
            }
        };
    }

    /**
     * Work that sends one command to the device's "remote" function; the answer is only logged.
     */
    public Async.ApiWork<ParticleDevice, Integer> generateApiWork(final String command, final String tag, final String method) {
        return new Async.ApiWork<ParticleDevice, Integer>() {
            @Override
            public Integer callApi(ParticleDevice particleDevice) throws ParticleCloudException, IOException {
                try {
                    return particleDevice.callFunction("remote", Collections.singletonList(command));
                } catch (ParticleDevice.FunctionDoesNotExistException e) {
                    OriLogger.e(tag, method + ": ", e);
                }
                return PHOTON_ERROR;
            }

            @Override
            public void onSuccess(Integer result) {
                OriLogger.d(tag, method + ": " + command + " returned " + result);
            }

            @Override
            public void onFailure(ParticleCloudException exception) {
                OriLogger.e(tag, method + ": ", exception);
            }
        };
    }

    /**
     * Signs the user out of Cognito and the Particle cloud and forgets the device, its
     * subscription and the dataset's login.
     */
    public void logOut() {
        getPool(context).getCurrentUser().signOut();
        ParticleCloudSDK.getCloud().logOut();
        setPhoton(null);
        synchronized (this) {
            loginToken = null;
            if (credentialsProvider != null) {
                credentialsProvider.clear();
            }
        }
    }

    /**
     * Logs the credentials provider in with the current ID token, if there is one. Nothing goes to the network
     * here; the provider uses the logins on the next synchronize.
     */
    private void updateLogins() {
        if (credentialsProvider == null || loginToken == null) {
            return;
        }
        Map<String, String> logins = new HashMap<>();
        logins.put("cognito-idp." + region().getName() + ".amazonaws.com/"
                           + context.getString(R.string.aws_user_pool_id), loginToken);
        credentialsProvider.setLogins(logins);
    }

    private Regions region() {
        return Regions.fromName(context.getString(R.string.aws_region));
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
