/*
 * Facade for the disclaimer texts the web UI shows.
 */
package com.dravanix.service;

public interface IDisclaimerService extends IService {

    /**
     * The login disclaimer in the given language (the default disclaimer language for a blank
     * one); null when there is none.
     */
    String findLoginDisclaimer(String language);
}
