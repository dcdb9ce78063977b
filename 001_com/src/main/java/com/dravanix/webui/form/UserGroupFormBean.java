/*
 * The form of the user group page: the group whose name and description are edited, and its
 * configuration values keyed by property name (properties[key] in the page). The properties map
 * is untyped because the page binds text and the validator and config service read it each with
 * their own value type. roles is the field the page's role errors are reported on.
 */
package com.dravanix.webui.form;

import com.dravanix.dto.UserGroupDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@SuppressWarnings("rawtypes")
public class UserGroupFormBean {

    /**
     * A posted form starts with an empty new group that the request fills.
     */
    private IUserGroup userGroup = new UserGroupDTO();

    private Map properties = new HashMap<>();

    public Set<IRole> getRoles() {
        return userGroup.getRoles();
    }
}
