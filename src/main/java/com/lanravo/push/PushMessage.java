/*
 * Carries one push through the SDK as a Parcelable. parsePush turns the raw payload map into a
 * PushMessage, which then travels in Intent extras to PushRoutingService and on to HomeActivity.
 * Icons come from the app's own application info. The badge count is -1 when the payload has no
 * badge key, and PushRoutingService only updates the home screen badge when the count is zero or
 * more. A deep link URL's host becomes the action, and known actions are mapped to a Navigation
 * value.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class PushMessage implements Parcelable {
    public static final String PUSH_MESSAGE = "PushMessage";
    private static final String MESSAGE = "message";
    public static final String ACTION = "action";
    private static final String DEEP_LINK_URL = "deepLinkUrl";
    public static final String BADGE = "badge";
    private static final String TITLE = "title";

    public String id;
    public String title;
    public String message;
    public String action;
    public String navigation;

    public String deepLinkUrl;
    public int icon;
    public int smallIcon;
    public int badgeCount;

    /**
     * deepLinkUrl starts as an empty string rather than null. parsePush passes "" as the action,
     * so action stays "" when the payload has no deep link key.
     */
    public PushMessage(String action) {
        deepLinkUrl = "";
        this.action = action;
    }

    /**
     * This function converts (transform) the {@link java.util.Map} into {@link com.lanravo.push.PushMessage}.
     */
    static PushMessage parsePush(Context context, Map<String, String> pushPayload) {

        PushMessage message = new PushMessage("");

        // Getting the icon from the application
        try {
            // If the package lookup throws NameNotFoundException, icon and smallIcon stay 0.
            // PushListenerService.handlePushIcon later replaces a 0 icon with the application
            // icon.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
            message.smallIcon = message.icon = appInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Check the Badge Number
        message.badgeCount = pushPayload.containsKey(PushMessage.BADGE) ? Integer.parseInt(pushPayload.get(PushMessage.BADGE)) : -1;

        // set title
        message.title = pushPayload.get(PushMessage.TITLE);

        // set message
        message.message = pushPayload.get(PushMessage.MESSAGE);

        // set Push ID. It is currently not set.
        message.id = "";

        // Did the user provided action?
        if (pushPayload.keySet().contains(PushMessage.DEEP_LINK_URL)) {
            message.deepLinkUrl = pushPayload.get(PushMessage.DEEP_LINK_URL);
            Uri deepLink = Uri.parse(message.deepLinkUrl);
            message.action = deepLink.getHost();

            // Fall back to the plain "chat" action value
            if (message.action == null && pushPayload.get(PushMessage.ACTION) != null && pushPayload.get(PushMessage.ACTION).equalsIgnoreCase("chat")) {
                message.action = Type.SHOW_CHAT;
            }

            // This null check is required because a switch on a null String throws
            // NullPointerException.
            if (message.action != null) {
                // A host that matches no Type constant leaves navigation null, while action keeps
                // that host string.
                switch (message.action) {
                    case Type.SHOW_CHAT:
                        message.navigation = Navigation.CHAT;
                        break;
                    case Type.SHOW_LEADERBOARDS:
                        message.navigation = Navigation.LEADERBOARD;
                        break;
                    case Type.SHOW_STORE:
                        message.navigation = Navigation.STORE;
                        break;
                    case Type.SHOW_TROPHIES:
                        message.navigation = Navigation.TROPHY;
                        break;
                    case Type.SHOW_INVITE_FRIENDS:
                        message.navigation = Navigation.INVITE;
                        break;
                    case Type.SHOW_MATCH:
                        message.navigation = Navigation.TOURNAMENT;
                        break;
                    case Type.GET_PROMO:
                        message.navigation = Navigation.PROMO;
                        break;
                }
            }
        }

        return message;
    }


    /**
     * Returns a readable summary of the push message.
     */
    @Override
    public String toString() {
        // Only message and deepLinkUrl are replaced with "None". A null action, title or
        // navigation prints as "null".
        String mesString = message != null ? message : "None";
        String deepString = deepLinkUrl != null ? deepLinkUrl : "None";
        return String.format("%s[%s]: %s | Content: %s: %s | Deep: %s | Badge: %s",
                action, id, navigation, title, mesString, deepString, String.valueOf(badgeCount));
    }

    //-- Internal --//
    public static class Type {
        /**
         * These values are the deep link hosts that parsePush recognises, with SHOW_CHAT also
         * reachable through the "chat" fallback.
         */
        static final String SHOW_STORE = "showStore";
        public static final String SHOW_CHAT = "showChat";
        static final String SHOW_TROPHIES = "showTrophies";
        static final String SHOW_LEADERBOARDS = "showLeaderboards";
        static final String SHOW_INVITE_FRIENDS = "showInviteFriend";
        static final String SHOW_MATCH = "matchSelect";
        static final String GET_PROMO = "redeemPromoCode";
    }

    /**
     * These are the values parsePush stores in navigation, one for each Type constant.
     */
    public static class Navigation {

        public static final String STORE = "store";
        public static final String CHAT = "chat";
        public static final String LEADERBOARD = "leaderboard";
        public static final String TROPHY = "trophies";
        public static final String INVITE = "invite";
        public static final String TOURNAMENT = "tournament";
        public static final String PROMO = "promo";
    }

    //-- Parcelable --//

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (action, id, icon, badgeCount, smallIcon, title, message, navigation,
        // deepLinkUrl) must match the read order in CREATOR exactly. Otherwise fields are read
        // into the wrong members.
        dest.writeString(action);
        dest.writeString(id);
        dest.writeInt(icon);
        dest.writeInt(badgeCount);
        dest.writeInt(smallIcon);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(navigation);
        dest.writeString(deepLinkUrl);
    }

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {

            // The action is read first because the constructor takes it. The constructor's ""
            // deepLinkUrl is then overwritten by the last read.
            String action = in.readString();
            PushMessage p = new PushMessage(action);
            p.id = in.readString();
            p.icon = in.readInt();
            p.badgeCount = in.readInt();
            p.smallIcon = in.readInt();
            p.title = in.readString();
            p.message = in.readString();
            p.navigation = in.readString();
            p.deepLinkUrl = in.readString();
            return p;
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
