/*
 * A disclaimer as a REST request names it: the hash of the accepted text and, for the download
 * disclaimer, the mail (delivery) and the recipient it was accepted for. A request body of this
 * type is read as a DisclaimerREST.
 */
package com.dravanix.model.rest;

import com.dravanix.dto.rest.DisclaimerREST;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = DisclaimerREST.class)
public interface DRAVANIXDisclaimer {

    String getDisclaimerHash();

    String getMailUuid();

    String getRecipientUuid();
}
