/*
 * One line of the SecuForm overview: the form's identity, URL path, security level, whether it is
 * active or the submit box template, and when it was last activated. Built directly by a JPQL
 * constructor expression, so no entity is loaded for the overview.
 */
package com.dravanix.dto.rest;

import java.time.Instant;

public record SecuFormOverviewREST(String uuid,
                                   String name,
                                   String trailingPath,
                                   int securityLevel,
                                   boolean active,
                                   boolean submitBoxTemplate,
                                   Instant lastActivationDate) {
}
