/*
 * The command to forward a mail: the addresses to add as recipients.
 */
package com.dravanix.dto.rest;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MailForwardREST {

    private List<String> recipients;
}
