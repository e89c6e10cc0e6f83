package com.lanravo.util;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps track of the match the game is playing, so a match whose result never arrived can be
 * aborted later, and offers to resend a score the server did not take.
 * <p/>
 * The match becomes pending when it is handed to the game and stops being pending when the game
 * reports a score or aborts. One still pending at the next launch was left by a game that stopped
 * mid-match, such as after a crash.
 */
public class ReportScoreUtils {

    private static final String TAG = "ReportScoreUtils";

    /**
     * Marks the current match, with the signed-in user, as pending.
     */
    public static void setPendingMatch(Activity activity) {
        // The user is stored with the match, so the later abort is sent for the player who played
        // it even if someone else signs in meanwhile.
        User user = LanravoUserPreferences.instance(activity).getUser();
        LanravoPreferences.instance(activity).setPendingMatch(user, LanravoContext.getCurrentMatch());
    }

    public static void clearPendingMatch() {
        // The preferences exist once the SDK has been launched; before that nothing is pending.
        LanravoPreferences prefs = LanravoPreferences.instance();
        if (prefs != null) {
            prefs.setPendingMatch(null, null);
        }
    }

    /**
     * Aborts a match left pending on the server, the way Lanravo.abortMatch would have. It stays
     * pending only when the server could not be reached, so the next launch tries again.
     */
    public static void abortPendingMatch(Activity activity) {
        // Null when nothing is pending.
        Pair<User, Match> pending = LanravoPreferences.instance(activity).getPendingMatch();
        if (pending == null) {
            return;
        }
        User user = pending.first;
        Match match = pending.second;
        Player player = match.getPlayerByUser(user);
        if (player == null) {
            ContraUtils.log(TAG, "e", "Pending match " + match.getId() + " has no player for the user");
            // Cleared, since a match without this user's player can never be aborted and would
            // otherwise be retried at every launch.
            clearPendingMatch();
            return;
        }

        UserApi.MatchPatch matchPatch = new UserApi.MatchPatch();
        matchPatch.state = "ABORTED";
        // The same idempotency key MatchManager.abort sends, so an abort that already reached the
        // server is not applied twice.
        String idempotencyKey = "SUBMIT-" + match.getId() + "-" + player.getId() + "-ABORT-" + matchPatch.state;
        final String matchId = match.getId();
        ContraUtils.log(TAG, "i", "Aborting pending match " + matchId);
        ApiClient.getInstance(activity).user().updateScore(user.getId(), matchId, player.getId(),
                idempotencyKey, matchPatch, new Callback<HashMap>() {
                    @Override
                    public void success(HashMap result, Response response) {
                        ContraUtils.log(TAG, "i", "Aborted pending match " + matchId);
                        // Cleared only after the server confirmed, so a launch that ends before
                        // the reply tries again.
                        clearPendingMatch();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ContraUtils.log(TAG, "e", error, "Could not abort pending match " + matchId);
                        // Only an unreachable server keeps the match pending; an HTTP or other
                        // error means a retry would fail the same way.
                        if (error.getKind() != RetrofitError.Kind.NETWORK) {
                            clearPendingMatch();
                        }
                    }
                });
    }

    /**
     * Tells the player the score (or, for a null score, the abort) did not reach the server and
     * offers to send it again. Shown over the home screen; without one there is nowhere to ask.
     */
    public static void showRetryDialog(final User user, final Match match, final BigDecimal score) {
        // Null when the home screen is not running; the retry is then lost and only logged.
        final HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity == null) {
            ContraUtils.log(TAG, "e", "No home screen to offer a retry of match " + match.getId());
            return;
        }
        homeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeneralAlertDialog retryDialog = GeneralAlertDialog.newInstance(
                        R.string.skz_connection_problem, R.string.skz_general_error_msg, R.string.skz_ok);
                // The button settings and listener are static on the dialog class, so both are set
                // for this dialog.
                GeneralAlertDialog.setShowOkButton(true);
                GeneralAlertDialog.setShowCancelButton(true);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        MatchManager matchManager = new MatchManager(homeActivity);
                        // A null score stands for an abort, as in the method comment.
                        if (score == null) {
                            matchManager.abort(user, match);
                        } else {
                            matchManager.submit(user, match, score);
                        }
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        ContraUtils.log(TAG, "i", "Player declined to resend match " + match.getId());
                    }
                });
                // Shown on the UI thread, as fragment transactions require.
                retryDialog.show(homeActivity.getSupportFragmentManager());
            }
        });
    }
}
