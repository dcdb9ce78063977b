/*
 * The licence the server runs under. The unlicensed state, which holds while no licence is
 * installed, has no module, so every module check answers no.
 */
package com.dravanix.license;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class License {

    /**
     * What the server runs under while no licence is installed.
     */
    public static final License UNLICENSED = new License(Map.of());

    /**
     * The licensed modules, keyed by module name.
     */
    private final Map<String, String> modules;
}
