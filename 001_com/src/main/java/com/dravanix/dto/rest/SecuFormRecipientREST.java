/*
 * A recipient of a SecuForm: either a user or a group, and whether it can receive end-to-end
 * encrypted content. In a request the user is named by uuid, username or email and the group by
 * uuid or name; the e2e flag is only ever reported by the server. Requests are read through the
 * no-argument constructor, so a request that leaves out the flag is not refused.
 */
package com.dravanix.dto.rest;

import com.dravanix.dto.UserGroupDTO;
import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor(onConstructor_ = @JsonCreator)
@AllArgsConstructor
public class SecuFormRecipientREST {

    private String uuid;

    private UserREST user;

    private UserGroupDTO group;

    private boolean e2eEnabled;
}
