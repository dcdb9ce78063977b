/*
 * The sign-up of a pending account reached through a delivery: the recipient's address, the
 * delivery and its sign-up proof token, the chosen password and language, and the code sent for
 * the two-factor obligation (if any).
 */
package com.dravanix.dto.rest;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignUpViaDeliveryREST {

    private String address;
    private String deliveryUuid;
    private UUID signupToken;
    private String password;
    private String language;
    private String darCode;
}
