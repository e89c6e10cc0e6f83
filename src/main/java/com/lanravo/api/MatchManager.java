/*
 * Reads stored matches and players from the local database and submits finished or aborted matches
 * through the user API. A submit shows a progress dialog and raises a static posting flag that
 * LanravoCallback checks before showing its generic error dialog. On success the server's result
 * map, plus the submitted score, goes to HomeActivity. A failed call, or a match without the
 * user's player, shows a retry dialog and posts a MatchEvent.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.lanravo.activity.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ReportScoreUtils;
import com.squareup.otto.Bus;

import io.vokal.soong.CursorObjectIterator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchManager {

  public static final Bus EVENTS = new Bus();
  private LanravoDBHelper mDb;
  private ApiClient mClient;

  public MatchManager(Context context) {
    mClient = ApiClient.getInstance(context);
    mDb = LanravoDBHelper.getInstance(context);
  }

  /**
   * Collects the matches in a category whose seen column is anything but 'true', keyed by match
   * id, so a repeated id keeps the later row.
   */
  public Map<String, Match> getNewMatches(String category) {
    CursorObjectIterator<Match> cursor = mDb.query(Match.class).where("category = ?", category).and("seen <> 'true' OR seen is NULL").iterable();
    Map<String, Match> matches = new ArrayMap<>();
    while (cursor.hasNext()) {
      Match match = cursor.next();
      matches.put(match.getId(), match);
    }

    // The cursor is closed after it has been fully read. A close failure is only logged, and the
    // collected matches are still returned.
    try {
      cursor.close();
    } catch (Exception e) {
      ContraUtils.log(getClass().getSimpleName(), "e", "Error closing cursors");
    }

    return matches;
  }

  public void markAsSeen(List<Match> matches) {
  }

  /**
   * Builds one "?" per id so the values are bound rather than spliced into SQL. For example, "'a',
   * 'b'" becomes the args [a, b] with "matchRemoteId IN (?,?)".
   */
  public List<Player> getMyResults(String ids) {
    String[] idArgs = splitIds(ids);
    StringBuilder placeholders = new StringBuilder();
    for (int i = 0; i < idArgs.length; i++) {
      if (i > 0) {
        placeholders.append(",");
      }
      placeholders.append("?");
    }
    List<Player> players = mDb.query(Player.class).where("matchRemoteId IN (" + placeholders + ")", idArgs).list();
    return players;
  }

  /**
   * Splits on commas and trims each part. A part wrapped in single quotes loses them, and doubled
   * quotes inside collapse, so "'it''s'" becomes "it's". Null or blank input gives an empty array.
   */
  private static String[] splitIds(String ids) {
    if (ids == null || ids.trim().isEmpty()) {
      return new String[0];
    }
    String[] parts = ids.split(",");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
        part = part.substring(1, part.length() - 1).replace("''", "'");
      }
      parts[i] = part;
    }
    return parts;
  }

  /**
   * Static, so it is shared by every MatchManager. submit sets it to true, and the success
   * callback sets it back to false.
   */
  private static boolean mIsPostingMatchScore = false;
  /**
   * An abort sends no score, so its idempotency key uses "ABORT" and the retry dialog gets a null
   * score.
   */
  public void abort(User user, Match match) {
    UserApi.MatchPatch matchPatch = new UserApi.MatchPatch();
    matchPatch.state = "ABORTED";
    submit(user, match, matchPatch, null);
  }

  public void submit(User user, Match match, BigDecimal score) {
    UserApi.MatchPatch matchPatch = new UserApi.MatchPatch();
    matchPatch.state = "FINISHED";
    matchPatch.score = score;
    matchPatch.matchmakerMatchId = match.getMatchmakerMatchId();
    submit(user, match, matchPatch, score);
  }

  /**
   * Needs HomeActivity.getHomeActivity() to be non-null. The progress dialog is shown before the
   * player lookup, and every path dismisses it.
   */
  private void submit(User user, Match match, final UserApi.MatchPatch matchPatch, BigDecimal score){
    mIsPostingMatchScore = true;
    ProgressModalDialog.show(HomeActivity.getHomeActivity().getSupportFragmentManager());
    final Player myPlayer = match.getPlayerByUser(user);

    if (myPlayer != null) {
      // Build idempotency key
      // For examples SUBMIT-123-456-1337-FINISHED.
      // Further retries should be idempotent, whereas different games/user pairs or score/state pairs should not match.
      String idempotencyKey = "SUBMIT-"+match.getId()+"-"+myPlayer.getId()+"-"+(matchPatch.score == null ? "ABORT" : matchPatch.score)+"-"+matchPatch.state;

      // A plain Retrofit Callback is used, so none of LanravoCallback's app-disabled, sign-in or
      // alert dialogs appear for this call.
      mClient.user().updateScore(user.getId(), match.getId(), myPlayer.getId(), idempotencyKey, matchPatch, new Callback <HashMap> () {
        @Override
        public void success(HashMap resultMap, Response response) {
          mIsPostingMatchScore = false;
          ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
          // Stores the BigDecimal score itself, which is null for an abort, in the server's result
          // map before passing it on.
          resultMap.put("lastScoreString", matchPatch.score);
          HomeActivity.matchSubmitted(resultMap);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
          ReportScoreUtils.showRetryDialog(user, match, score);
          ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
          SingletonBus.INSTANCE.post(new MatchEvent());
        }
      });
    }
    else {
      // The user has no player in this match, so nothing is sent and the same retry path as a
      // failed call runs.
      ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getSupportFragmentManager());
      ReportScoreUtils.showRetryDialog(user, match, score);
      SingletonBus.INSTANCE.post(new MatchEvent());
    }
  }

  public static boolean isPostingMatchScore(){
    return mIsPostingMatchScore;
  }
}
