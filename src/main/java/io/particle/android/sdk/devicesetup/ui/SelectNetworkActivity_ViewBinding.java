/*
 * Wires SelectNetworkActivity's rescan view to onRescanClick through ButterKnife's debouncing
 * click listener, which ignores repeat clicks that arrive before the previous one has been
 * released on the main thread. The decor-view constructor serves the usual activity case. unbind
 * reverses the wiring exactly once.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class SelectNetworkActivity_ViewBinding implements Unbinder {
  private SelectNetworkActivity target;

  private View actionRescanView;

  public SelectNetworkActivity_ViewBinding(SelectNetworkActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SelectNetworkActivity_ViewBinding(final SelectNetworkActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.action_rescan, "method 'onRescanClick'");
    actionRescanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRescanClick();
      }
    });
  }

  @Override
  public void unbind() {
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the listener lets the view drop the anonymous listener, which captures the
    // activity.
    actionRescanView.setOnClickListener(null);
    actionRescanView = null;
  }
}
