/*
 * The phone numbers a sender gives for recipients who must confirm a code by SMS:
 * {"userPhoneNumberList": [{"userUuid": ..., "phoneNumber": ...}, ...]}.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXUpdateUserPhoneNumberList;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UpdateUserPhoneNumberListREST implements DRAVANIXUpdateUserPhoneNumberList {

    private List<UserPhoneNumberREST> userPhoneNumberList;

    @Getter
    @Setter
    @NoArgsConstructor
    public static class UserPhoneNumberREST implements DRAVANIXUpdateUserPhoneNumberList.UserPhoneNumber {

        private String userUuid;
        private String phoneNumber;
    }
}
