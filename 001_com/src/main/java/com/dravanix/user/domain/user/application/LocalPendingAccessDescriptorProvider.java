/*
 * Supplies pending access descriptors from the key manager, either filtered to those with both a
 * user uuid and an email, or unfiltered. Its order of 0 places it in the aggregator's ascending
 * sort relative to other providers.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.key.IKeyManager;
import com.dravanix.user.domain.user.infrastructure.IPendingAccessDescriptorProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Supplies pending access descriptors from the local key manager by
 * delegating directly to it.
 */
@Component
@RequiredArgsConstructor
@Log4j2
public class LocalPendingAccessDescriptorProvider implements IPendingAccessDescriptorProvider {

  private final IKeyManager keyManager;

  @Override
  public int order() {
    // The aggregator sorts ascending, so this provider comes before any provider with a higher
    // order.
    return 0;
  }

  @Override
  public List<IAccessDescriptor> findPendingForUser(final IUser loggedInUser) {
    // partitioningBy always creates both the true and the false key, so the two get calls below
    // never return null.
    final Map<Boolean, List<IAccessDescriptor>> result = this.keyManager.findPendingAccessDescriptorsWithEmailForLoggedInUser(loggedInUser)
        .stream()
        .collect(Collectors.partitioningBy(descriptor -> descriptor.getUserUuid() != null && descriptor.getUserEmail() != null));
    final List<IAccessDescriptor> withoutUserData = result.get(false);
    if (!withoutUserData.isEmpty()) {
      // The count and the uuids of the dropped descriptors are logged, but the descriptors are not
      // returned.
      log.warn("Omitting {} pending access descriptors without user uuid or email for user [{}]: {}",
          Integer.valueOf(withoutUserData.size()), loggedInUser.getUuid(),
          withoutUserData.stream().map(IUUIDAware::getUuid).toList());
    }
    return result.get(true);
  }

  @Override
  public List<IAccessDescriptor> findPendingWithEMailForUser(final IUser loggedInUser) {
    // Unlike findPendingForUser, this returns the key manager's list with no uuid or email check.
    return this.keyManager.findPendingAccessDescriptorsWithEmailForLoggedInUser(loggedInUser);
  }
}
