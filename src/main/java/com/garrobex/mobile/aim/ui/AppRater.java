/*
 * Decides when to ask the user to rate the app, keeping its state in the "apprater" shared
 * preferences: a session count, a first-launch time and a never-ask flag. appLaunched advances the
 * count on each launch, and checkAndShowRateDialog shows the first prompt once enough sessions and
 * time have passed. Yes leads to a rate-or-later dialog and No to a feedback dialog; each final
 * choice either sets the never-ask flag or restarts the wait through clearForNextTime. Two static
 * flags are shared by all the dialogs: one forces a single showing, and the other tells a dismiss
 * listener whether a button already handled the choice.
 */
package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.utils.AIMUtils;

public class AppRater {
  private static final String TAG = "AppRater";
  private static final String SESSION_COUNT_TILL_NOW = "session_count_till_now";
  private static final String DATE_FIRSTLAUNCH = "date_firstlaunch";
  private static final String APPRATER = "apprater";
  private static final String DONTSHOWAGAIN = "dontshowagain";
  /**
   * appLaunched wraps the count back to 1 once it passes this value, so with counts written by
   * this class a stored 3 is the only count that qualifies.
   */
  private static final int MINIMUM_SESSIONS_UNTIL_PROMPT = 3;
  private static final int TIME_UNTIL_PROMPT = 259200000; // this is currently 3 days
  /**
   * Set by dialogDebug to show the prompt once regardless of count and time;
   * checkAndShowRateDialog clears it on every call, whether or not a dialog was shown.
   */
  private static Boolean mIngoreDateAndSessions = false;
  /**
   * A button click sets this so the dismiss that follows skips clearForNextTime; the dismiss
   * listener resets it, so each click covers only one dismiss.
   */
  private static Boolean mActionWasTaken = false;

  /**
   * Restarts the wait: with the count at 1, two more appLaunched calls bring it to 3, and the
   * delay counts again from now.
   */
  public static void clearForNextTime(Context ctxt) {
    final SharedPreferences prefs = ctxt.getSharedPreferences(APPRATER, 0);
    final SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(SESSION_COUNT_TILL_NOW, 1);
    editor.putLong(DATE_FIRSTLAUNCH, System.currentTimeMillis());
    editor.commit();
    Log.d(TAG, "reset session and date: " + prefs.getAll());
  }

  /**
   * Does nothing once the user has opted out; the first-launch time is written only when none is
   * stored, so later calls keep the original time.
   */
  public static void appLaunched(Context mContext) {
    SharedPreferences prefs = mContext.getSharedPreferences(APPRATER, 0);

    if (prefs.getBoolean(DONTSHOWAGAIN, false)) {
      return;
    }

    final SharedPreferences.Editor editor = prefs.edit();
    // Get date firstLaunch was run from SharedPreferences
    Long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
    // If it is the first launch, save the date in shared preference.
    if (date_firstLaunch == 0) {
      editor.putLong(DATE_FIRSTLAUNCH, System.currentTimeMillis());
    }
    // Increment launch counter
    long session_count_till_now = prefs.getLong(SESSION_COUNT_TILL_NOW, 0);
    // The count cycles 1, 2, 3, 1: a stored 3 becomes 4, which is over the minimum, so 1 is
    // written instead.
    long new_session_count = session_count_till_now + 1;
    if (new_session_count > MINIMUM_SESSIONS_UNTIL_PROMPT) {
      new_session_count = 1;
    }

    editor.putLong(SESSION_COUNT_TILL_NOW, new_session_count);
    editor.commit();
  }

