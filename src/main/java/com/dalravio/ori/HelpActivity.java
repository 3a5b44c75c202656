/*
 * Shows a help screen with two views: a links view that opens the FAQ page in a browser, and a
 * support form whose text is sent to a Lambda function through AppDelegate. The only record of
 * which view is showing is the visibility of the widgets. The submit, back and system-back
 * handlers each read that visibility to decide whether to switch views, send, or finish. The
 * user's name is fetched once from the Cognito user pool, kept in name, and used in every greeting
 * and result message. When the activity stops without finishing, the shared Cognito dataset is
 * synchronised.
 */
package com.dalravio.ori;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

public class HelpActivity extends AppCompatActivity {
    private final static String TAG = "HelpActivity";
    /**
     * Shared helper that supplies the Cognito pool, the Lambda call path and the dataset synced in
     * onStop.
     */
    private AppDelegate delegate;
    /**
     * Kept as fields because onBackPressed and hideKeyboard use them outside onCreate.
     */
    Button backButton;
    TextInputEditText field;
    /**
     * Null until the Cognito details call succeeds; once set it is reused, so later switches to
     * the form skip the fetch.
     */
    String name;

    /**
     * While the back button is visible, system back goes through its click handler, so the form
     * returns to the links instead of closing. While a send runs it is unclickable, and back does
     * nothing. After a send hides it, back closes normally.
     */
    @Override
    public void onBackPressed() {
        if (backButton.getVisibility() == View.VISIBLE) {
            if (backButton.isClickable())
                backButton.performClick();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_help);

        delegate = AppDelegate.getInstance(getApplicationContext());

        final TextView faqText = findViewById(R.id.faqText);
        final TextView supportText = findViewById(R.id.supportSuggest);
        final Button faqsButton = findViewById(R.id.faqsButton);
        final Button supportButton = findViewById(R.id.supportButton);
        backButton = findViewById(R.id.backButton);
        final Button submitButton = findViewById(R.id.submitButton);
        field = findViewById(R.id.supportField);

        // Opens the FAQ address from resources in whatever app handles ACTION_VIEW for it.
        faqsButton.setOnClickListener(v -> {
            String url = getString( R.string.faqsUrl );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        // Switches to the form view; the back button stays visible in both views, so its handler
        // is what returns to the links.
        supportButton.setOnClickListener(v -> {
            faqText.setVisibility( View.GONE );
            faqsButton.setVisibility( View.GONE );
            supportButton.setVisibility( View.GONE );

            field.setVisibility( View.VISIBLE );
            submitButton.setVisibility( View.VISIBLE );

            // Shows a nameless greeting at once, then replaces it if the details call returns a
            // name.
            if (name == null) {
                supportText.setText("Hello,\n" + getString(R.string.personalHelpText));
                delegate.getPool(getApplicationContext()).getCurrentUser().getDetailsInBackground(new GetDetailsHandler() {
                    @Override
                    public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                        Map<String, String> attrs = cognitoUserDetails.getAttributes().getAttributes();
                        HelpActivity.this.name = attrs.get(getString(R.string.AWSName));
                        // The callback is not assumed to run on the main thread, so the text
                        // change is posted with runOnUiThread.
                        runOnUiThread(() -> supportText.setText("Hello " + HelpActivity.this.name + ",\n" + getString(R.string.personalHelpText)));
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // Only logged: the greeting keeps no name and name stays null, so the next
                        // switch to the form tries the fetch again.
                        OriLogger.e(TAG, "getDetails: ", exception);
                    }
                });
            } else {
                supportText.setText("Hello " + name + ",\n" + getString(R.string.personalHelpText));
            }
        });

        submitButton.setOnClickListener(v -> {
            // A visible field means the form is still unsent; after a send hides it, the same
            // button, now labelled helpDone, closes the activity.
            if (field.getVisibility() == View.VISIBLE) {
                String text = field.getText().toString();

                // Only a zero-length message is rejected, and nothing has been disabled yet, so
                // the user can type and press again; whitespace-only text is still sent.
                if (text.isEmpty()) {
                    showDialogMessage("Empty", "Can't send an empty message.");
                    return;
                }

                // Both buttons stay unclickable while the send runs, which blocks a second
                // submission and, through onBackPressed, blocks back as well.
                submitButton.setClickable(false);
                backButton.setClickable(false);
                submitButton.setText( getString( R.string.sending ) );

                // The delegate either hands callLambda an access token and invoker factory, or
                // calls failure; both paths end with the form hidden.
                delegate.callLambdaFunction(getApplicationContext(), new LambdaCaller() {
                    @Override
                    public void callLambda(final String accessToken, final LambdaInvokerFactory factory) {
                        final SupportInterface supportInterface = factory.build(SupportInterface.class);

                        final SupportRequest request = new SupportRequest(accessToken, text);

                        // The Lambda proxy call blocks on the network, so it runs in
                        // doInBackground and the UI update waits for onPostExecute on the main
                        // thread.
                        new AsyncTask<SupportRequest, Void, SupportResponse>() {
                            @Override
                            protected SupportResponse doInBackground(SupportRequest... params) {
                                SupportResponse result = null;

                                // Any exception leaves result null, which onPostExecute shows as
                                // the sorry message.
                                try {
                                    result = supportInterface.supportHandler(params[0]);
                                } catch (LambdaFunctionException lfe) {
                                    OriLogger.e(TAG,"support lambda function exception: ", lfe);
                                } catch (Exception e) {
                                    OriLogger.e(TAG,"support function exception: ", e);
                                }

                                return result;
                            }

                            @Override
                            protected void onPostExecute(SupportResponse result) {
                                // Leaves the final state: submit clickable again so it can close
                                // the activity, field and back hidden so system back calls super.
                                submitButton.setClickable(true);
                                submitButton.setText( getString( R.string.helpDone ) );

                                field.setVisibility(View.GONE);
                                backButton.setVisibility(View.GONE);

                                // Only a non-null, non-empty message counts as success; for
                                // example a null name and message "ok" give "Thanks!\nok", while
                                // an empty message falls through to the sorry text.
                                if (result != null) {
                                    String resultMessage = result.getMessage();
                                    if (resultMessage != null && !resultMessage.isEmpty()) {
                                        if (name == null) {
                                            supportText.setText( "Thanks!\n" + resultMessage);
                                        } else {
                                            supportText.setText("Thanks " + name + "!\n" + resultMessage);
                                        }
                                        return;
                                    }
                                }
                                if (name == null) {
                                    supportText.setText("Sorry,\n" + getString(R.string.troubleWithSupport));
                                } else {
                                    supportText.setText("Sorry " + name+ ",\n" + getString(R.string.troubleWithSupport));
                                }
                            }
                        }.execute(request);
                    }

                    @Override
                    public void failure(Exception e) {
                        // Ends in the same state as a send that got no usable reply, without the
                        // Lambda function having been reached.
                        OriLogger.e(TAG, "lambda failure: ", e);

                        submitButton.setClickable(true);
                        submitButton.setText(getString(R.string.helpDone));

                        field.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);

                        if (name == null) {
                            supportText.setText("Sorry,\n" + getString(R.string.troubleWithSupport));
                        } else {
                            supportText.setText("Sorry " + name+ ",\n" + getString(R.string.troubleWithSupport));
                        }
                    }
                });
            } else {
                finish();
            }
        });

        backButton.setOnClickListener(v -> {
            // With the submit button hidden the user is on the links view, so back leaves;
            // otherwise it restores the links and the default suggestion text.
            if (submitButton.getVisibility() != View.VISIBLE)
                finish();
            else {
                faqText.setVisibility( View.VISIBLE );
                faqsButton.setVisibility( View.VISIBLE );
                supportButton.setVisibility( View.VISIBLE );

                // Hiding the field does not clear its text, so a draft reappears on the next
                // switch to the form.
                field.setVisibility( View.GONE );
                submitButton.setVisibility( View.GONE );

                supportText.setText( getString(R.string.supportSuggestText) );
            }
        });
    }

    @Override
    public void onStop () {
        // Skipped when the activity is finishing, so only a stop that keeps the activity, such as
        // leaving the app, runs deinitializer and a dataset sync.
        if (!isFinishing()) {
            delegate.deinitializer();
            Dataset dataset = delegate.getDataset( getApplicationContext() );
            dataset.synchronize(delegate.generateSyncCallback(TAG, "onStop"));
        }

        super.onStop();
    }

    private void showDialogMessage(final String title, final String message){
        // Posted to the UI thread so it can be called from any thread; a null title or message is
        // simply left off the dialog.
        runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(HelpActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }

            dialog.create().show();
        });
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Each token gets its own try, so a failure with the passed view still lets the support
        // field's token be tried.
        try {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hidekeyboard: ", e);
        }
        try {
            inputMethodManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
        } catch (NullPointerException e) {
            OriLogger.w(TAG, "hidekeyboard: ", e);
        }
    }
}
