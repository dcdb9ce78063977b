/*
 * A disclaimer as the disclaimer API hands it around: the hash that identifies its text and the
 * language it is shown in.
 */
package com.dravanix.model;

public interface IDisclaimer {

    String getDisclaimerHash();

    String getLanguage();
}
