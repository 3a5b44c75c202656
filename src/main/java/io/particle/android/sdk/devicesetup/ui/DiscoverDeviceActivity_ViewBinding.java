/*
 * Connects three buttons of a DiscoverDeviceActivity (troubleshooting, log out and cancel) to
 * their handler methods, and removes each link on unbind. A missing view makes the constructor
 * fail, and unbind may run only once.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class DiscoverDeviceActivity_ViewBinding implements Unbinder {
  private DiscoverDeviceActivity target;

  private View view2131230824;

  private View view2131230870;

  private View view2131230810;

  public DiscoverDeviceActivity_ViewBinding(DiscoverDeviceActivity target) {
    // Uses the window's decor view as the root, so the activity's content must be set before this
    // call.
    this(target, target.getWindow().getDecorView());
  }

  public DiscoverDeviceActivity_ViewBinding(final DiscoverDeviceActivity target, View source) {
    this.target = target;

    // One local variable is reused for each lookup, and each result is kept in its own field so
    // unbind can reach it.
    View view;
    view = Utils.findRequiredView(source, R.id.action_troubleshooting, "method 'onTroubleshootingClick'");
    view2131230824 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Only this handler gets the clicked view; the other two take no argument.
        target.onTroubleshootingClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_log_out, "method 'onLogoutClick'");
    view2131230870 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLogoutClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_cancel, "method 'onCancelClick'");
    view2131230810 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Clears the target before the listeners, so a second call throws here before touching the
    // now-null view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each view loses its listener and then its reference, so the fields no longer point at the
    // activity's views.
    view2131230824.setOnClickListener(null);
    view2131230824 = null;
    view2131230870.setOnClickListener(null);
    view2131230870 = null;
    view2131230810.setOnClickListener(null);
    view2131230810 = null;
  }
}
