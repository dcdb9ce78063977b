/*
 * State of the SMS-code login step: the masked phone (null when the user has none), whether the
 * phone is missing, how many codes were sent, whether a code is pending, and the help URL.
 */
package com.dravanix.dto.rest;

public record TfaLoginStateREST(String maskedPhone,
                                boolean phoneMissing,
                                int sentCount,
                                boolean codeSent,
                                String helpUrl) {
}
