/*
 * The installed licence as the REST API hands it out: its id, whom it was issued to (customer,
 * order, edition, by whom and when), the licensed modules and the licensed number of data-room
 * users. While the server is unlicensed only the empty module map and a count of zero are set.
 */
package com.dravanix.dto.rest;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LicenseREST {

    private String uuid;

    private String customerId;

    private String customerName;

    private String orderId;

    private String edition;

    private String createdBy;

    private LocalDate creationDate;

    /**
     * Starts as an empty map the mapper fills: the licence's own map is immutable, and the mapper
     * can only create a map of the source's class, which has no public constructor.
     */
    private Map<String, String> modules = new HashMap<>();

    private Long maxLicensedSecuRoomsUsers;
}
