/*
 * Holds one address-book entry (names, phone numbers, emails and id) and converts it into React
 * Native bridge maps so the JavaScript side can receive it. Instances are filled only through the
 * static factory, since no other code here sets the fields. asWritableArray serializes a list by
 * calling asWritableMap on each entry in order.
 */
package com.lanravo.model;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;

public class Contact {

  private String fullName;
  private String firstName;
  private String lastName;
  private String[] phoneNumbers;
  private String[] emails;
  private String contactId;

  public static Contact createContact(
      final String fullName,
      final String firstName,
      final String lastName,
      final String[] phoneNumbers,
      final String[] emails,
      final String contactId) {

    // The arrays are stored as given, not copied, so later changes the caller makes to those
    // arrays show up in this contact and in its map output.
    Contact mContact = new Contact();
    mContact.fullName = fullName;
    mContact.firstName = firstName;
    mContact.lastName = lastName;
    mContact.phoneNumbers = phoneNumbers;
    mContact.emails = emails;
    mContact.contactId = contactId;

    return mContact;
  }

  public String getFullName() {
    return fullName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String[] getPhoneNumbers() {
    return phoneNumbers;
  }

  public String[] getEmails() {
    return emails;
  }

  public String getContactId() {
    return contactId;
  }

  /**
   * String fields always appear in the map, with null turned into an empty string. The
   * phone_numbers and emails keys appear only when their array is non-null, and null entries
   * inside an array are dropped, so {"a", null, "b"} becomes a two-element list.
   */
  public WritableMap asWritableMap() {
    WritableMap contactMap = new WritableNativeMap();

    contactMap.putString("full_name", fullName != null ? fullName : "");
    contactMap.putString("first_name", firstName != null ? firstName : "");
    contactMap.putString("last_name", lastName != null ? lastName : "");
    contactMap.putString("contact_id", contactId != null ? contactId : "");

    if (phoneNumbers != null) {
      WritableArray phoneNumbersArr = new WritableNativeArray();
      for (String phoneNumber : phoneNumbers) {
        if (phoneNumber != null) {
          phoneNumbersArr.pushString(phoneNumber);
        }
      }
      contactMap.putArray("phone_numbers", phoneNumbersArr);
    }

    if (emails != null) {
      WritableArray emailsArr = new WritableNativeArray();
      for (String email : emails) {
        if (email != null) {
          emailsArr.pushString(email);
        }
      }
      contactMap.putArray("emails", emailsArr);
    }

    return contactMap;
  }

  /**
   * The result keeps the list's order, and an empty list yields an empty array.
   */
  public static WritableArray asWritableArray(final ArrayList<Contact> contacts) {
    final WritableArray contactsArr = new WritableNativeArray();

    for (final Contact contact : contacts) {
      contactsArr.pushMap(contact.asWritableMap());
    }

    return contactsArr;
  }
}
