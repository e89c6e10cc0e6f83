/*
 * Carries the user's name, phone number and shipping address between the app and the server
 * through Gson. A screen can read the fetched values, change some with the setters and send the
 * same object back. The nested Address follows the same getter and setter pattern.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * The user's personal information (GET and PATCH /v1/users/{id}/personal): name, phone number and
 * shipping address.
 */
public class UserPersonalInfo {

    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String phoneNumber;
    /**
     * Stays null until it is set or filled from JSON, so read its fields only after a null check.
     */
    @Expose
    private Address shippingAddress;

    public String getFirstName() {
        return firstName;
    }

    /**
     * Setters store values exactly as given, with no trimming or validation, and null is accepted.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Swaps in the whole address object rather than merging its fields with the previous one.
     */
    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * A postal address; the country is an ISO country code such as "US".
     */
    public static class Address {
        @Expose
        private String addressLineOne;
        @Expose
        private String addressLineTwo;
        @Expose
        private String city;
        @Expose
        private String state;
        /**
         * Held as text, so leading zeros and letters in postal codes are kept.
         */
        @Expose
        private String zip;
        @Expose
        private String country;

        public String getAddressLineOne() {
            return addressLineOne;
        }

        public void setAddressLineOne(String addressLineOne) {
            this.addressLineOne = addressLineOne;
        }

        public String getAddressLineTwo() {
            return addressLineTwo;
        }

        public void setAddressLineTwo(String addressLineTwo) {
            this.addressLineTwo = addressLineTwo;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        /**
         * Returned as stored, since nothing here checks that it is a valid country code.
         */
        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
