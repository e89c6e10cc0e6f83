package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cash withdrawal: My Account's Withdraw row, the cash-out screen, the personal info screen
 * and the last screen, which sends the withdrawal to the payment host (payment.game.lanravo.com,
 * served on port 80 by GameHost.start(80)).
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {

    private GameHost host;
    private PlayerScreens screens;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // The payment host is served on port 80, so the server must listen there rather than on a
        // free port.
        host = GameHost.start(80);
        screens = new PlayerScreens(host);
        screens.savedPlayer("ann", "ann@example.com");
        userId = host.server.user("ann").get("id").getAsString();
        // The player verified the email earlier (the stand-in verifies it when the link is sent).
        screens.call("POST", "/v1/users/" + userId + "/email/verification_tokens", screens.bearer(), "{}");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The player's name, phone and address, as another device saved them on the server (PATCH,
     * which HttpURLConnection doesn't send); phone null for none.
     */
    private void personalInfoOnServer(String phone) throws Exception {
        // Built by concatenation, so values must hold no quote; a null phone leaves the key out
        // entirely rather than setting it to null.
        String json = "{\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + (phone == null ? "" : "\"phone_number\":\"" + phone + "\",")
                + "\"shipping_address\":{\"address_line_one\":\"1 Main St\",\"city\":\"Springfield\","
                + "\"state\":\"IL\",\"zip\":\"62701\",\"country\":\"US\"}}";
        Request request = new Request.Builder().url(host.server.url() + "/v1/users/" + userId + "/personal")
                .header("Authorization", screens.bearer())
                .patch(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // try-with-resources closes the response and its body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** From the game to the home screen, My Account and its Withdraw row. */
    private void openCashOut() {
        screens.launch();
        screens.menu(R.id.menu_account);
        screens.accountRow(R.string.skz_my_account_withdraw);
        assertTrue(screens.content() instanceof WithdrawalCashOutFragment);
    }

    private View view(int id) {
        // Looks only inside the shown content fragment, not in dialogs.
        return screens.content().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a button of the shown screen, as a finger would: only a clickable, enabled one takes it. */
    private void tap(int id) {
        View button = view(id);
        // A disabled or unclickable button fails the test here instead of taking a click no finger
        // could give.
        assertTrue(button.isClickable() && button.isEnabled());
        button.performClick();
        GameHost.settle();
    }

    private boolean shows(int stringId) {
        // Looks the text up by resource id, so the check follows the app's wording.
        return PlayerScreens.shows(screens.home, screens.home.getString(stringId));
    }

    /** Cash-out to the last screen for an amount, the server holding complete personal info. */
    private void toLastScreen(String amount) {
        type(R.id.skz_withdrawal_withdrawal_amount, amount);
        tap(R.id.skz_withdrawal_next);
        // This Confirm is on the personal info screen, prefilled from the server, and leads to the
        // last screen.
        tap(R.id.skz_withdrawal_confirm);
        assertTrue(screens.content() instanceof WithdrawalCompleteFragment);
    }

    @Test
    public void withdrawalFromMyAccountReachesThePaymentHost() {
        openCashOut();
        assertEquals("$25.00", text(R.id.skz_withdrawal_available_withdrawal));
        type(R.id.skz_withdrawal_withdrawal_amount, "12.50");
        type(R.id.withdrawal_code, "ann@pay.example");
        tap(R.id.skz_withdrawal_next);

        // The server has no personal info yet: the screen asks for it.
        assertTrue(screens.content() instanceof WithdrawalPersonalInfoFragment);
        assertTrue(shows(R.string.skz_withdrawal_first_name_error));
        GameHost.click(screens.home, "OK");
        type(R.id.first, "Ann");
        type(R.id.last, "Lee");
        type(R.id.phone, "5551234");
        type(R.id.street, "1 Main St");
        type(R.id.city, "Springfield");
        type(R.id.state, "IL");
        type(R.id.zipcode, "62701");
        Spinner country = (Spinner) view(R.id.country);
        for (int i = 0; i < country.getCount(); i++) {
            // Matches by display name; every match is selected, so the last one wins.
            if ("United States".equals(country.getItemAtPosition(i).toString())) {
                country.setSelection(i);
            }
        }
        tap(R.id.skz_withdrawal_confirm);
        // Info differing from the server's is asked about before saving, and Yes saves it.
        assertTrue(shows(R.string.skz_withdrawal_info_changed_dialog_title));
        GameHost.click(screens.home, screens.home.getString(android.R.string.yes));

        assertTrue(screens.content() instanceof WithdrawalCompleteFragment);
        // The last screen carries the amount typed on the first screen.
        assertEquals("12.50", text(R.id.skz_withdrawal_withdrawal_amount));
        tap(R.id.skz_withdrawal_next);

        assertTrue(shows(R.string.skz_user_balance_withdrawal_successful));
        JsonObject info = host.server.personalInfo(userId);
        assertEquals("5551234", info.get("phone_number").getAsString());
        assertEquals("US", info.getAsJsonObject("shipping_address").get("country").getAsString());
        assertEquals(1, host.server.transactions().size());
        JsonObject tx = host.server.transactions().get(0).getAsJsonObject();
        assertEquals("WITHDRAWAL", tx.get("type").getAsString());
        assertEquals(12.5, tx.get("amount").getAsDouble(), 0);
        assertEquals("ann@pay.example", tx.get("withdrawal_code").getAsString());
        // 25 minus 12.50 leaves 12.5.
        assertEquals(12.5, host.server.user("ann").get("cash_balance").getAsDouble(), 0);
        // It went to the payment host, with a transaction id.
        JsonObject post = null;
        // Keeps the last request to the transactions path, so a later one would replace an earlier
        // one.
        for (JsonElement e : host.server.requests()) {
            if (e.getAsJsonObject().get("path").getAsString().equals("/v1/users/" + userId + "/transactions")) {
                post = e.getAsJsonObject();
            }
        }
        // The Host header shows the request was addressed to the payment host, although the same
        // test server answered it.
        assertEquals("payment.game.lanravo.com", post.getAsJsonObject("headers").get("host").getAsString());
        assertTrue(post.getAsJsonObject("query").has("transactionId"));
    }

    @Test
    public void cashOutRulesTheMinimumAndTheFeeUnderTenDollars() throws Exception {
        personalInfoOnServer("5551234");
        openCashOut();
        // Less than a whole dollar: Next stays off.
        type(R.id.skz_withdrawal_withdrawal_amount, "0.99");
        // 0.99 is under a whole dollar, so Next can't be tapped at all.
        assertFalse(view(R.id.skz_withdrawal_next).isClickable());
        // $1.50 or less (whole dollars count) is refused.
        type(R.id.skz_withdrawal_withdrawal_amount, "1.99");
        // 1.99 counts as 1, at most 1.50, so Next is tappable but a dialog refuses it.
        tap(R.id.skz_withdrawal_next);
        assertTrue(PlayerScreens.shows(screens.home, "You cannot withdraw that amount"));
        GameHost.click(screens.home, "Okay");
        assertTrue(screens.content() instanceof WithdrawalCashOutFragment);
        // Under $10 the fee is told first: Cancel stays, Okay goes on with the amount.
        type(R.id.skz_withdrawal_withdrawal_amount, "9.99");
        tap(R.id.skz_withdrawal_next);
        assertTrue(PlayerScreens.shows(screens.home, "A $1.50 processing fee will be charged for withdrawals below $10.00"));
        GameHost.click(screens.home, "Cancel");
        // Cancel stays on cash-out, so Next can be tapped again.
        assertTrue(screens.content() instanceof WithdrawalCashOutFragment);
        tap(R.id.skz_withdrawal_next);
        GameHost.click(screens.home, "Okay");
        tap(R.id.skz_withdrawal_confirm);
        assertEquals("9.99", text(R.id.skz_withdrawal_withdrawal_amount));
        // Nothing is sent before the last screen's Next.
        assertEquals(0, host.server.transactions().size());
    }

    @Test
    public void aFractionAboveTheAvailableCashBecomesAllOfIt() {
        openCashOut();
        type(R.id.skz_withdrawal_withdrawal_amount, "25.50");
        // 25.50 is above the 25.00 available, so the field is rewritten to 25.00 as it is typed.
        assertEquals("25.00", text(R.id.skz_withdrawal_withdrawal_amount));
    }

    @Test
    public void missingPersonalInfoIsAskedForAndNothingGoesOn() throws Exception {
        personalInfoOnServer(null);
        openCashOut();
        type(R.id.skz_withdrawal_withdrawal_amount, "12");
        tap(R.id.skz_withdrawal_next);

        // The server's copy lacks the phone number: the screen says so as it opens, and again on Confirm.
        assertEquals("Ann", text(R.id.first));
        assertTrue(shows(R.string.skz_withdrawal_phone_number_error));
        GameHost.click(screens.home, "OK");
        tap(R.id.skz_withdrawal_confirm);
        assertTrue(shows(R.string.skz_withdrawal_phone_number_error));
        assertTrue(screens.content() instanceof WithdrawalPersonalInfoFragment);
        // Nothing was saved, so the server still has no phone number.
        assertFalse(host.server.personalInfo(userId).has("phone_number"));
    }

    @Test
    public void anAmountAboveTheBalanceIsRefusedByTheServer() throws Exception {
        personalInfoOnServer("5551234");
        openCashOut();
        // The app saw 25 available, so 20 passes its own check and only the server can refuse it.
        toLastScreen("20");
        // Meanwhile $10 was withdrawn on another device: $15 is left.
        screens.call("POST", "/v1/users/" + userId + "/transactions?transactionId=other-device", screens.bearer(),
                "{\"type\":\"WITHDRAWAL\",\"amount\":10}");

        tap(R.id.skz_withdrawal_next);

        assertTrue(shows(R.string.skz_withdraw_failed));
        // Only the other device's withdrawal is recorded: 25 minus 10 leaves 15.
        assertEquals(1, host.server.transactions().size());
        assertEquals(15, host.server.user("ann").get("cash_balance").getAsDouble(), 0);
        // Confirm can be tapped again.
        GameHost.click(screens.home, "OK");
        assertTrue(view(R.id.skz_withdrawal_next).isEnabled());
    }

    @Test
    public void bonusCashStaysAndIsForfeitedOnConfirmation() throws Exception {
        host.server.giveBonus("ann", 5);
        personalInfoOnServer("5551234");
        openCashOut();
        assertEquals("$30.00", text(R.id.skz_withdrawal_account_balance));
        // A balance of 30 with a bonus of 5 leaves 25 withdrawable.
        assertEquals("$25.00", text(R.id.skz_withdrawal_available_withdrawal));
        // More than the cash without the bonus becomes all of it.
        type(R.id.skz_withdrawal_withdrawal_amount, "30");
        // 30 is above the 25 cash without the bonus, so it is cut to 25.00.
        assertEquals("25.00", text(R.id.skz_withdrawal_withdrawal_amount));
        tap(R.id.skz_withdrawal_next);
        tap(R.id.skz_withdrawal_confirm);

        // With a bonus, the last screen's Confirm asks first.
        tap(R.id.skz_withdrawal_next);
        assertTrue(screens.dialogTexts(WithdrawConfirmationDialog.class).contains(
                screens.home.getString(R.string.skz_withdrawal_confirm_format, 5.0)));
        // Nothing is sent before the dialog's confirm.
        assertEquals(0, host.server.transactions().size());
        screens.dialog(WithdrawConfirmationDialog.class).findViewById(R.id.confirm).performClick();
        GameHost.settle();

        assertTrue(shows(R.string.skz_user_balance_withdrawal_successful));
        assertEquals(25, host.server.transactions().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        // cash_balance here counts the bonus: 30 minus 25 leaves 5.
        assertEquals(5, host.server.user("ann").get("cash_balance").getAsDouble(), 0);
    }

    @Test
    public void aSecondTapOnConfirmWithdrawsNoMore() throws Exception {
        host.server.giveBonus("ann", 5);
        personalInfoOnServer("5551234");
        openCashOut();
        toLastScreen("10");
        tap(R.id.skz_withdrawal_next);
        View confirm = screens.dialog(WithdrawConfirmationDialog.class).findViewById(R.id.confirm);
        // Tapped twice before the answer comes; a finger's second tap reaches it only while it is enabled.
        for (int taps = 0; taps < 2; taps++) {
            // As with a finger, only an enabled button takes a tap, so the first click has to
            // disable it to keep the second one out.
            if (confirm.isEnabled()) {
                confirm.performClick();
            }
        }
        GameHost.settle();

        assertEquals(1, host.server.transactions().size());
        // 30 minus 10 leaves 20: exactly one withdrawal went through.
        assertEquals(20, host.server.user("ann").get("cash_balance").getAsDouble(), 0);
    }
}
