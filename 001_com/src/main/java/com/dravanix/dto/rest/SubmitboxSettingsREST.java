/*
 * The submit box settings a client needs beside the box: whether its owner may change it
 * (dravanix.submitbox.allowchange.enabled).
 */
package com.dravanix.dto.rest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SubmitboxSettingsREST {

    private Boolean allowChange;
}
