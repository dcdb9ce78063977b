/*
 * REST answer holding a list of users: {"users": [...]}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXUser;
import com.dravanix.model.rest.wrapper.DRAVANIXUserListWrapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok gives an empty constructor for readers and one taking the list, so a caller can build the
 * answer in one call.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserRESTListWrapper implements DRAVANIXUserListWrapper {

    /**
     * Held as given: the Lombok constructor and setter assign the list without copying it.
     */
    private List<DRAVANIXUser> users;
}
