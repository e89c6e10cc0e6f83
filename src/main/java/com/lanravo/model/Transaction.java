/*
 * Holds one balance ledger entry as read through Gson, and also builds outbound request bodies
 * through static factories that set only the fields each request kind needs. getBalanceItem turns
 * a received entry into a BalanceItem for display, choosing cash, Z or TicketZ formatting from
 * which amounts and balances are non-zero. The object can pass between Android components as a
 * Parcelable, so writeToParcel and the Parcel constructor must write and read fields in the same
 * order with matching calls. The creation time is parsed lazily from its string and cached.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanravo.userBalance.BalanceItem;
import com.lanravo.util.NumberUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Transaction implements Parcelable {

    /**
     * Shared by every instance; the pattern carries no zone offset, so the static block pins it to
     * UTC and each created_at string is read as a UTC time.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Expose
    private String id;
    @Expose
    private String game_id;
    @Expose
    private String game_icon_url;
    @Expose
    private Double cash_amount;
    @Expose
    private Double bonus_cash_amount;
    @Expose
    private Double cash_balance;
    @Expose
    private Integer z_amount;
    @Expose
    private Integer z_balance;

    @Expose
    private Integer ticketz_amount;
    @Expose
    private Integer ticketz_balance;
    @Expose
    private String created_at;
    @Expose
    private String type;
    @Expose
    private String match_id;
    @Expose
    private String user_id;
    @Expose
    private String card_number;
    @Expose
    private Integer security_code;
    @Expose
    private Integer exp_month;
    @Expose
    private Integer exp_year;
    @Expose
    private String zip;
    @Expose
    private String offer_id;
    @Expose
    private String promo_code;
    @Expose
    private Boolean store_payment_info;
    @Expose
    private Boolean use_stored_payment_info;
    @Expose
    private String payment_id;
    @Expose
    private Double amount;
    @Expose
    private String withdrawal_code;
    @Expose
    private String prize_id;
    @Expose
    private String incentive_id;
    @Expose
    private String state;

    public String getId() {
        return id;
    }

    public String getGameId() {
        return game_id;
    }

    public String getGameIconUrl() {
        return game_icon_url;
    }

    public Double getCashAmount() {
        return cash_amount;
    }

    public Double getBonusCashAmount() {
        return bonus_cash_amount;
    }

    public Double getCashBalance() {
        // A null balance reads as 0, so callers and isCashTransaction get a plain number to
        // compare against.
        return cash_balance != null ? cash_balance : 0;
    }

    public Integer getZAmount() {
        return z_amount;
    }

    public Integer getZBalance() {
        return z_balance;
    }

    public Integer getTicketzAmount() {
        return ticketz_amount;
    }

    public Integer getTicketzBalance() {
        return ticketz_balance;
    }

    /**
     * Cache of the parsed created_at. It is not parceled, so an unparceled copy parses again on
     * its first getCreatedAt call.
     */
    private Date createdAtDate;

    public Date getCreatedAt() {
        if (createdAtDate == null) {
            // The ParsePosition overload returns null instead of throwing when the text does not
            // match. A null result is not cached, so the parse is retried on the next call.
            createdAtDate = PARSER.parse(created_at, new ParsePosition(0));
        }
        return createdAtDate;
    }

    public String getType() {
        return type;
    }

    public String getMatchId() {
        return match_id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getCardNumber() {
        return card_number;
    }

    public Integer getSecurityCode() {
        return security_code;
    }

    public Integer getExpMonth() {
        return exp_month;
    }

    public Integer getExpYear() {
        return exp_year;
    }

    public String getZipCode() {
        return zip;
    }

    public String getOfferId() {
        return offer_id;
    }

    public String getPromoCode() {
        return promo_code;
    }

    public Boolean hasStorePaymentInfo() {
        return store_payment_info;
    }

    public Boolean useStoredPaymentInfo() {
        return use_stored_payment_info;
    }

    public String getPaymentId() {
        return payment_id;
    }

    public Double getAmount() {
        return amount;
    }

    public String getWithdrawalCode() {
        return withdrawal_code;
    }

    public String getPrizeId() {
        return prize_id;
    }

    public String getIncentiveId() {
        return incentive_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.game_id);
        dest.writeString(this.game_icon_url);
        dest.writeValue(this.cash_amount);
        dest.writeValue(this.bonus_cash_amount);
        dest.writeValue(this.cash_balance);
        dest.writeValue(this.z_amount);
        dest.writeValue(this.z_balance);

        dest.writeValue(this.ticketz_amount);
        dest.writeValue(this.ticketz_balance);
        dest.writeString(this.created_at);
        dest.writeString(this.type);
        dest.writeString(this.match_id);
        dest.writeString(this.user_id);
        dest.writeString(this.card_number);
        dest.writeValue(this.security_code);
        dest.writeValue(this.exp_month);
        dest.writeValue(this.exp_year);
        dest.writeString(this.zip);
        dest.writeString(this.offer_id);
        dest.writeString(this.promo_code);
        dest.writeValue(this.store_payment_info);
        dest.writeValue(this.use_stored_payment_info);
        dest.writeString(this.payment_id);
        dest.writeValue(this.amount);
        dest.writeString(this.withdrawal_code);
        dest.writeString(this.prize_id);
        dest.writeString(this.incentive_id);
    }

    public Transaction() {
    }

    /**
     * Reads in exactly the writeToParcel order; readValue returns null wherever null was written.
     */
    private Transaction(Parcel in) {
        this.id = in.readString();
        this.game_id = in.readString();
        this.game_icon_url = in.readString();
        this.cash_amount = (Double) in.readValue(Double.class.getClassLoader());
        this.bonus_cash_amount = (Double) in.readValue(Double.class.getClassLoader());
        this.cash_balance = (Double) in.readValue(Double.class.getClassLoader());
        this.z_amount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.z_balance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ticketz_amount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ticketz_balance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.created_at = in.readString();
        this.type = in.readString();
        this.match_id = in.readString();
        this.user_id = in.readString();
        this.card_number = in.readString();
        this.security_code = (Integer) in.readValue(Integer.class.getClassLoader());
        this.exp_month = (Integer) in.readValue(Integer.class.getClassLoader());
        this.exp_year = (Integer) in.readValue(Integer.class.getClassLoader());
        this.zip = in.readString();
        this.offer_id = in.readString();
        this.promo_code = in.readString();
        this.store_payment_info = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.use_stored_payment_info = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.payment_id = in.readString();
        this.amount = (Double) in.readValue(Double.class.getClassLoader());
        this.withdrawal_code = in.readString();
        this.prize_id = in.readString();
        this.incentive_id = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        public Transaction createFromParcel(Parcel source) {
            return new Transaction(source);
        }

        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };


    public static Transaction claimFreeZ() {
        Transaction trans = new Transaction();
        trans.type = "FREE_Z";
        return trans;
    }

    public static Transaction claimIncentiveZ(String id) {
        Transaction trans = new Transaction();
        trans.type = "Z_INCENTIVE";
        trans.incentive_id = id;
        return trans;
    }

    /**
     * Unlike the other factories this one sets no type, only state and offer_id.
     */
    public static Transaction downloadIncentiveToken(String uuid) {
        Transaction trans = new Transaction();
        trans.state = "PENDING";
        trans.offer_id = uuid;
        return trans;
    }

    /**
     * Card fields arrive as strings and are parsed here, so a non-numeric month, year or security
     * code throws NumberFormatException before any request object is returned. For the year, 2000
     * is added, so an input of "31" is stored as 2031.
     */
    public static Transaction createCreditDeposit(String offerId, String promoCode, String cardNumber, String expMonth, String expYear, String securityCode, String zipCode, boolean storeInfo) {
        Transaction trans = new Transaction();
        trans.type = "DEPOSIT_CREDIT_CARD";
        trans.offer_id = offerId;
        trans.promo_code = promoCode;
        trans.card_number = cardNumber;
        trans.exp_month = Integer.parseInt(expMonth);
        // expiry year is given with two digits
        trans.exp_year = Integer.parseInt(expYear) + 2000;
        trans.security_code = Integer.parseInt(securityCode);
        trans.zip = zipCode;
        trans.store_payment_info = storeInfo;
        return trans;
    }

    /**
     * Sets both stored-info flags to true and no card fields, so the card details come from what
     * was saved earlier.
     */
    public static Transaction createCreditDepositUsingStoredInfo(String offerId, String promoCode) {
        Transaction trans = new Transaction();
        trans.type = "DEPOSIT_CREDIT_CARD";
        trans.offer_id = offerId;
        trans.promo_code = promoCode;
        trans.store_payment_info = true;
        trans.use_stored_payment_info = true;
        return trans;
    }

    public static Transaction createPayPalDeposit(String offerId, String promoCode, String paymentId) {
        Transaction trans = new Transaction();
        trans.type = "DEPOSIT_PAYPAL_CLIENT";
        trans.offer_id = offerId;
        trans.promo_code = promoCode;
        trans.payment_id = paymentId;
        return trans;
    }

    /**
     * When payPalAddress is null, withdrawal_code stays unset.
     */
    public static Transaction createWithdrawalTransaction(double amount, String payPalAddress) {
        Transaction trans = new Transaction();
        trans.type = "WITHDRAWAL";
        trans.amount = amount;
        if (payPalAddress != null) {
            trans.withdrawal_code = payPalAddress;
        }
        return trans;
    }

    /**
     * Only the prize's id is copied, so prize must not be null.
     */
    public static Transaction createClaimTicketzPrize(TicketzPrize prize) {
        Transaction trans = new Transaction();
        trans.type = "TICKETZ_PRIZE";
        trans.prize_id = prize.getId();
        return trans;
    }

    /**
     * Counts as cash when either the cash or the bonus amount is non-zero and the balance, with
     * null read as 0, is non-zero. For example, a cash amount of 0, a bonus of 5 and a balance of
     * 20 is cash; the same amounts with a balance of 0 are not.
     */
    private boolean isCashTransaction() {
        return (bonus_cash_amount != 0 || cash_amount != 0) && getCashBalance() != 0;
    }

    /**
     * A non-zero Z amount always qualifies. A non-zero Z balance qualifies only when the type,
     * lower-cased, does not contain "ticketz", so a "TICKETZ_PRIZE" entry with z_amount 0 and
     * z_balance 50 is not treated as Z.
     */
    private boolean isZTransaction() {
        return z_amount != 0 || (z_balance != 0 && !type.toLowerCase().contains("ticketz"));
    }

    /**
     * True when either TicketZ figure is non-zero.
     */
    private boolean isTicketZTransaction() {
        return ticketz_amount != 0 || ticketz_balance != 0;
    }

    /**
     * Checks cash first, then Z, and otherwise falls back to TicketZ; the TicketZ branch is also
     * taken when none of the checks match. The description is the type, a space, and the match id
     * or nothing, so "WITHDRAWAL" without a match id becomes "WITHDRAWAL " with a trailing space.
     */
    public BalanceItem getBalanceItem() {
        boolean isZTransaction = isZTransaction();
        isTicketZTransaction();

        String description = this.getType() + " " + (this.getMatchId() != null ? this.getMatchId() : "");

        String balanceCurrency;
        String amount;
        String balance;
        boolean isPoints;
        boolean isTicketz;
        if (isCashTransaction()) {
            // Shows cash_amount unless it is 0, in which case the bonus is shown. For example,
            // cash 0 and bonus 5.5 give "$5.50". String.format uses the default locale, so the
            // decimal separator follows the device.
            amount = "$" + String.format("%.2f", cash_amount != 0 ? cash_amount : bonus_cash_amount);
            balance = "$" + String.format("%.2f", cash_balance);
            balanceCurrency = "Cash";
            isTicketz = false;
            isPoints = false;
        } else if (isZTransaction) {
            // Integer.toString on the boxed Z values, so these must be present whenever this
            // branch is chosen.
            amount = getZAmount().toString();
            balance = getZBalance().toString();
            balanceCurrency = "Z";
            isPoints = true;
            isTicketz = false;
        } else {
            // The TicketZ text comes entirely from NumberUtils.formatTicketz.
            amount = NumberUtils.formatTicketz(getTicketzAmount());
            balance = NumberUtils.formatTicketz(getTicketzBalance());
            balanceCurrency = "TicketZ";
            isPoints = true;
            isTicketz = true;
        }

        // isPoints is true for both Z and TicketZ, while isTicketz is true only for TicketZ;
        // together they tell the three currencies apart alongside balanceCurrency.
        return new BalanceItem(this.getGameIconUrl(),
                description,
                this.getCreatedAt(),
                amount,
                balance,
                isPoints,
                isTicketz,
                balanceCurrency);
    }

}
