/*
 * Asks for the code of a pending account's two-factor obligation during sign-up through a
 * delivery: the recipient's address and the delivery it was reached through.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXAddress;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SendDarCodeViaDeliveryREST implements DRAVANIXAddress {

    private String address;
    private String deliveryUuid;
}
