/*
 * Request body with the phone numbers a sender gives for recipients: {"command": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.UpdateUserPhoneNumberListREST;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UpdateUserPhoneNumberRESTWrapper {

    private UpdateUserPhoneNumberListREST command;
}
