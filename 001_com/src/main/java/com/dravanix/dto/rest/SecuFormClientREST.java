/*
 * The SecuForm data the public form page works with: the form's name, the sender's address, the
 * security level, and the mandatory and optional recipients to choose from. For a submit box the
 * name, sender and recipients come from the submit ticket.
 */
package com.dravanix.dto.rest;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormClientREST {

    private String name;

    private String sender;

    private int securityLevel;

    private List<SecuFormClientRecipientREST> mandatoryRecipients;

    private List<SecuFormClientRecipientREST> optionalRecipients;
}
