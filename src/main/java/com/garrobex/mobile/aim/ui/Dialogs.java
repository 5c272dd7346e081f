/*
 * Builds and wires up the app's AlertDialogs for buddy, group, conversation, group-chat
 * ("picnic"), status, block, report and photo-upload actions. Each create method inflates a layout
 * or sets a message, attaches listeners that act through the session's BuddyListManager or
 * ConversationManager (reached via Globals.getSession()), and returns the dialog unshown;
 * createKickUserDialog instead shows its own. The report dialogs share the static sReportType,
 * which the single-choice list or the caller sets and the Report button reads. Several private
 * helpers (endConversation, showImageToast, getAimGroupNames, removeChatShortcut) are reused
 * across dialogs, so a change to one affects every dialog that calls it.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.data.types.SPIMType;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AddBuddy;
import com.garrobex.mobile.aim.ui.data.GroupProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Dialogs {
  /**
   * Shows the dialog and then restyles it; the order matters because AlertDialog builds its
   * buttons and title views only when first shown, so getButton and findViewById would find
   * nothing if called before show(). Touching outside is disabled before showing, so the dialog
   * closes only through its buttons or Back.
   */
  public static void showAndStyleAlertDialog(AlertDialog dlg) {
    dlg.setCanceledOnTouchOutside(false);
    dlg.show();

    Button btnPositive = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
    if (btnPositive != null) {
      btnPositive.setTextColor(Color.WHITE);
      btnPositive.setBackgroundResource(R.drawable.aim_blue_button);
      btnPositive.setTypeface(Globals.sAdelleSans_SemiBold);

      // The cast assumes the button sits in a LinearLayout, as the platform button bar does;
      // setMargins takes raw pixels, so the 12 is not scaled for screen density. The neutral
      // button gets no margin change.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
      params.setMargins(12, 12, 12, 0);
      btnPositive.setLayoutParams(params);
    }

    Button btnNeutral = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
    if (btnNeutral != null) {
      btnNeutral.setTextColor(Color.WHITE);
      btnNeutral.setBackgroundResource(R.drawable.aim_blue_button);
      btnNeutral.setTypeface(Globals.sAdelleSans_SemiBold);
    }

    Button btnNegative = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
    if (btnNegative != null) {
      btnNegative.setTextColor(Color.WHITE);
      btnNegative.setBackgroundResource(R.drawable.aim_red_button);
      btnNegative.setTypeface(Globals.sAdelleSans_SemiBold);

      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
      params.setMargins(12, 12, 12, 0);
      btnNegative.setLayoutParams(params);
    }

    // Platform view ids are looked up by name at runtime; getIdentifier returns 0 when the name is
    // unknown, so each block is skipped on a platform build that lacks that view instead of
    // failing.
    int textViewId = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
    if (textViewId != 0) {
      TextView tv = (TextView) dlg.findViewById(textViewId);
      if (tv != null) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTextColor(dlg.getContext().getResources().getColor(R.color.aim_blue_selected));
        tv.setTypeface(Globals.sAdelleSans_SemiBold);
      }
    }

    // text1 and text2 are the ids of the standard list-row text views, so these two blocks only
    // restyle something when the dialog contains such rows.
    textViewId = dlg.getContext().getResources().getIdentifier("android:id/text1", null, null);
    if (textViewId != 0) {
      TextView tv = (TextView) dlg.findViewById(textViewId);
      if (tv != null) {
        tv.setTextColor(dlg.getContext().getResources().getColor(R.color.aim_blue_selected));
        tv.setTypeface(Globals.sAdelleSans_SemiBold);
      }
    }

    textViewId = dlg.getContext().getResources().getIdentifier("android:id/text2", null, null);
    if (textViewId != 0) {
      TextView tv = (TextView) dlg.findViewById(textViewId);
      if (tv != null) {
        tv.setTextColor(dlg.getContext().getResources().getColor(R.color.aim_blue));
        tv.setTypeface(Globals.sAdelleSans_SemiBold);
      }
    }

    int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
    if (dividerId != 0) {
      View divider = dlg.findViewById(dividerId);
      if (divider != null) {
        divider.setBackgroundColor(dlg.getContext().getResources().getColor(R.color.aim_blue));
      }
    }

    textViewId = dlg.getContext().getResources().getIdentifier("android:id/message", null, null);
    if (textViewId != 0) {
      TextView tv = (TextView) dlg.findViewById(textViewId);
      if (tv != null) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(dlg.getContext().getResources().getColor(R.color.black));
        tv.setTypeface(Globals.sAdelleSans_Light);
      }
    }

    // getListView is non-null only for dialogs built with items or choice lists; plain message
    // dialogs skip the selector change.
    if (dlg.getListView() != null) {
      dlg.getListView().setSelector(R.drawable.aim_listitem_selector);
    }
  }

  /**
   * Indexes into R.array.imagePickerChoices, used by uploadPhotoDialog; they must match the order
   * of that array's entries. IMAGE_GOOGLE_SEARCH is not handled by the switch, so that position
   * falls through to default and does nothing.
   */
  private static final int IMAGE_GALLERY = 0;
  private static final int IMAGE_CAMERA = 1;
  private static final int IMAGE_GOOGLE_SEARCH = 2;

  /**
   * Uses its own buttons inside the inflated layout, not AlertDialog buttons, so the dialog stays
   * open when the number is too short.
   */
  public static AlertDialog createSendTextDialog(final Activity caller) {
    LayoutInflater factory = LayoutInflater.from(caller);
    final View dialogView = factory.inflate(R.layout.dialog_send_text, null);

    String title = caller.getString(R.string.dialog_send_text);
    final AlertDialog ad = new AlertDialog.Builder(caller).setTitle(title).setView(dialogView).create();

    final EditText phoneNumber = (EditText) dialogView.findViewById(R.id.phonenumber);

    Button button = (Button) dialogView.findViewById(R.id.button1);
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Input is trimmed and must be at least 10 characters; shorter input makes the click do
        // nothing. The check counts characters, not digits.
        String phone = phoneNumber.getText().toString().trim();
        if (phone.length() >= 10) {
          // When already inside a conversation, that activity is finished so the new conversation
          // replaces it instead of stacking on top.
          if (caller instanceof ConversationActivity) {
            caller.finish();
          }
          // The number is prefixed with "+1" and passed as the conversation's unique id; for
          // example "5551234567" becomes "+15551234567". No check is made that the input holds
          // only digits.
          phone = "+1" + phone;

          ad.dismiss();
          Intent conversationIntent = new Intent(caller, ConversationActivity.class);
          conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", phone);

          MetricsApplication.pageview("Conversation History View (PV)");
          caller.startActivity(conversationIntent);
        }
      }
    });

    button = (Button) dialogView.findViewById(R.id.button2);
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ad.dismiss();
      }
    });
    return ad;
  }

  /**
   * Convenience overload that passes 18 as the dialog id.
   */
  public static AlertDialog createAddBuddyDialog(final Activity caller, final UserProxy buddy, final String oldGroup) {
    return createAddBuddyDialog(caller, buddy, oldGroup, 18);
  }

  public static AlertDialog createAddBuddyDialog(final Activity caller, final UserProxy buddy, final String oldGroup,
                                                 int dialogId) {
    final View addBuddyView = LayoutInflater.from(caller).inflate(R.layout.addbuddy, null);
    final EditText screenn = (EditText) addBuddyView.findViewById(R.id.add_buddy_screen_name);
    final EditText nickn = (EditText) addBuddyView.findViewById(R.id.add_buddy_name);

    // With an existing buddy, the screen name is prefilled and locked so only nickname and group
    // can be chosen; the nickname is prefilled only when the label differs from the AIM id,
    // leaving it blank when no custom name exists.
    if (buddy != null) {
      User user = buddy.getUser();
      screenn.setText((user != null) ? user.getAimId() : "");
      screenn.setEnabled(false);
      if (user != null) {
        if (!StringUtil.equals(user.getAimId(), user.getLabel())) {
          nickn.setText(user.getLabel());
        }
      }
    }

    // Group name Drop Down
    final Spinner buddygroup = (Spinner) addBuddyView.findViewById(R.id.add_buddy_group);
    List<GroupProxy> customGroups;
    // Without a buddy-list proxy the group list is empty, so the group spinner shows nothing and
    // its selected item is null.
    if (Globals.getCurrentUserBuddyListProxy() != null) {
      customGroups = Globals.getCurrentUserBuddyListProxy().getCustomGroups();
    } else {
      customGroups = new ArrayList<GroupProxy>();
    }
    final List<String> groupNames = new ArrayList<String>();
    // groupNames is filled in place and stays backed by the adapter; the listener below clears and
    // refills this same list when the contact type changes.
    final int index = getAimGroupNames(oldGroup, customGroups, groupNames);
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(caller, android.R.layout.simple_spinner_item,
        groupNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    buddygroup.setAdapter(adapter);
    buddygroup.setSelection(index);

    // contact type drop-down
    final Spinner buddyType = (Spinner) addBuddyView.findViewById(R.id.add_buddy_type);
    List<String> typeNames = new ArrayList<String>();
    typeNames.add(caller.getResources().getString(R.string.dialog_buddy_type_aim));
    typeNames.add(caller.getResources().getString(R.string.dialog_buddy_type_gtalk));
    final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(caller, android.R.layout.simple_spinner_item,
        typeNames);
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    buddyType.setAdapter(typeAdapter);
    buddyType.setSelection(0);
    Session session = Globals.getSession();
    if (session != null) {
      ServiceManager serviceManager = session.getServiceManager();
      if (serviceManager != null) {
        Service service = serviceManager.getService();
        if (service != null) {
          // The GTalk option is kept in the list but the spinner is made non-interactive until a
          // "google" service is associated, so the user cannot switch type.
          if (!service.isServiceAssociated("google")) { // user not signed-in to
            // GTalk, must sign in to
            // add GTalk buddy
            buddyType.setFocusable(false);
            buddyType.setClickable(false);
          }
        }
      }
    }
    // Copied into a final local so the anonymous listener can capture the group list.
    final List<GroupProxy> buddyGroups = customGroups;
    buddyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 1 is the GTalk entry and 0 the AIM entry, matching the order typeNames was
        // filled.
        if (pos == 1) { // GTalk
          Session session = Globals.getSession();
          if (session != null) {
            ServiceManager serviceManager = session.getServiceManager();
            if (serviceManager != null) {
              Service service = serviceManager.getService();
              if (service != null) {
                if (service.isServiceAssociated("google")) { // User
                  // signed-in
                  // GTalk
                  groupNames.clear();
                  for (GroupProxy group : buddyGroups) {
                    if (group.isGoogle()) {
                      String newGroup = group.getLabel();
                      groupNames.add(newGroup);
                      buddygroup.setAdapter(adapter);
                      buddygroup.setSelection(0);
                      break;
                    }
                  }
                }
              }
            }
          }
        } else if (pos == 0) { // AIM
          groupNames.clear();
          // Switching back to AIM rebuilds the filtered AIM group list and re-selects the buddy's
          // previous group, as on first display.
          int aimIndex = getAimGroupNames(oldGroup, buddyGroups, groupNames);
          buddygroup.setAdapter(adapter);
          buddygroup.setSelection(aimIndex);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    return new AlertDialog.Builder(caller).setTitle(R.string.add_buddy).setView(addBuddyView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            MetricsApplication.event("Friends Tab - Add a Contact");
            // The selected group is read at click time, so it reflects the type switch; addBuddy
            // ignores an empty screen name.
            addBuddy(caller, screenn.getText().toString(), nickn.getText().toString(), (String) buddygroup
                .getSelectedItem());
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  /**
   * The screen-name field shows the label for Google buddies and the AIM id otherwise; the
   * nickname is prefilled only when the label differs from the AIM id.
   */
  public static AlertDialog createEditBuddyDialog(final Activity caller, final UserProxy buddy) {
    final View view = LayoutInflater.from(caller).inflate(R.layout.editbuddy, null);
    final EditText nickn = (EditText) view.findViewById(R.id.edit_buddy_name);
    final TextView screenn = (TextView) view.findViewById(R.id.screen_name);

    if (buddy != null) {
      if (buddy.isGoogle()) {
        screenn.setText(buddy.getUser().getLabel());
      } else {
        screenn.setText(buddy.getUser().getAimId());
      }

      if (!buddy.getUser().getAimId().equals(buddy.getUser().getLabel())) {
        nickn.setText(buddy.getUser().getLabel());
      }
    }

    final AlertDialog ad = new AlertDialog.Builder(caller).setTitle(R.string.edit_buddy).setView(view)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // editBuddy sends a rename only when the entered nickname differs from the current
            // label.
            editBuddy(caller, buddy, nickn.getText().toString());
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();

    return ad;
  }

  /**
   * Appends the labels of AIM-editable groups to groupNames, skipping "offline", "Recent Contacts"
   * (case-insensitive), Facebook and Google groups, and returns the position of oldGroup within
   * that filtered list. Example: groups [Buddies, Offline, Family, Chat(google)] with oldGroup
   * "Family" give names [Buddies, Family] and return 1. A missing or null oldGroup returns 0; the
   * match is case-sensitive, and with duplicate labels the last match wins.
   */
  private static int getAimGroupNames(String oldGroup, List<GroupProxy> buddyGroups, List<String> groupNames) {
    int counter = 0;
    int index = 0;
    for (GroupProxy group : buddyGroups) {
      if (!group.getLabel().equalsIgnoreCase("offline") && !group.getLabel().equalsIgnoreCase("Recent Contacts")
          && !group.isFacebook() && !group.isGoogle()) {
        String newGroup = group.getLabel();
        groupNames.add(newGroup);
        if (newGroup.equals(oldGroup)) {
          index = counter;
        }
        // counter advances only for kept groups, so the index refers to the filtered list, not to
        // buddyGroups.
        counter++;
      }
    }
    return index;
  }

  /**
   * Adds the buddy to the group and, once the server add completes, applies the nickname; renaming
   * inside onCompleted ensures it runs only after the buddy exists. A null or empty aimID does
   * nothing, and an empty nickname skips the rename.
   */
  public static void addBuddy(Activity caller, String aimID, final String nickname, final String group) {
    if (!StringUtil.isNullOrEmpty(aimID)) {
      // An id made only of digits is treated as a phone number and gets "+1" prefixed; for example
      // "5551234567" becomes "+15551234567", while "joe123" is unchanged.
      if (aimID.matches("^\\d+$")) {
        aimID = "+1" + aimID;
      }
      final String finalAimID = aimID;
      Session session = Globals.getSession();
      session.getBuddyListManager().addBuddy(finalAimID, group, new AddBuddy.Listener() {
        public void onCompleted() {
          if (!StringUtil.isNullOrEmpty(nickname)) {
            Globals.getSession().getBuddyListManager().renameBuddy(finalAimID, nickname);
          }
        }
      });
    }
  }

  public static void editBuddy(Activity caller, UserProxy buddy, String nickname) {
    String aimID = buddy.getUser().getAimId();
    // A rename is sent only when a label exists and differs from the new nickname, so confirming
    // an unchanged name sends nothing; an empty nickname that differs is still sent.
    if ((buddy.getUser().getLabel() != null) && !buddy.getUser().getLabel().equals(nickname)) {
      Globals.getSession().getBuddyListManager().renameBuddy(aimID, nickname);
    }
  }

  public static AlertDialog createBlockBuddyDialog(final Activity caller, final User user) {
    String title = MessageFormat.format(caller.getString(R.string.dialog_do_you_want_to_block), user.getLabel());

    return new AlertDialog.Builder(caller).setTitle(R.string.block).setMessage(title)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            blockBuddy(caller, user);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Removing the dialog by id makes the activity rebuild it next time, so it picks up
            // the current user instead of the one cached when it was first created.
            caller.removeDialog(AimActivity.BLOCK_BUDDY_DIALOG);
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            caller.removeDialog(AimActivity.BLOCK_BUDDY_DIALOG);
          }
        }).create();
  }

  public static AlertDialog createBlockBuddyDetailsDialog(final Activity caller, final User user) {
    String title = MessageFormat.format(caller.getString(R.string.dialog_do_you_want_to_block), user.getLabel());

    return new AlertDialog.Builder(caller).setTitle(R.string.block).setMessage(title)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            MetricsApplication.event("User Details - Add to Blocked");
            Dialogs.blockBuddy(caller, user);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The details screen is told about the cancel so it can undo whatever state it set
            // when the block was requested.
            if (caller instanceof BuddyDetailsActivity) {
              ((BuddyDetailsActivity) caller).cancelBlockBuddy();
            }
            caller.removeDialog(AimActivity.BLOCK_BUDDY_DETAILS_DIALOG);
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (caller instanceof BuddyDetailsActivity) {
              ((BuddyDetailsActivity) caller).cancelBlockBuddy();
            }
            caller.removeDialog(AimActivity.BLOCK_BUDDY_DETAILS_DIALOG);
          }
        }).create();
  }

  /**
   * Blocks only when the target is not the signed-in user (AIM ids compared case-insensitively);
   * blocking yourself leaves the dialog open. A null anywhere in the session, info or id chain is
   * caught and shown as an error toast.
   */
  private static void blockBuddy(Activity caller, User user) {
    // get AIMID and block
    try {
      Session session = Globals.getSession();
      if (!session.getMyInfo().getAimId().equalsIgnoreCase(user.getAimId())) {
        session.getBuddyListManager().blockBuddy(user.getAimId());
        caller.removeDialog(AimActivity.BLOCK_BUDDY_DIALOG);
      }
    } catch (NullPointerException e) {
      Toast.makeText(Globals.sContext, R.string.block_buddy_error, Toast.LENGTH_SHORT).show();
    }
  }

  public static AlertDialog createUnblockBuddyDialog(final Activity caller, final User user) {
    String title = MessageFormat.format(caller.getString(R.string.dialog_do_you_want_to_unblock), user.getLabel());

    AlertDialog ad = new AlertDialog.Builder(caller).setTitle(R.string.menu_unblock).setMessage(title)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            unblockBuddy(caller, user);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (caller instanceof BuddyDetailsActivity) {
              ((BuddyDetailsActivity) caller).cancelBlockBuddy();
            }
            caller.removeDialog(AimActivity.UNBLOCK_BUDDY_DIALOG);
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (caller instanceof BuddyDetailsActivity) {
              ((BuddyDetailsActivity) caller).cancelBlockBuddy();
            }
            caller.removeDialog(AimActivity.UNBLOCK_BUDDY_DIALOG);
          }
        }).create();

    return ad;
  }

  private static void unblockBuddy(Activity caller, User user) {
    Session session = Globals.getSession();
    session.getBuddyListManager().unblockBuddy(user.getAimId());
    caller.removeDialog(AimActivity.UNBLOCK_BUDDY_DIALOG);
  }

  /**
   * Shared between the report dialogs and their Report buttons; it is static, so only one pending
   * report choice is held at a time and the dialog created last sets it.
   */
  private static String sReportType;

  public static AlertDialog createReportUserDialog(final Activity caller, final User user) {
    String[] report = new String[] { Globals.sRes.getString(R.string.report_spam), Globals.sRes.getString(R.string.report_abuse) };
    // Reset to spam because the single-choice list opens with item 0 (spam) checked; without this,
    // a previous abuse choice would carry over.
    sReportType = SPIMType.SPIM;
    String title = MessageFormat.format(caller.getString(R.string.dialog_do_you_want_to_report), user.getLabel());
    AlertDialog ad = new AlertDialog.Builder(caller).setTitle(title)
        .setSingleChoiceItems(report, 0, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            // Index 1 is abuse; any other index is spam.
            if (which == 1) {
              sReportType = SPIMType.ABUSE;
            } else {
              sReportType = SPIMType.SPIM;
            }
          }

        }).setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            reportUser(caller, user, sReportType);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            caller.removeDialog(AimActivity.REPORT_USER_DIALOG);
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            caller.removeDialog(AimActivity.REPORT_USER_DIALOG);
          }
        }).create();

    return ad;
  }

  /**
   * Reporting yourself is ignored. Otherwise the buddy is removed from each group it is attached
   * to, reported with the chosen type, blocked, and its conversation closed without the closing
   * toast, since a report toast follows.
   */
  private static void reportUser(Activity caller, User user, String reporttype) {
    Session session = Globals.getSession();
    BuddyListManager buddyListManager = Globals.getSession().getBuddyListManager();

    if (!session.getMyInfo().getAimId().equalsIgnoreCase(user.getAimId())) {
      caller.removeDialog(AimActivity.REPORT_USER_DIALOG);
      boolean wasReportedUserInBuddyList = false;
      // remove from buddy list and report and block
      UserProxy reportedUserProxy = buddyListManager.getUser(user.getUniqueId());
      if (reportedUserProxy != null) {
        HashMap<String, Group> groups = reportedUserProxy.getAttachedGroup();
        for (String groupName : groups.keySet()) {
          buddyListManager.removeBuddy(user.getAimId(), groupName);
          // The flag becomes true only if at least one attached group was found, which picks the
          // toast text that also mentions the deletion.
          wasReportedUserInBuddyList = true;
        }
      }
      buddyListManager.reportSPIM(user.getAimId(), reporttype);
      buddyListManager.blockBuddy(user.getAimId());

      // endConversation also finishes the caller when it is a ConversationActivity, so the toast
      // is shown after the conversation screen is closed.
      endConversation(caller, user, false);
      String toastText = MessageFormat.format(
          caller.getString(wasReportedUserInBuddyList ? R.string.dialog_reported_deleted_toast
              : R.string.dialog_reported_toast), user.getLabel());
      showImageToast(caller, toastText, null, Toast.LENGTH_LONG);
    }
  }

  /**
   * The caller chooses the type here instead of a list; SPIM selects the spam title and text, and
   * any other value uses the abuse wording.
   */
  public static AlertDialog createReportUnknownUserDialog(final Activity caller, final User user, String reportType) {

    sReportType = reportType;
    String title;
    String message;

    if (sReportType.equals(SPIMType.SPIM)) {
      title = Globals.sRes.getString(R.string.report_spam);
      message = MessageFormat.format(caller.getString(R.string.unknown_buddy_spam_dialog), user.getLabel());
    } else {
      title = Globals.sRes.getString(R.string.report_abuse);
      message = MessageFormat.format(caller.getString(R.string.unknown_buddy_abuse_dialog), user.getLabel());
    }

    AlertDialog ad = new AlertDialog.Builder(caller).setTitle(title).setMessage(message)
        .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            reportUnknownUser(caller, user, sReportType);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Uses the literal dialog id 16, which must match the id the caller used when showing
            // this dialog, or removal has no effect.
            caller.removeDialog(16);
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            caller.removeDialog(16);
          }
        }).create();

    return ad;
  }

  /**
   * Same report, remove and block sequence as reportUser, but it does not remove a dialog and
   * finishes the caller when it is an UnknownBuddyActivity, since that screen has nothing left to
   * show.
   */
  private static void reportUnknownUser(Activity caller, User user, String reporttype) {
    Session session = Globals.getSession();
    BuddyListManager buddyListManager = Globals.getSession().getBuddyListManager();

    if (!session.getMyInfo().getAimId().equalsIgnoreCase(user.getAimId())) {
      boolean wasReportedUserInBuddyList = false;
      // remove from buddy list and report and block
      UserProxy reportedUserProxy = buddyListManager.getUser(user.getUniqueId());
      if (reportedUserProxy != null) {
        HashMap<String, Group> groups = reportedUserProxy.getAttachedGroup();
        for (String groupName : groups.keySet()) {
          buddyListManager.removeBuddy(user.getAimId(), groupName);
          wasReportedUserInBuddyList = true;
        }
      }
      buddyListManager.reportSPIM(user.getAimId(), reporttype);
      buddyListManager.blockBuddy(user.getAimId());

      endConversation(caller, user, false);
      String toastText = MessageFormat.format(
          caller.getString(wasReportedUserInBuddyList ? R.string.dialog_reported_deleted_toast
              : R.string.dialog_reported_toast), user.getLabel());
      showImageToast(caller, toastText, null, Toast.LENGTH_LONG);
      if (caller instanceof UnknownBuddyActivity) {
        caller.finish();
      }
    }
  }

  public static AlertDialog createEndConversationDialog(final Activity caller, final User user) {
    String message = MessageFormat.format(caller.getString(R.string.dialog_close_conversation), user.getLabel());

    AlertDialog ad = new AlertDialog.Builder(caller).setTitle(user.getLabel()).setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Dismissed first so the dialog is gone before endConversation may finish the activity
            // that owns it.
            dialog.dismiss();
            endConversation(caller, user, true);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();

    return ad;
  }

  /**
   * Shared close path for end-conversation, report and group-chat flows: finishes a
   * ConversationActivity caller, closes the conversation by the user's unique id (null when user
   * is null), refreshes the IM list if the tab host exists, and optionally shows a toast naming
   * the user.
   */
  private static void endConversation(Activity caller, User user, boolean showToast) {

    if (caller instanceof ConversationActivity) {
      caller.finish();
    }

    Session session = Globals.getSession();
    session.getConversationManager().closeConversation((user != null) ? user.getUniqueId() : null, true);

    TabHostActivity tabHostActivity = TabHostActivity.get();
    if (tabHostActivity != null) {
      tabHostActivity.updateIMList();
    }

    if (showToast) {
      String toastText = MessageFormat.format(caller.getString(R.string.dialog_conversation_closed_toast),
          user.getLabel());

      showImageToast(caller, toastText, null, Toast.LENGTH_LONG);
    }
  }

  public static AlertDialog createClearConversationDialog(final Activity caller, final User user) {
    String message = MessageFormat.format(caller.getString(R.string.dialog_clear_conversation), user.getLabel());

    AlertDialog ad = new AlertDialog.Builder(caller).setTitle(user.getLabel()).setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Session session = Globals.getSession();
            // The conversation is closed with false here, while endConversation passes true, then
            // history and the stored conversation are cleared for non-Google users only.
            session.getConversationManager().closeConversation((user != null) ? user.getUniqueId() : null, false);

            TabHostActivity tabHostActivity = TabHostActivity.get();

            if (!user.isGoogle()) {
              Globals.getSession().getBuddyListManager().clearHistory(user.getUniqueId());
              Globals.getSession().getConversationManager().clearConversation(user.getUniqueId());
            }
            if (tabHostActivity != null) {
              tabHostActivity.updateIMList();
            }

            String toastText = MessageFormat.format(caller.getString(R.string.dialog_conversation_cleared_toast),
                user.getLabel());

            showImageToast(caller, toastText, null, Toast.LENGTH_LONG);

            // The caller is cast directly, so this dialog is meant to be created from a
            // ConversationActivity, which is told which conversation was cleared.
            ConversationActivity cv = (ConversationActivity) caller;
            cv.onConversationCleared(user.getUniqueId());
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();

    return ad;
  }

  /**
   * Wraps the toast's default text view in a horizontal LinearLayout so an optional icon can sit
   * to its left; with a null icon the result looks like a plain toast.
   */
  public static void showImageToast(Activity activity, String text, Drawable icon, int duration) {
    Toast toast = Toast.makeText(activity, text, duration);

    View textView = toast.getView();

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.HORIZONTAL);

    if (icon != null) {
      ImageView view = new ImageView(activity);
      view.setImageDrawable(icon);

      layout.addView(view);
    }

    layout.addView(textView);

    toast.setView(layout);

    // Show toast
    toast.show();

  }

  /**
   * Loads the user's buddy icon in the background and sets it on the dialog when it arrives;
   * nothing happens when the user or URL is missing.
   */
  public static void setIcon(final AlertDialog ad, final User user) {
    if ((user != null) && !StringUtil.isNullOrEmpty(user.getBuddyIconURL())) {
      ImageLoader.load(user.getBuddyIconURL(), new ImageLoader.Listener() {
        @Override
        public void onResult(String requestUrl, Bitmap image) {
          // The returned URL is compared with the user's current icon URL (ignoring case), so a
          // late result for an old icon is not applied after the icon has changed.
          if (!StringUtil.isNullOrEmpty(requestUrl) && requestUrl.equalsIgnoreCase(user.getBuddyIconURL())) {
            ad.setIcon(new BitmapDrawable(image));
          }
        }
      });
    }
  }

  public static AlertDialog createDeleteGroupDialog(final Activity caller, final String groupName) {
    return new AlertDialog.Builder(caller).setTitle(R.string.delete_group)
        .setMessage(MessageFormat.format(caller.getString(R.string.Do_U_DELETE), groupName))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Globals.getSession().getBuddyListManager().removeGroup(groupName);
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  public static AlertDialog createAddGroupDialog(final Activity caller) {
    final View addGroupview = LayoutInflater.from(caller).inflate(R.layout.group, null);
    final EditText groupname = (EditText) addGroupview.findViewById(R.id.group_name);
    return new AlertDialog.Builder(caller).setTitle(R.string.add_new_group).setView(addGroupview)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String groupToAdd = groupname.getText().toString();
            Globals.getSession().getBuddyListManager().addGroup(groupToAdd);
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  public static AlertDialog createDeleteBuddyDialog(final Activity caller, final UserProxy userProxy,
                                                    final boolean finishWhenDone) {
    // This dialog has no title, only the confirmation message naming the buddy.
    return new AlertDialog.Builder(caller).setMessage(
        MessageFormat.format(caller.getString(R.string.Do_U_DELETE), userProxy.getUser().getLabel())).setPositiveButton(
        R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Walks every custom group of the buddy list and removes the buddy from each group
            // whose host label is a key in the buddy's attached-group map, so a buddy in two
            // groups gets two remove calls.
            List<GroupProxy> buddyGroups = Globals.getSession().getBuddyListManager().getBuddyList().getCustomGroups();
            HashMap<String, Group> userGroups = userProxy.getAttachedGroup();
            // Remove the buddy from every group it is attached to.
            for (GroupProxy group : buddyGroups) {
              String groupName = group.getHostLabel();
              if (userGroups.containsKey(groupName)) {
                deleteBuddy(userProxy.getUser().getAimId(), groupName);
              }
            }

            // Finishing is for callers such as a details screen that has nothing to show once the
            // buddy is deleted.
            if (finishWhenDone) {
              caller.finish();
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    }).create();
  }

  private static void deleteBuddy(String screenname, String groupname) {
    Globals.getSession().getBuddyListManager().removeBuddy(screenname, groupname);
  }

  public static AlertDialog createEditGroupDialog(final Activity caller, final String groupName) {
    final View editGroupview = LayoutInflater.from(caller).inflate(R.layout.group, null);
    final EditText groupname = (EditText) editGroupview.findViewById(R.id.group_name);
    groupname.setText(groupName);
    return new AlertDialog.Builder(caller).setTitle(R.string.edit_group).setView(editGroupview)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String group = groupname.getText().toString();
            // Renames from the original name captured at creation to the edited text; an unchanged
            // or empty name is still sent.
            Globals.getSession().getBuddyListManager().renameGroup(groupName, group);
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  public static AlertDialog createEditPicnicDialog(final Activity caller, final String imServ,
                                                   final String picnicName, final int fieldIdToUpdate) {
    final View editGroupview = LayoutInflater.from(caller).inflate(R.layout.group, null);
    final EditText groupname = (EditText) editGroupview.findViewById(R.id.group_name);
    // The cursor is placed at the end of the prefilled name so typing appends; skipped for a null
    // or empty name.
    groupname.setText(picnicName);
    if (!StringUtil.isNullOrEmpty(picnicName)) {
      groupname.setSelection(picnicName.length());
    }

    return new AlertDialog.Builder(caller).setTitle(R.string.edit_group).setView(editGroupview)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            MetricsApplication.event("Group Settings - Edit Group Name ");
            String newPicnicName = groupname.getText().toString();
            // The rename request is sent only with a non-empty service id, but the on-screen field
            // below is updated whenever the new name is non-empty and the id is positive,
            // independent of that request.
            if (!StringUtil.isNullOrEmpty(imServ)) {
              Globals.getSession().getBuddyListManager().renamePicnic(imServ, newPicnicName);
            }
            dialog.dismiss();

            if (!StringUtil.isNullOrEmpty(newPicnicName)) {
              // A field id of 0 or less means the caller has no label to refresh.
              if (fieldIdToUpdate > 0) {
                TextView viewToUpdate = (TextView) caller.findViewById(fieldIdToUpdate);
                if (viewToUpdate != null) {
                  viewToUpdate.setText(newPicnicName);
                }
              }
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  /**
   * Same behaviour as createEditPicnicDialog but with the new-picnic layout and title, without
   * cursor placement or the metrics event.
   */
  public static AlertDialog createNewPicnicDialog(final Activity caller, final String imServ, final String picnicName,
                                                  final int fieldIdToUpdate) {
    final View newPicnicView = LayoutInflater.from(caller).inflate(R.layout.new_picnic_dlg, null);
    final EditText groupname = (EditText) newPicnicView.findViewById(R.id.group_name);
    groupname.setText(picnicName);
    return new AlertDialog.Builder(caller).setTitle(R.string.picnic_name).setView(newPicnicView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String newPicnicName = groupname.getText().toString();
            if (!StringUtil.isNullOrEmpty(imServ)) {
              Globals.getSession().getBuddyListManager().renamePicnic(imServ, newPicnicName);
            }
            dialog.dismiss();

            if (!StringUtil.isNullOrEmpty(newPicnicName)) {
              if (fieldIdToUpdate > 0) {
                TextView viewToUpdate = (TextView) caller.findViewById(fieldIdToUpdate);
                if (viewToUpdate != null) {
                  viewToUpdate.setText(newPicnicName);
                }
              }
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  public static AlertDialog createStatusTextDialog(final Activity caller, final int fieldIdToUpdate) {
    final View statusTextView = LayoutInflater.from(caller).inflate(R.layout.status_text, null);
    final EditText editText = (EditText) statusTextView.findViewById(R.id.status_text);

    return new AlertDialog.Builder(caller).setTitle(R.string.setting_status).setView(statusTextView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            MetricsApplication.event("Settings - Update Status");
            String text = editText.getText().toString();
            // Only the status text is sent, with "aim" as the last argument and null for the other
            // two; an empty text is sent as well.
            Globals.getSession().getBuddyListManager().setMyStatusReq(text, null, null, "aim");
            dialog.dismiss();

            // The caller's label is refreshed locally right away, whatever the server later does
            // with the request.
            if (fieldIdToUpdate > 0) {
              TextView viewToUpdate = (TextView) caller.findViewById(fieldIdToUpdate);
              if (viewToUpdate != null) {
                viewToUpdate.setText(text);
              }
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  public static AlertDialog createCloseAllConvDialog(final Activity caller) {
    return new AlertDialog.Builder(caller).setTitle(R.string.close_all)
        .setMessage(caller.getString(R.string.im_tab_close_all_conv))
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Only the tab host can close all conversations; from any other activity Yes just
            // dismisses.
            if (caller instanceof TabHostActivity) {
              ((TabHostActivity) caller).closeAllConversation();
            }
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        }).create();
  }

  /**
   * Owner gets the disband wording, others the leave wording. In both branches the positive button
   * only closes the dialog and the destructive action is on the negative button.
   */
  public static AlertDialog createLeavePicnicDialog(final Activity activity, final User user, boolean owner,
                                                    final boolean dismissCallerActivity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    if (owner) { // Disband
      builder.setTitle(R.string.leave_picnic_dialog_title_disband);
      builder.setMessage(R.string.leave_picnic_dialog_message_disband);
      builder.setPositiveButton(R.string.leave_picnic_dialog_positive_button_disband,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.removeDialog(AimActivity.LEAVE_PICNIC_DIALOG);
            }
          });
      builder.setNegativeButton(R.string.leave_picnic_dialog_negative_button_disband,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.removeDialog(AimActivity.LEAVE_PICNIC_DIALOG);
              ConversationManager conversationManager = Globals.getSession().getConversationManager();
              // Disbanding deletes the whole group chat by the user's imServ id, or with null when
              // user is null.
              conversationManager.deleteIMServ((user != null) ? user.getImServID() : null);

              // Closed without a toast, then the launcher shortcut named after the chat is removed
              // and the IM list refreshed.
              endConversation(activity, user, false);

              if (user != null) {
                removeChatShortcut(user.getLabel());
              }

              TabHostActivity tabHostActivity = TabHostActivity.get();
              if (tabHostActivity != null) {
                tabHostActivity.updateIMList();
              }

              // RESULT_OK lets the activity that started this one know the chat was left and it
              // should update.
              if (dismissCallerActivity) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
              }
            }
          });
    } else { // Leave
      builder.setTitle(R.string.leave_picnic_dialog_title_leave);
      builder.setMessage(R.string.leave_picnic_dialog_message_leave);
      builder.setPositiveButton(R.string.leave_picnic_dialog_positive_button_leave,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.removeDialog(AimActivity.LEAVE_PICNIC_DIALOG);
            }
          });
      builder.setNegativeButton(R.string.leave_picnic_dialog_negative_button_leave,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.removeDialog(AimActivity.LEAVE_PICNIC_DIALOG);
              ConversationManager conversationManager = Globals.getSession().getConversationManager();
              String imServId = null;
              String aimId = null;
              if (user != null) {
                imServId = user.getImServID();
                // Leaving removes only the signed-in user from the group chat; with a null user
                // both ids stay null and are still passed to removeIMServMember.
                aimId = Globals.getSession().getUser().getAimId();
              }
              conversationManager.removeIMServMember(imServId, aimId);

              endConversation(activity, user, false);

              if (user != null) {
                removeChatShortcut(user.getLabel());
              }

              TabHostActivity tabHostActivity = TabHostActivity.get();
              if (tabHostActivity != null) {
                tabHostActivity.updateIMList();
              }

              if (dismissCallerActivity) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
              }
            }
          });
    }
    return builder.create();
  }

  /**
   * Broadcasts the launcher uninstall-shortcut action describing the shortcut by a VIEW intent for
   * ConversationActivity and the given label; it uses the application context, so it needs no
   * activity.
   */
  static void removeChatShortcut(String label) {
    Intent shortcutInt = new Intent(Globals.sContext, ConversationActivity.class);
    shortcutInt.setAction(Intent.ACTION_VIEW);
    Intent addInt = new Intent();
    addInt.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutInt);
    addInt.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
    addInt.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
    Globals.sContext.sendBroadcast(addInt);
  }

  /**
   * Callback for dialogs that report a confirmed action back to the caller, passing the dialog id.
   */
  public static interface Listener {
    void onPositiveAction(int dialogId);
  }

  public static void createKickUserDialog(final Activity activity, final User fromPicnic, final User userToDelete,
                                          final Listener listener) {
    // Returns without showing anything when either user is missing.
    if (fromPicnic == null || userToDelete == null) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(MessageFormat.format(activity.getString(R.string.DO_U_KICK_TITLE), userToDelete.getLabel()))
        .setMessage(MessageFormat.format(activity.getString(R.string.DO_U_KICK), userToDelete.getLabel()))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            MetricsApplication.event("Group Settings - Kick Member");
            dialog.dismiss();
            ConversationManager conversationManager = Globals.getSession().getConversationManager();
            String imServId = fromPicnic.getImServID();
            String aimId = userToDelete.getAimId();
            // Removes the member by the chat's imServ id and the member's AIM id, then refreshes
            // the IM list before telling the listener.
            conversationManager.removeIMServMember(imServId, aimId);

            TabHostActivity tabHostActivity = TabHostActivity.get();
            if (tabHostActivity != null) {
              tabHostActivity.updateIMList();
            }

            // The listener is called without a null check, so callers must pass one.
            listener.onPositiveAction(AimActivity.KICK_USER_DIALOG);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();

          }
        });
    // Unlike the other create methods, this builds and shows the dialog itself and returns
    // nothing.
    builder.create().show();
  }

  /**
   * Creates a dialog which lets the user pick how to upload a photo (from the gallery or by taking a new one with the
   * camera).
   */
  public static AlertDialog uploadPhotoDialog(final Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.upload_photo);

    return builder.setItems(R.array.imagePickerChoices, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int option) {
        // option is the tapped position in R.array.imagePickerChoices, compared with the IMAGE_*
        // constants above.
        switch (option) {
          case IMAGE_GALLERY:
            // Uses media store stream API for upload the photos from gallery
            AIMUtils.selectPicturesFromMediaStore(activity, TabHostActivity.IMAGE_GALLERY_ACTIVITY, null);
            break;

          case IMAGE_CAMERA:
            // Class names are compared exactly, so only GuestActivity itself counts as the
            // group-settings screen, not a subclass.
            if (activity.getClass().getName().equals(GuestActivity.class.getName())) {
              MetricsApplication.event("Group Settings - Edit Icon (Use Camera)");
            } else {
              MetricsApplication.event("Settings - Edit Buddy Icon (Use Camera)");
            }
            // uses camera intent for getting the photos from camera
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(camera, TabHostActivity.IMAGE_CAMERA_ACTIVITY);
            break;
          default:
            break;
        }
      }
    }).create();
  }

  public static AlertDialog createSessionEndedDialog(final Activity caller) {
    final String title = caller.getString(R.string.session_ended);
    return new AlertDialog.Builder(caller).setTitle(title).setMessage(caller.getString(R.string.session_ended_message))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setOnCancelListener(new OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    }).create();
  }

  /**
   * Pairs a button label with a view click action for createAlertDialog; a null action is allowed
   * and just dismisses.
   */
  public static class DialogButton {
    private String label;
    private OnClickListener action;

    public DialogButton(String buttonLabel, OnClickListener buttonAction) {
      setLabel(buttonLabel);
      setAction(buttonAction);
    }

    public void setLabel(String buttonLabel) {
      label = buttonLabel;
    }

    public void setAction(OnClickListener buttonAction) {
      action = buttonAction;
    }

    public String getLabel() {
      return label;
    }

    public OnClickListener getAction() {
      return action;
    }
  }

  /**
   * Builds a dialog from a custom layout with one button per DialogButton, added in argument
   * order; with no buttons it can only be closed by cancelling, and only when cancelable is true.
   */
  public static AlertDialog createAlertDialog(final Context context, boolean cancelable, String message,
                                              DialogButton ... buttons) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View dialogLayout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_layout, null);
    builder.setView(dialogLayout);
    builder.setCancelable(cancelable);

    TextView text = (TextView) dialogLayout.findViewById(R.id.dialog_message);
    final LinearLayout buttonGroup = (LinearLayout) dialogLayout.findViewById(R.id.button_group);
    // Created before the loop so each button's listener can capture the dialog and dismiss it.
    final AlertDialog alertDialog = builder.create();
    text.setText(message);
    text.setTypeface(Globals.sAdelleSans_Regular);

    for (final DialogButton button : buttons) {
      Button buttonView = (Button) LayoutInflater.from(context).inflate(R.layout.alert_dialog_button, null);
      // Each click runs the button's own action first, if any, then dismisses, so an action never
      // needs to close the dialog itself.
      final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (button.getAction() != null) {
            button.getAction().onClick(v);
          }
          alertDialog.dismiss();
        }
      };
      buttonView.setOnClickListener(clickListener);
      buttonView.setText(button.getLabel());
      buttonView.setTypeface(Globals.sAdelleSans_Regular);
      buttonGroup.addView(buttonView);
    }

    return alertDialog;
  }
}
