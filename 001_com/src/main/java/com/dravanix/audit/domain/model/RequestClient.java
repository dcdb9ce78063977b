/*
 * The kind of client an audited request came from: the web interface, the Outlook add-in, the
 * process client, the Outlook web add-in or the SecuRooms drive client signed in through OAuth2,
 * or UNKNOWN when none of these can be told.
 */
package com.dravanix.audit.domain.model;

public enum RequestClient {
    WEB,
    OUTLOOK_ADDIN,
    PROCESS_CLIENT,
    OWA,
    SECUROOMS_DRIVE,
    UNKNOWN
}
