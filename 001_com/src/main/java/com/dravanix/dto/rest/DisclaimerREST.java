/*
 * A disclaimer as the REST API hands it out and takes it back: its text, the hash that identifies
 * the text, its kind and language. When a download disclaimer is accepted, the request also names
 * the mail (delivery) and the recipient it is accepted for.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.IDisclaimerAcceptedDescriptor.DisclaimerType;
import com.dravanix.model.rest.DRAVANIXDisclaimer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DisclaimerREST implements DRAVANIXDisclaimer {

    private String text;

    private String disclaimerHash;

    private DisclaimerType disclaimerType;

    private String language;

    private String mailUuid;

    private String recipientUuid;
}
