/*
 * The licence the server runs under: whom it was issued to (customer, order, edition, by whom and
 * when), its licensed modules and counts. The unlicensed state, which holds while no licence is
 * installed, has none of these: no customer, no module, so every module check answers no, and
 * zero licensed users.
 */
package com.dravanix.license;

import java.time.LocalDate;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class License {

    /**
     * What the server runs under while no licence is installed.
     */
    public static final License UNLICENSED = new License(Map.of(), null, null, null, null, null, null, null, 0L);

    /**
     * The licensed modules, keyed by module name.
     */
    private final Map<String, String> modules;

    /**
     * The licence's own id.
     */
    private final String uuid;

    private final String customerId;

    private final String customerName;

    private final String orderId;

    private final String edition;

    private final String createdBy;

    private final LocalDate creationDate;

    /**
     * How many users the data room module may have.
     */
    private final Long maxLicensedSecuRoomsUsers;
}
