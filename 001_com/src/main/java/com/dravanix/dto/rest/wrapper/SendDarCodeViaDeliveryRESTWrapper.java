/*
 * Request body that asks for the sign-up code via a delivery: {"command": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SendDarCodeViaDeliveryREST;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SendDarCodeViaDeliveryRESTWrapper implements DRAVANIXAddressWrapper {

    private SendDarCodeViaDeliveryREST command;
}
