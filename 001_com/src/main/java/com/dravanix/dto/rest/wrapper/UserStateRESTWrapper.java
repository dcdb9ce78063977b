/*
 * Request body that enables or disables a user: {"dravanixUserState": {"enabled": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.UserStateREST;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserStateRESTWrapper {

    private UserStateREST dravanixUserState;
}
