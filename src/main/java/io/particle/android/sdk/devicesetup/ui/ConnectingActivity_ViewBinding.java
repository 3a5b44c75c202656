/*
 * Connects a ConnectingActivity's cancel button to its onCancelClick method, and removes that link
 * when unbind is called.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class ConnectingActivity_ViewBinding implements Unbinder {
  private ConnectingActivity target;

  private View view2131230810;

  public ConnectingActivity_ViewBinding(ConnectingActivity target) {
    // Takes the window's decor view as the root, so the activity's layout must already be set or
    // the lookup below fails.
    this(target, target.getWindow().getDecorView());
  }

  public ConnectingActivity_ViewBinding(final ConnectingActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no view with this id; the text names the handler in that error.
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
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230810.setOnClickListener(null);
    view2131230810 = null;
  }
}
