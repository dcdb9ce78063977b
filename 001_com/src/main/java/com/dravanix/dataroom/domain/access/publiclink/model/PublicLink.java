/*
 * A public link: who shared which data room or folder under which token.
 */
package com.dravanix.dataroom.domain.access.publiclink.model;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

@Value(staticConstructor = "from")
public class PublicLink {
    PublicLinkTokenValue token;
    ParentId parentId;
    SecutransferUserId createdBy;
}
