package com.syvavex.base.utils;

import android.content.Intent;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

/** Invites friends through whatever app the user picks in Android's share sheet. */
public class Sharing {
    public static void inviteFacebookFriends() {
        BaseApplication app = BaseApplication.getInstance();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, app.getString(R.string.sharing_invitation));
        Intent chooser = Intent.createChooser(send, null);
        // Started from the application, not an activity, so it needs a task of its own.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(chooser);
    }
}
