/*
 * A recipient of a SecuForm as the public form page shows it: the name to display and the email
 * addresses the submission goes to (one for a user, every member's for a group).
 */
package com.dravanix.dto.rest;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormClientRecipientREST {

    private String displayName;

    private List<String> eMails;
}
