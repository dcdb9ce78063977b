/*
 * REST answer holding the licence: {"license": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.LicenseREST;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LicenseRESTWrapper {

    private final LicenseREST license;
}
