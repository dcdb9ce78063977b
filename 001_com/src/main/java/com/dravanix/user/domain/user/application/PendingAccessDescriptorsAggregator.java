/*
 * Merges pending access descriptors from every injected provider into one list, queried in
 * ascending order of each provider's order value. Both public queries go through collect, which
 * calls each provider in turn. A provider that throws or returns null adds no entries, and the
 * remaining providers are still queried.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;
import com.dravanix.user.domain.user.infrastructure.IPendingAccessDescriptorProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Collects all {@link IAccessDescriptor pending access descriptors} from all
 * registered {@link IPendingAccessDescriptorProvider providers}. A provider
 * that fails does not affect the entries of the remaining providers.
 */
@Component
@Log4j2
public class PendingAccessDescriptorsAggregator {

  private final List<IPendingAccessDescriptorProvider> providers;

  public PendingAccessDescriptorsAggregator(final List<IPendingAccessDescriptorProvider> providers) {
    // The providers are copied before sorting, so the injected list is left as it was. List.sort
    // is stable, so providers with equal order keep their injected sequence.
    final List<IPendingAccessDescriptorProvider> ordered = new ArrayList<>(providers);
    ordered.sort(Comparator.comparingInt(IPendingAccessDescriptorProvider::order));
    this.providers = ordered;
  }

  /**
   * @param loggedInUser
   *          the currently logged in user
   *
   * @return all pending access descriptors from all providers that are filled
   *         with user uuid and email
   */
  public List<IAccessDescriptor> findAllFilledWithUserUuidAndEmail(final IUser loggedInUser) {
    return collect(provider -> provider.findPendingForUser(loggedInUser));
  }

  /**
   * @param loggedInUser
   *          the currently logged in user
   *
   * @return all pending access descriptors from all providers with an email
   */
  public List<IAccessDescriptor> findAllFilledWithEmail(final IUser loggedInUser) {
    return collect(provider -> provider.findPendingWithEMailForUser(loggedInUser));
  }

  private List<IAccessDescriptor> collect(
      final Function<IPendingAccessDescriptorProvider, List<IAccessDescriptor>> query) {
    // Results are appended provider by provider, so the output follows provider order and keeps
    // any duplicates.
    final List<IAccessDescriptor> result = new ArrayList<>();
    for (final IPendingAccessDescriptorProvider provider : this.providers) {
      result.addAll(safeFind(provider, query));
    }
    return result;
  }

  private List<IAccessDescriptor> safeFind(final IPendingAccessDescriptorProvider provider,
      final Function<IPendingAccessDescriptorProvider, List<IAccessDescriptor>> query) {
    try {
      final List<IAccessDescriptor> result = query.apply(provider);
      // A null from a provider is treated as an empty list, so addAll in collect never receives
      // null.
      if (result == null) {
        return List.of();
      }
      return result;
    } catch (final Exception e) {
      log.warn("Pending access descriptor provider {} failed with {}, skipping its entries", provider.getClass()
          .getSimpleName(), e.getClass()
              .getSimpleName());
      return List.of();
    }
  }
}
