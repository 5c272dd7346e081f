/*
 * Lets the user edit and post their status message. onCreate fills the field from the session's
 * own user info, adds a TextWatcher that keeps the post button enabled only while the field has
 * text, and registers mResponseListener. Posting requires a connected session: it sends SetStatus,
 * hides the keyboard and shows a progress dialog that cannot be cancelled. When a
 * "statusMsgUpdateResult" event arrives, the listener closes that dialog and then either shows a
 * toast and finishes after one second (statusCode 200) or shows an error alert. The clear button
 * sends an empty status and dispatches its own "statusMsgClearResult" event without waiting for a
 * reply. onDestroy removes the listener.
 */
package com.garrobex.mobile.aim.ui.lifestream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.transactions.SetStatus;
import com.garrobex.mobile.aim.ui.Dialogs;
import com.garrobex.mobile.aim.utils.AIMUtils;

import org.json.JSONObject;

public class LifestreamUpdateStatusActivity extends MetricsActionBarActivity implements CompoundButton.OnCheckedChangeListener
{

    public static final int STATUS_POST = 0;

    private Context mContext;

    private LifestreamManager mLifestreamManager;

    private EditText mStatusField;

    private ProgressDialog mPostingDialog;

    private Button mPostButton;

    private Button mClearStatus;

    private TextView mCharacterCounter;

    private void init(Context context)
    {

        mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getString(R.string.hey_tab_update_title));

        setContentView(R.layout.lifestream_set_status);
        init(LifestreamUpdateStatusActivity.this);

        mLifestreamManager = Globals.getSession().getLifestreamManager();
        mStatusField = (EditText) findViewById(R.id.status_field);
        mCharacterCounter = (TextView) findViewById(R.id.character_limit_label);

        mPostButton = (Button) findViewById(R.id.post_status);
        mClearStatus = (Button) findViewById(R.id.clear_status);

        // onTextChanged also fires for setText calls made in code, such as the prefill and the
        // clear button, so the post button always matches the field's current content.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateControls();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

        };

        mStatusField.addTextChangedListener(textWatcher);

        if (Globals.getSession() != null)
        {
            User user = Globals.getSession().getMyInfo();
            if (user != null)
            {
                // This prefill happens after the watcher is attached, so the post button becomes
                // enabled at once when an existing status is loaded.
                mStatusField.setText(user.getStatusMessage());
            }
        }

        mClearStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The clear sends an empty message with the same "aim" second argument that
                // onPostStatusUpdate builds.
                new SetStatus("", "aim").execute();
                if (mStatusField != null)
                {
                    mStatusField.setText("");
                    if (Globals.getSession() != null && null != Globals.getSession().getUser())
                    {
                        // The clear event is dispatched locally, right after sending, whatever the
                        // server later answers; it is skipped only when there is no session or
                        // user.
                        UserEvent event = new UserEvent("statusMsgClearResult", Globals.getSession().getUser(), null);
                        Globals.getSession().getEventManager().dispatchEventOnUiThread(event);
                    }
                }

            }
        });

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A null session or context throws here; the catch only prints the stack trace, so
                // the click then has no visible effect.
                try
                {
                    if (Globals.getSession().isConnected())
                    {
                        onPostStatusUpdate();
                    } else {
                        Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.no_connectivity_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }

            }
        });

        Globals.getSession().getEventManager().addEventListener(mResponseListener);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume focuses the field, asks for the soft keyboard, recomputes the button state
        // and fetches the user's lifestream info again.
        mStatusField.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Update any interface fields that are related to the state of the status field.
        updateControls();
        
        mLifestreamManager.fetchLifestreamMyInfo();

    }

    @Override
    protected void onDestroy()
    {

        Globals.getSession().getEventManager().removeEventListener(mResponseListener);

        super.onDestroy();
    }

    private void dismissActivity()
    {
        // 0 is the value of Activity.RESULT_CANCELED; the home button below uses -1, which is
        // RESULT_OK.
        setResult(0);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                /* Go Home */
                setResult(-1);
                finish();
                break;

            default:
                break;
        }

        // Returns true for every item, so items not handled by the switch are consumed as well.
        return true;
    }

    private EventListener<UserEvent> mResponseListener = new EventListener<UserEvent>() {

        @Override
        public boolean onEvent(UserEvent eventData)
        {
            // Every event type other than "statusMsgUpdateResult" is ignored and returns false.
            if (eventData.getType().equals("statusMsgUpdateResult"))
            {

                // The field is cleared after cancelling, so a repeated result event does not
                // cancel the same dialog twice.
                if (mPostingDialog != null)
                {
                    mPostingDialog.cancel();
                    mPostingDialog = null;
                }

                // If the event data is null, the dialog is closed but neither a toast nor an alert
                // is shown.
                JSONObject eventDescription = (JSONObject) eventData.getEventData();
                if (eventDescription != null)
                {
                    // if statusCode is 200, success. else failure.
                    if (eventDescription.optInt("statusCode") == 200)
                    {
                        // Result is a success. Show toast and dismiss this activity.
                        Toast toast = Toast.makeText(mContext, R.string.hey_status_update_successful_toast,
                                Toast.LENGTH_LONG);
                        toast.show();

                        // Give the user time to see the toast (1 second) before dismissing this control.
                        Handler handler = new Handler();
                        // The delay is 1000 ms, roughly the start of the long toast, before the
                        // result is set and the activity finishes.
                        handler.postDelayed(new Runnable() {
                            public void run()
                            {
                                dismissActivity();
                            }
                        }, 1000);
                    }
                    else
                    { // Server returned an error for the status update. Post failed.
                        // Build an alert dialog to display the error.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(getResources().getString(R.string.hey_status_update_failed_alert));
                        // The listener is empty because an AlertDialog button dismisses the dialog
                        // by itself.
                        builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        });
                        Dialogs.showAndStyleAlertDialog(builder.create());
                    }
                } 
            }
            return false;
        }

    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        updateControls();
    }

    private void onPostStatusUpdate()
    {
        StringBuilder sb = new StringBuilder();

        // The builder goes from "aim," (length 4) to "aim" after the comma at index 3 is deleted,
        // so the second SetStatus argument is always "aim".
        sb.append("aim,");

        if (sb.toString().length() > 0)
        {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }

        SetStatus statusUpdate;
        // The field's text passes through AIMUtils.removeExtraSpaces before it is sent.
        statusUpdate = new SetStatus(AIMUtils.removeExtraSpaces((mStatusField.getText().toString())), sb.toString());
        statusUpdate.execute();

        // Dismiss the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the service, a focused view and its window token all
        // exist; if any is missing, posting continues with the keyboard still shown.
        if (imm != null)
        {
            View viewInFocus = this.getCurrentFocus();
            if (viewInFocus != null)
            {
                IBinder windowToken = viewInFocus.getWindowToken();
                if (windowToken != null)
                {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }

        // The dialog cannot be cancelled, so only mResponseListener closes it; it stays up until a
        // result event arrives.
        mPostingDialog = new ProgressDialog(mContext);
        mPostingDialog.setIndeterminate(true);
        mPostingDialog.setMessage(getResources().getString(R.string.hey_tab_posting_status));
        mPostingDialog.setCancelable(false);
        mPostingDialog.show();
    }

    private void updateControls()
    {
        // Determine whether the components of this activity should be enabled, namely
        // the button for posting the status update.
        mPostButton.setEnabled((mStatusField.getText().length() > 0));
    }
}
