/*
 * Request body of the sign-up via delivery: {"command": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SignUpViaDeliveryREST;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignUpViaDeliveryRESTWrapper {

    private SignUpViaDeliveryREST command;
}
