package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

/**
 * @exclude
 */
public class WithdrawalRequest extends Model implements Parcelable {

  /**
   * Marked unique for the Model persistence layer, so two requests with the same id are treated as
   * one record.
   */
  @Expose @Unique private String id;
  @Expose private String userId;
  @Expose private Double amount;
  @Expose private Double fee;
  @Expose private Double bonus;
  @Expose private String createdAt;

  public static final Creator<WithdrawalRequest> CREATOR = new Creator<WithdrawalRequest>() {
    @Override public WithdrawalRequest createFromParcel(Parcel in) {
      return new WithdrawalRequest(in);
    }

    @Override public WithdrawalRequest[] newArray(int size) {
      return new WithdrawalRequest[size];
    }
  };

  /**
   * Reads in the same order writeToParcel writes: two strings, three Double values, one string.
   */
  protected WithdrawalRequest(Parcel in) {
    id = in.readString();
    userId = in.readString();
    amount = (Double) in.readValue(Double.class.getClassLoader());
    fee = (Double) in.readValue(Double.class.getClassLoader());
    bonus = (Double) in.readValue(Double.class.getClassLoader());
    createdAt = in.readString();
  }

  public String getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  public Double getAmount() {
    return amount;
  }

  public Double getFee() {
    return fee;
  }

  public Double getBonus() {
    return bonus;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(userId);
    // The Double fields are written as values, so a null amount, fee or bonus is kept as null
    // across a round trip.
    dest.writeValue(amount);
    dest.writeValue(fee);
    dest.writeValue(bonus);
    dest.writeString(createdAt);
  }
}
