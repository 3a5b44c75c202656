/*
 * Binds SuccessActivity to its layout. It assigns the device-name EditText and its label TextView
 * directly into the activity's fields, and routes debounced clicks on the done and troubleshooting
 * views to the matching handlers, passing the clicked view along. The clickable views are kept in
 * this binding's fields so that unbind, which may be called once, can detach their listeners and
 * null every reference it set.
 */
package io.particle.android.sdk.devicesetup.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class SuccessActivity_ViewBinding implements Unbinder {
  private SuccessActivity target;

  private View actionDoneView;

  private View actionTroubleshootingView;

  public SuccessActivity_ViewBinding(SuccessActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SuccessActivity_ViewBinding(final SuccessActivity target, View source) {
    this.target = target;

    View view;
    // The activity's fields are written directly. findRequiredViewAsType also fails if the found
    // view is not of the requested class.
    target.deviceNameView = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'deviceNameView'", EditText.class);
    target.deviceNameLabelView = Utils.findRequiredViewAsType(source, R.id.device_name_label, "field 'deviceNameLabelView'", TextView.class);
    // The same local is reused for each clickable view, and each one is stored in its own field
    // before being wired.
    view = Utils.findRequiredView(source, R.id.action_done, "method 'onDoneClick'");
    actionDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDoneClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_troubleshooting, "method 'onTroubleshootingClick'");
    actionTroubleshootingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTroubleshootingClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy is kept so the activity's fields can still be cleared after this.target is
    // nulled.
    SuccessActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view fields stops them pointing at views of a torn-down layout.
    target.deviceNameView = null;
    target.deviceNameLabelView = null;

    actionDoneView.setOnClickListener(null);
    actionDoneView = null;

    actionTroubleshootingView.setOnClickListener(null);
    actionTroubleshootingView = null;
  }
}
