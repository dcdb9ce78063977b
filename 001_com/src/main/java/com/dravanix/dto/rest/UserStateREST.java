/*
 * The state an administrator sets on a user: enabled or disabled.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UserStateREST {

    private boolean enabled;
}
