/*
 * A REST command with the phone numbers a sender gives for recipients who must confirm a code by
 * SMS: one entry per recipient, naming the recipient's uuid and the number.
 */
package com.dravanix.model.rest;

import java.util.List;

public interface DRAVANIXUpdateUserPhoneNumberList {

    List<? extends UserPhoneNumber> getUserPhoneNumberList();

    /**
     * The phone number given for one recipient.
     */
    interface UserPhoneNumber {

        String getUserUuid();

        String getPhoneNumber();
    }
}
