/*
 * Shows a push message as a banner fragment that slides in at the top of a container and removes
 * itself after a timed delay. The host adds it through show(); onCreate reads the message from the
 * arguments and prepares a Handler and a dismiss Runnable. onCreateView chooses a chat or plain
 * layout, themes it, fills it and starts the auto-dismiss timer. A tap or an upward fling ends it
 * early through the optional NotificationCallback, which is taken from the attaching context, and
 * every removal goes through dismissToastView.
 */
package com.lanravo.fragment.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * Dialog that displays information in text format to inform the user of upcoming or live in-app updates
 */
public class InAppNotification extends OverlayDialogFragment {
    public static final String                  IN_APP_NOTIFICATION          = "InAppNotification";
    public static final String                  ARG_PUSH_MSG                 = "push_message";
    /**
     * Keys for the two client properties read once in the static initializer below.
     */
    public static final String                  DISPLAY_LENGTH_CLIENT_KEY    = "inAppNotifications.displayLength";
    public static final String                  DISPLAY_INTERVAL_CLIENT_KEY  = "inAppNotifications.displayInterval";
    /**
     * Assigned only in the static block, in milliseconds, because DISPLAY_LENGTH is passed
     * straight to Handler.postDelayed.
     */
    public static final int                     DISPLAY_LENGTH;
    public static final int                     DISPLAY_INTERVAL;
    private PushMessage                         mMessage;
    private Handler                             mHandler;
    private Runnable                            mDismissRunnable;
    private NotificationCallback                mCallback;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a PushMessage under ARG_PUSH_MSG, because every later step reads
        // fields of mMessage.
        mMessage = getArguments().getParcelable(ARG_PUSH_MSG);
        // The Handler and Runnable are kept as fields so that dismissEarly can cancel exactly the
        // pending dismiss that onCreateView posted.
        mHandler = new Handler();
        mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissToastView();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host context implements NotificationCallback;
        // otherwise it stays null, and taps and flings then just dismiss or do nothing.
        if (context instanceof NotificationCallback) {
            mCallback = (NotificationCallback) context;
        }
    }

    static {
        // Runs once, when the class is loaded, so a later change to these properties has no effect
        // on notifications shown afterwards.
        int displayLength = LanravoPreferences.getIntClientProperty(DISPLAY_LENGTH_CLIENT_KEY);
        int displayInterval = LanravoPreferences.getIntClientProperty(DISPLAY_INTERVAL_CLIENT_KEY);

        // A property value of -1 falls back to 5000 ms shown and 2000 ms interval; any other
        // value, including 0, is used as is.
        DISPLAY_LENGTH = displayLength == -1 ? 5000 : displayLength;
        DISPLAY_INTERVAL = displayInterval == -1 ? 2000 : displayInterval;
    }

    public static void show(InAppNotification notification, FragmentManager manager, @IdRes int fragmentContainer) {
        // A null manager or notification is silently ignored rather than throwing.
        if (manager == null || notification == null) {
            return;
        }
        // commitAllowingStateLoss lets the banner be added even after the host has saved its
        // state, at the cost of the transaction possibly being lost on restore.
        manager.beginTransaction()
                .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                .add(fragmentContainer, notification)
                .commitAllowingStateLoss();
    }

    /**
     * Display text information regarding incoming or live in-app events
     * @param inflater The LayoutInflater object that can be used to inflate any views
     * @param container The parent view that the fragment's UI should be attached to
     * @param savedInstanceState A mapping from String keys to various Parcelable values
     * @return View for the fragment UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The action is compared ignoring case, so "SHOWCHAT" also selects the chat layout; the
        // message must carry a non-null action.
        boolean chatNotification = mMessage.action.equalsIgnoreCase("showChat");
        if (chatNotification) {
            view = inflater.inflate(R.layout.fragment_chat_in_app_notification, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_in_app_notification, container, false);
        }
        themeViews(view, chatNotification);
        setTextContent(view, chatNotification);
        addTouchListener(view);
        // The timer starts only once the view exists, so the display length is counted from when
        // the banner is built.
        mHandler.postDelayed(mDismissRunnable, DISPLAY_LENGTH);
        return view;
    }

    /**
     * Only the chat layout is themed; the plain layout keeps the colors defined in its XML.
     */
    private void themeViews(View view, boolean chatNotification) {
        if (chatNotification) {
            LinearLayout header = byId(view, R.id.skz_chat_notification_header);
            ImageView     icon   = byId(view, R.id.skz_notification_icon);
            TextView      title  = byId(view, R.id.skz_chat_notification_header_text);
            LinearLayout  chatMsgContainer = byId(view, R.id.skz_chat_notification_message_container);
            TextView      chatSender = byId(view, R.id.skz_notification_title);
            TextView      chatMessage = byId(view, R.id.skz_notification_message);

            // header background view color
            header.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor(getContext()));
            // Icon background and color
            Drawable drawable = icon.getBackground();
            // The icon's background is lightened from the primary color with LIGHTEN mode, so it
            // stands out against the header painted with the unlightened primary color.
            drawable.setColorFilter(LanravoStyleManager.lightenColor(
                    ThemeStyleManager.getViewPrimaryColor(getContext())), PorterDuff.Mode.LIGHTEN);
            icon.setBackground(drawable);
            icon.setColorFilter(ThemeStyleManager.getTabHighlightColor(getContext()));
            // Themed Title
            title.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));
            // Chat Message Display Info
            chatMsgContainer.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor(getContext()));
            chatSender.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
            chatMessage.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        }
    }

    private void setTextContent(View inAppNotificationView, boolean chatNotification) {
        // Both layouts share the title, icon and message ids; in the chat layout the title id is
        // the sender line.
        TextView title = byId(inAppNotificationView, R.id.skz_notification_title);
        ImageView icon = byId(inAppNotificationView, R.id.skz_notification_icon);
        title.setText(mMessage.title);
        TextView message = byId(inAppNotificationView, R.id.skz_notification_message);

        // A null message body hides its view instead of showing empty text.
        if (mMessage.message != null) {
            message.setText(mMessage.message);
        } else {
            message.setVisibility(View.GONE);
        }
        // Show icon if provided by message payload
        if (mMessage.icon > 0 && !chatNotification) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s",
                    getResources().getResourceEntryName(mMessage.icon)));
            icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
        } else if (!chatNotification) {
            icon.setVisibility(View.GONE);
        }
    }

    private void addTouchListener(View inAppToastView) {
        LinearLayout inAppNotification = byId(inAppToastView, R.id.skz_notification_root);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        inAppNotification.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, including the initial down, so the
                // GestureDetector sees the whole gesture and can report taps and flings.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        /**
         * Taps are read as soon as the finger is released and navigation passes to the callback
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.i(IN_APP_NOTIFICATION, "onSingleTapUp: Initiate Deep Linking");
            // A tap does nothing unless there is a callback and the message has a navigation
            // target.
            if (mCallback != null && mMessage.navigation != null) {
                mCallback.navigatePushMessage(mMessage);
                mCallback.notifDismissedEarly();
                // Clearing the callback after navigating stops a second tap from navigating or
                // reporting the early dismissal again.
                mCallback = null;
                dismissToastView();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // event1 is the down point, so a positive difference means an upward swipe; for
            // example, a start at y=300 and an end at y=100 gives 200, which must exceed the
            // minimum distance, and the vertical speed must also pass the threshold.
            if (event1.getY() - event2.getY() > HomeActivity.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > HomeActivity.SWIPE_THRESHOLD_VELOCITY) {
                if (mCallback != null) {
                    mCallback.notifDismissedEarly();
                }
                dismissToastView();
            }
            return false;
        }
    };

    public void dismissToastView() {
        // Removal goes through HomeActivity's fragment manager, not the manager passed to show,
        // and is skipped when that activity or its manager is unavailable.
        if (HomeActivity.getHomeActivity() == null || HomeActivity.getHomeActivity().getSupportFragmentManager() == null) {
            return;
        }
        HomeActivity.getHomeActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                .remove(this)
                .commitAllowingStateLoss();
    }

    /**
     * Cancels the pending auto-dismiss timer and removes the notification right away.
     */
    public void dismissEarly() {
        // Removing the pending Runnable first keeps the timer from issuing a second remove after
        // this one.
        mHandler.removeCallbacks(mDismissRunnable);
        dismissToastView();
    }

    /**
     * Activity/Client implements this if they wish to hear if a notification was navigated away from early, the PushMessage
     * with the notification information is passed if so
     */
    public interface NotificationCallback {
        /**
         * Called with the full message so the host can navigate to its target.
         */
        void navigatePushMessage(PushMessage message);

        /**
         * Called for a tap that navigates and for a qualifying fling, but not when the timer ends
         * the banner.
         */
        void notifDismissedEarly();
    }
}
