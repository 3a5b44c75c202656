/*
 * Connects a ManualNetworkEntryActivity to its layout by finding the network_requires_password
 * checkbox and forwarding each checked-state change to the activity's onSecureCheckedChange. The
 * one-argument constructor searches the activity window's decor view. unbind detaches the listener
 * and drops both references, and may run only once.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class ManualNetworkEntryActivity_ViewBinding implements Unbinder {
  private ManualNetworkEntryActivity target;

  private View networkRequiresPasswordView;

  public ManualNetworkEntryActivity_ViewBinding(ManualNetworkEntryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ManualNetworkEntryActivity_ViewBinding(final ManualNetworkEntryActivity target,
      View source) {
    this.target = target;

    View view;
    // ButterKnife's findRequiredView throws if the id is absent, and uses the quoted text to name
    // the bound method in that error.
    view = Utils.findRequiredView(source, R.id.network_requires_password, "method 'onSecureCheckedChange'");
    networkRequiresPasswordView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSecureCheckedChange(checked);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind call fails loudly rather than silently doing nothing.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    ((CompoundButton) networkRequiresPasswordView).setOnCheckedChangeListener(null);
    networkRequiresPasswordView = null;
  }
}
