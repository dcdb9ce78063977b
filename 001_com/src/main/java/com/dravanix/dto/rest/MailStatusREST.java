/*
 * The status of a mail for the calling member: the state of the caller's membership in the
 * delivery share (mapped by the DTO assembler) and whether the caller may open it, with the
 * reason when not.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.IShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailStatusREST {

    private int state;

    private boolean access;

    /**
     * Null when access is granted.
     */
    private IShare.AccessDeniedReason accessDeniedReason;
}
