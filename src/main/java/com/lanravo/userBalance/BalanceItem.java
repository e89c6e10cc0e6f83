package com.lanravo.userBalance;

import java.text.DateFormat;
import java.util.Date;

/**
 * One row of the balance history, already formatted for BalanceItemView.
 */
public class BalanceItem {
    public final String gameAvatarURL;
    public final String eventType;
    /**
     * The transaction time in the device's short date and time format; empty when unknown.
     */
    public final String date;
    public final String amount;
    public final String balance;
    /**
     * Whether the currency logo is shown beside amount and balance (Z and Ticketz rows; cash rows
     * carry a "$" instead).
     */
    public final boolean zVisible;
    public final boolean isTicketz;
    /**
     * "Cash", "Z" or "TicketZ".
     */
    public final String type;

    public BalanceItem(String gameAvatarURL, String eventType, Date date, String amount, String balance,
                       boolean zVisible, boolean isTicketz, String type) {
        this.gameAvatarURL = gameAvatarURL;
        this.eventType = eventType;
        // Formatted once, with the device's locale and time zone at construction; later changes to
        // either do not reformat the row.
        this.date = date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date) : "";
        this.amount = amount;
        this.balance = balance;
        this.zVisible = zVisible;
        this.isTicketz = isTicketz;
        this.type = type;
    }
}
