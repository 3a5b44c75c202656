/*
 * Connects a CreateAccountActivity to its layout: the constructor looks up each required view
 * under a root view, assigns the six text inputs and the company switch to the activity's fields,
 * and attaches listeners that forward switch changes and clicks to the activity's methods. The
 * views that carry listeners are kept in fields so that unbind can detach those listeners later.
 * unbind works once per binding; a second call throws IllegalStateException.
 */
package io.particle.android.sdk.accountsetup;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.particle.android.sdk.devicesetup.R;

public class CreateAccountActivity_ViewBinding implements Unbinder {
  private CreateAccountActivity target;

  private View view2131492974;

  private View view2131492978;

  private View view2131492977;

  public CreateAccountActivity_ViewBinding(CreateAccountActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be in
    // the window or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public CreateAccountActivity_ViewBinding(final CreateAccountActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the quoted field, if the id is missing from the layout
    // or the view has another type, so a layout change fails here rather than as a later null.
    target.firstNameView = Utils.findRequiredViewAsType(source, R.id.first, "field 'firstNameView'", EditText.class);
    target.lastNameView = Utils.findRequiredViewAsType(source, R.id.last, "field 'lastNameView'", EditText.class);
    target.companyNameView = Utils.findRequiredViewAsType(source, R.id.company, "field 'companyNameView'", EditText.class);
    target.emailView = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailView'", EditText.class);
    target.passwordView = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordView'", EditText.class);
    target.verifyPasswordView = Utils.findRequiredViewAsType(source, R.id.verify_password, "field 'verifyPasswordView'", EditText.class);
    // The switch is looked up once as a plain View, so one reference serves the field cast, the
    // listener and the later unbind.
    view = Utils.findRequiredView(source, R.id.companyAccount, "field 'companyChoiceView' and method 'onCompanyCheckedChange'");
    target.companyChoiceView = Utils.castView(view, R.id.companyAccount, "field 'companyChoiceView'", Switch.class);
    view2131492974 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onCompanyCheckedChange(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.already_have_an_account_text, "method 'onHasAccountClick'");
    view2131492978 = view;
    // The debouncing listener drops repeat clicks that arrive before the previous click has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onHasAccountClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.action_create_account, "method 'attemptCreateAccount'");
    view2131492977 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.attemptCreateAccount();
      }
    });
  }

  @Override
  public void unbind() {
    CreateAccountActivity target = this.target;
    // Clearing target before anything else makes a second unbind fail at once instead of nulling
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstNameView = null;
    target.lastNameView = null;
    target.companyNameView = null;
    target.emailView = null;
    target.passwordView = null;
    target.verifyPasswordView = null;
    target.companyChoiceView = null;

    ((CompoundButton) view2131492974).setOnCheckedChangeListener(null);
    view2131492974 = null;
    view2131492978.setOnClickListener(null);
    view2131492978 = null;
    view2131492977.setOnClickListener(null);
    view2131492977 = null;
  }
}
