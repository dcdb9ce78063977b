/*
 * Stores a new share: stamps it with its creator and creation time, names it by its uuid when it
 * has no name, saves it and, if asked to, makes the logged-in user its owner.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.Share;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.service.CreationAwareService;
import com.dravanix.util.Assert;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class SaveShare {

    private final IShareRepository shareRepository;
    private final CreationAwareService creationAwareService;
    private final FindLoggedInUser findLoggedInUser;
    private final AddUsersToShare addUsersToShare;

    /**
     * Stores the share without making anybody its owner.
     */
    public <T extends IShare> T saveShare(T share) {
        return saveShare(share, false);
    }

    /**
     * @param share the share to store
     * @param loggedInUserIsOwner whether the logged-in user becomes the share's owner
     * @return the saved share
     */
    @Transactional
    @SuppressWarnings("unchecked")
    public <T extends IShare> T saveShare(T share, boolean loggedInUserIsOwner) {
        creationAwareService.setCreationData(share);
        if (StringUtils.isEmpty(share.getName())) {
            share.setName(share.getUuid());
        }
        T saved = (T) shareRepository.save((Share) share);

        if (loggedInUserIsOwner) {
            IUser owner = findLoggedInUser.findLoggedInUser();
            Assert.notNull(owner, "A share can only be owned by the logged in user when somebody is logged in!");
            addUsersToShare.addUserToShare(saved, owner, true);
        }
        log.info("Saved share [{}]", saved.getUuid());
        return saved;
    }
}
