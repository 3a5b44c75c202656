/*
 * Gives a ConnectingActivity its seven dependencies by copying values from stored providers into
 * the activity's fields. A caller builds the injector through create or the constructor, which
 * only keep the providers, and later calls injectMembers on an activity to fetch one value from
 * each provider and assign it. The static inject methods set a single field from a value the
 * caller already holds, bypassing the providers. Every assignment writes the activity's field
 * directly, so those fields must stay visible to this package.
 */
package io.particle.android.sdk.devicesetup.ui;

import com.google.gson.Gson;

import dagger.MembersInjector;

import io.particle.android.sdk.cloud.ParticleCloud;
import io.particle.android.sdk.devicesetup.apconnector.ApConnector;
import io.particle.android.sdk.devicesetup.commands.CommandClientFactory;
import io.particle.android.sdk.devicesetup.setupsteps.SetupStepsFactory;
import io.particle.android.sdk.utils.SoftAPConfigRemover;
import io.particle.android.sdk.utils.WifiFacade;

import javax.inject.Provider;

/**
 * Holds one provider per injected field, and the same injector can fill any number of activities.
 */
public final class ConnectingActivity_MembersInjector implements MembersInjector<ConnectingActivity> {
  private final Provider<SoftAPConfigRemover> softAPConfigRemoverProvider;

  private final Provider<WifiFacade> wifiFacadeProvider;

  private final Provider<ApConnector> apConnectorProvider;

  private final Provider<CommandClientFactory> commandClientFactoryProvider;

  private final Provider<SetupStepsFactory> setupStepsFactoryProvider;

  /**
   * Feeds the activity's sparkCloud field with a ParticleCloud, keeping the field's name rather
   * than the type's.
   */
  private final Provider<ParticleCloud> sparkCloudProvider;

  private final Provider<Gson> gsonProvider;

  /**
   * Stores the providers without calling them, so nothing is fetched until injectMembers runs.
   */
  public ConnectingActivity_MembersInjector(
      Provider<SoftAPConfigRemover> softAPConfigRemoverProvider,
      Provider<WifiFacade> wifiFacadeProvider,
      Provider<ApConnector> apConnectorProvider,
      Provider<CommandClientFactory> commandClientFactoryProvider,
      Provider<SetupStepsFactory> setupStepsFactoryProvider,
      Provider<ParticleCloud> sparkCloudProvider,
      Provider<Gson> gsonProvider) {
    this.softAPConfigRemoverProvider = softAPConfigRemoverProvider;
    this.wifiFacadeProvider = wifiFacadeProvider;
    this.apConnectorProvider = apConnectorProvider;
    this.commandClientFactoryProvider = commandClientFactoryProvider;
    this.setupStepsFactoryProvider = setupStepsFactoryProvider;
    this.sparkCloudProvider = sparkCloudProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * Same result as the constructor, returned as the MembersInjector interface for callers that
   * only need injectMembers.
   */
  public static MembersInjector<ConnectingActivity> create(
      Provider<SoftAPConfigRemover> softAPConfigRemoverProvider,
      Provider<WifiFacade> wifiFacadeProvider,
      Provider<ApConnector> apConnectorProvider,
      Provider<CommandClientFactory> commandClientFactoryProvider,
      Provider<SetupStepsFactory> setupStepsFactoryProvider,
      Provider<ParticleCloud> sparkCloudProvider,
      Provider<Gson> gsonProvider) {
    return new ConnectingActivity_MembersInjector(
        softAPConfigRemoverProvider,
        wifiFacadeProvider,
        apConnectorProvider,
        commandClientFactoryProvider,
        setupStepsFactoryProvider,
        sparkCloudProvider,
        gsonProvider);
  }

  /**
   * Calls get on every provider again for each activity, so whether two activities share an
   * instance depends on each provider, not on this class.
   */
  @Override
  public void injectMembers(ConnectingActivity instance) {
    // Fields are filled in declaration order; if a provider throws here or below, the fields
    // already assigned keep their new values and the rest are left unchanged.
    instance.softAPConfigRemover = softAPConfigRemoverProvider.get();
    instance.wifiFacade = wifiFacadeProvider.get();
    instance.apConnector = apConnectorProvider.get();
    instance.commandClientFactory = commandClientFactoryProvider.get();
    instance.setupStepsFactory = setupStepsFactoryProvider.get();
    instance.sparkCloud = sparkCloudProvider.get();
    instance.gson = gsonProvider.get();
  }

  /**
   * Sets only this field from a ready value, for a caller that fills fields one by one instead of
   * through injectMembers.
   */
  public static void injectSoftAPConfigRemover(
      ConnectingActivity instance, SoftAPConfigRemover softAPConfigRemover) {
    instance.softAPConfigRemover = softAPConfigRemover;
  }

  public static void injectWifiFacade(ConnectingActivity instance, WifiFacade wifiFacade) {
    instance.wifiFacade = wifiFacade;
  }

  public static void injectApConnector(ConnectingActivity instance, ApConnector apConnector) {
    instance.apConnector = apConnector;
  }

  public static void injectCommandClientFactory(
      ConnectingActivity instance, CommandClientFactory commandClientFactory) {
    instance.commandClientFactory = commandClientFactory;
  }

  public static void injectSetupStepsFactory(
      ConnectingActivity instance, SetupStepsFactory setupStepsFactory) {
    instance.setupStepsFactory = setupStepsFactory;
  }

  public static void injectSparkCloud(ConnectingActivity instance, ParticleCloud sparkCloud) {
    instance.sparkCloud = sparkCloud;
  }

  public static void injectGson(ConnectingActivity instance, Gson gson) {
    instance.gson = gson;
  }
}
