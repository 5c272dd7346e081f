/*
 * Front end for buddy-list actions. Each method builds one transaction from its arguments and
 * calls execute on it: add, remove or rename a buddy or group, set status, block, unblock, report,
 * or upload an icon. The buddy add, remove and rename methods read the transaction's request id
 * before executing and return it, so callers can match later results to the request.
 * setMyBuddyIcon is the only method with logic of its own: it decodes the image, shrinks it to at
 * most 64 pixels a side, compresses it to JPEG and uploads the bytes.
 */
package com.garrobex.mobile.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.transactions.AddBuddy;
import com.garrobex.mobile.aim.transactions.AddGroup;
import com.garrobex.mobile.aim.transactions.RemoveBuddy;
import com.garrobex.mobile.aim.transactions.RemoveGroup;
import com.garrobex.mobile.aim.transactions.RenameBuddy;
import com.garrobex.mobile.aim.transactions.RenameGroup;
import com.garrobex.mobile.aim.transactions.ReportSPIM;
import com.garrobex.mobile.aim.transactions.SetPermitDeny;
import com.garrobex.mobile.aim.transactions.SetStatus;
import com.garrobex.mobile.aim.transactions.UploadExpression;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BuddyListManagerBase {

    /** A reference to the AOL session */
    protected Session mSession;

    /** The event manager */
    protected EventManager mEventManager;

    public BuddyListManagerBase() {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
    }

    public void cleanup() {

    }

    public int addBuddy(final String screenname, final String groupname)
    {
        // Create the add buddy transaction
        AddBuddy addBuddy = new AddBuddy(screenname,groupname);
        // Read before execute, so the id is in hand whatever execute then does with the
        // transaction.
        int requestId = addBuddy.getRequestId();

        // Execute the transaction
        addBuddy.execute();

        return requestId;
    }

    /**
     * Call this to add a buddy to the given group name.
     * 
     * @param screenname the screenname to add
     * @param groupName the groupName to add
     * @param locationGroup true if this is a location group, false otherwise
     * @return the request id
     */
    public int addBuddy(final String screenname, final String groupName, boolean locationGroup) {
        // Create the add buddy transaction
        AddBuddy addBuddy = new AddBuddy(screenname, groupName, locationGroup);
        // Same pattern as above, with the location-group flag passed through to AddBuddy.
        int requestId = addBuddy.getRequestId();

        // Execute the transaction
        addBuddy.execute();

        return requestId;
    }

    /**
     * Call this to add a buddy to the given group name with an addBuddy listener.
     * 
     * @param screenname the screenname to add
     * @param groupname the groupname to add
     * @param listener the add buddy listener
     * @return the request id
     */
    public int addBuddy(final String screenname, final String groupname, AddBuddy.Listener listener) {
        // Create the add buddy transaction
        AddBuddy addBuddy = new AddBuddy(screenname, groupname, listener);
        // Same pattern, with the listener given to AddBuddy for its result callback.
        int requestId = addBuddy.getRequestId();

        // Execute the transaction
        addBuddy.execute();

        return requestId;
    }

    public int removeBuddy(final String screenname, final String groupname) {
        // Create remove buddy transaction
        RemoveBuddy removeBuddy = new RemoveBuddy(screenname, groupname);
        // Returned so callers can match the removal result to this request.
        int requestId = removeBuddy.getRequestId();

        // Execute the transaction
        removeBuddy.execute();

        return requestId;
    }

    public int renameBuddy(final String screenname, final String nickname) {
        // Create the rename buddy transaction
        RenameBuddy renameBuddy = new RenameBuddy(screenname, nickname);
        int requestId = renameBuddy.getRequestId();

        // Execute the transaction
        renameBuddy.execute();

        return requestId;
    }

    /**
     * Builds a UserEvent carrying the media ids and a User made from the session user with the new
     * status message. That event goes to SetStatus together with the location id and push-services
     * string.
     */
    public void setMyStatusReq(String statusMsg, List<String> mediaIds, String locationId, String pushServices) {
        UserEvent userEvent = new UserEvent();

        userEvent.setStatusMediaIds(mediaIds);

        User user = new User(mSession.getUser());

        user.setStatusMessage(statusMsg);

        userEvent.setUser(user);

        SetStatus status = new SetStatus(userEvent, locationId, pushServices);
        status.execute();
    }

    public void addGroup(final String groupname) {
        AddGroup addGroup = new AddGroup(groupname);
        addGroup.execute();
    }

    public void removeGroup(final String groupname) {
        RemoveGroup removeGroup = new RemoveGroup(groupname);
        removeGroup.execute();
    }

    public void renameGroup(final String oldGroup, final String newGroup) {
        RenameGroup renameGroup = new RenameGroup(oldGroup, newGroup);
        renameGroup.execute();
    }

    public void blockBuddy(final String screenname) {
        // The event carries the result name "buddyBlockedResult" and a one-item block list;
        // unblockBuddy mirrors this with a removal list.
        PermitDenyEvent event = new PermitDenyEvent("buddyBlockedResult", screenname);
        event.setPdBlock(new String[] {
            screenname
        });

        SetPermitDeny blocker = new SetPermitDeny(event, screenname);

        blocker.execute();
    }

    public void unblockBuddy(final String screenname) {
        PermitDenyEvent event = new PermitDenyEvent("buddyUnblockedResult", screenname);
        event.setPdBlockRemove(new String[] {
            screenname
        });

        SetPermitDeny unblocker = new SetPermitDeny(event, screenname);

        unblocker.execute();
    }

    public void reportSPIM(final String screenname, final String reporttype) {
        ReportSPIM report = new ReportSPIM(screenname, reporttype, null);
        report.execute();
    }

    @SuppressWarnings("unused")
    public boolean setMyBuddyIcon(Uri imageUri) {
        boolean success = false;
        try {
            Bitmap im;
            Bitmap resized_bm;
            int imageHeightWidth;
            // 16 KB scratch buffer reused by the decoder for both decode passes below.
            byte[] tempStorage = new byte[16384];
            int width;
            int height;

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inTempStorage = tempStorage;
            // The first pass reads only the dimensions into options; im gets the real bitmap from
            // the second decode.
            options.inJustDecodeBounds = true;
            im = BitmapFactory.decodeStream(
                    Globals.sContext.getContentResolver().openInputStream(imageUri), null,
                    options);
            width = options.outWidth;
            height = options.outHeight;

            // The longer side decides whether and how much to scale.
            imageHeightWidth = Math.max(height, width);
            options.inJustDecodeBounds = false;

            if (imageHeightWidth > 64) {
                // Integer sample size: a 300 by 200 image gives 300 / 64 = 4, so the decoder reads
                // a reduced image, and the float scaling sets the targets to about 64 by 42.
                options.inSampleSize = imageHeightWidth / 64;
                // Keep the aspect ratio while scaling the larger side down to 64
                float scalingFactor = (float) 64 / imageHeightWidth;
                width = (int) (scalingFactor * width);
                height = (int) (scalingFactor * height);
            }
            // The stream is reopened because the first pass consumed it; this pass decodes the
            // subsampled pixels.
            im = BitmapFactory.decodeStream(
                    Globals.sContext.getContentResolver().openInputStream(imageUri), null,
                    options);
            // For images over 64 the larger side becomes 64, so the 300 by 200 example is scaled
            // to a 64 by 64 square; smaller images keep their original longer side.
            imageHeightWidth = Math.max(height, width);

            resized_bm = Bitmap.createScaledBitmap(im, imageHeightWidth, imageHeightWidth, false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 90 into an in-memory buffer that becomes the upload
            // payload.
            resized_bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

            UploadExpression upload = new UploadExpression(bytes.toByteArray());
            upload.execute();
            // True means the upload transaction was started, not that it finished.
            success = true;
        } catch (Exception ex) {
            // Any failure, such as an unreadable URI or a failed decode, is logged and reported as
            // false.
            Log.e("libLifestream", ex.getMessage(), ex);
        }
        return success;
    }
}