  /**
   * Shows the prompt when the count has reached the minimum and the delay has passed since the
   * stored first launch, or when dialogDebug forces it.
   */
  public static void checkAndShowRateDialog(final Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(APPRATER, 0);

    if (prefs.getBoolean(DONTSHOWAGAIN, false)) {
      return;
    }
    Long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
    if (((prefs.getLong(SESSION_COUNT_TILL_NOW, 0) >= MINIMUM_SESSIONS_UNTIL_PROMPT) &&
        (System.currentTimeMillis() >= date_firstLaunch +
            TIME_UNTIL_PROMPT)) || mIngoreDateAndSessions) {

      final Dialogs.DialogButton yesButton =
          new Dialogs.DialogButton(context.getString(R.string.yes), new View.OnClickListener() {
            public void onClick(View v) {
              showRateAppDialog(context);
              mActionWasTaken = true;
            }
          });

      final Dialogs.DialogButton noButton =
          new Dialogs.DialogButton(context.getString(R.string.no), new View.OnClickListener() {

            public void onClick(View v) {
              showGetFeedbackDialog(context);
              mActionWasTaken = true;

            }
          });

      AlertDialog dialog =
          Dialogs.createAlertDialog(context, true, context.getString(R.string.rate_app_body_text),
              yesButton, noButton);

      // A dismiss not preceded by a button click restarts the wait; otherwise the count would stay
      // at the minimum and the next check would prompt again.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
          if (mActionWasTaken) {
            mActionWasTaken = false;
          } else {
            clearForNextTime(context);
          }
        }
      });

      dialog.show();

    }
    // Cleared here so that a forced showing applies to this one call only.
    mIngoreDateAndSessions = false;
  }

  /**
   * Offers three choices: rate now sets the never-ask flag and opens the store, later restarts the
   * wait, and never sets the flag.
   */
  private static void showRateAppDialog(final Context context) {
    final Dialogs.DialogButton yesButton =
        new Dialogs.DialogButton(context.getString(R.string.yes), new View.OnClickListener() {
          public void onClick(View v) {
            // The flag is set before the store is tried, so the prompt stays off even when no app
            // can handle the link.
            neverShowDialog(context);
            mActionWasTaken = true;

            final PackageManager packageManager = context.getPackageManager();
            final Intent playStoreIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + Globals.sContext.getPackageName()));
            // resolveActivity returns null when no installed app handles the market URI, and
            // starting the intent then would throw, so a toast is shown instead.
            if (playStoreIntent.resolveActivity(packageManager) != null) {
              context.startActivity(playStoreIntent);
            } else {
              // fire up a toast if no handlers are found for the play store intent
              Toast.makeText(context, context.getString(R.string.play_store_intent), Toast.LENGTH_SHORT).show();
            }
          }
        });
    final Dialogs.DialogButton laterButton =
        new Dialogs.DialogButton(context.getString(R.string.rate_app_later), new View.OnClickListener() {
          public void onClick(View v) {
            clearForNextTime(context);
            mActionWasTaken = true;
          }
        });
    final Dialogs.DialogButton noButton =
        new Dialogs.DialogButton(context.getString(R.string.rate_app_never), new View.OnClickListener() {

          public void onClick(View v) {
            neverShowDialog(context);
            mActionWasTaken = true;
          }
        });

    AlertDialog dialog =
        Dialogs.createAlertDialog(context, true,
            context.getString(R.string.rate_app_request_rate), yesButton, laterButton, noButton);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        if (mActionWasTaken) {
          mActionWasTaken = false;
        } else {
          clearForNextTime(context);
        }
      }
    });
    dialog.show();
  }

  /**
   * Offers the same three choices as showRateAppDialog, except that Yes opens a feedback page in
   * the browser.
   */
  private static void showGetFeedbackDialog(final Context context) {
    final Dialogs.DialogButton yesButton =
        new Dialogs.DialogButton(context.getString(R.string.yes), new View.OnClickListener() {
          public void onClick(View v) {
            context.getSharedPreferences(APPRATER, 0);
            neverShowDialog(context);
            mActionWasTaken = true;
            AIMUtils.openBrowserWithPlainURL(context, "http://feedback.example/rs/rs.php?sid=app_mobile_android_hf");
          }
        });
    final Dialogs.DialogButton laterButton =
        new Dialogs.DialogButton(context.getString(R.string.rate_app_later), new View.OnClickListener() {
          public void onClick(View v) {
            clearForNextTime(context);
            mActionWasTaken = true;
          }
        });

    final Dialogs.DialogButton noButton =
        new Dialogs.DialogButton(context.getString(R.string.rate_app_never), new View.OnClickListener() {

          public void onClick(View v) {
            neverShowDialog(context);
            mActionWasTaken = true;
          }
        });

    AlertDialog dialog =
        Dialogs.createAlertDialog(context, true,
            context.getString(R.string.rate_app_request_feedback), yesButton, laterButton, noButton);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        if (mActionWasTaken) {
          mActionWasTaken = false;
        } else {
          clearForNextTime(context);
        }
      }
    });
    dialog.show();
  }

  /**
   * Once this flag is set, appLaunched and checkAndShowRateDialog return at once.
   */
  private static void neverShowDialog(Context ctxt) {
    final SharedPreferences prefs = ctxt.getSharedPreferences(APPRATER, 0);
    final SharedPreferences.Editor editor = prefs.edit();

    if (editor != null) {
      editor.putBoolean(DONTSHOWAGAIN, true);
      editor.commit();
    }
    Log.d(TAG, "set DONTSHOWAGAIN: " + prefs.getAll());
  }

  // for testing purposes only
  public static void dialogDebug(Context ctxt) {
    // Removes the never-ask flag and forces one showing; the forcing flag has to be set before
    // checkAndShowRateDialog, which reads it and then clears it.
    final SharedPreferences prefs = ctxt.getSharedPreferences(APPRATER, 0);
    final SharedPreferences.Editor editor = prefs.edit();

    if (editor != null) {
      editor.remove(DONTSHOWAGAIN);
      editor.commit();
      mIngoreDateAndSessions = true;
      Log.d(TAG, "cleared DONTSHOWAGAIN and showing dialog, ignoring date and launch count");
      checkAndShowRateDialog(ctxt);
    }
  }

}
