/*
 * Warns administrators when the Entra client secret nears expiry. If the purview release flag is
 * on and an expiry date is known, it counts days from today to that date. Only at exactly 14, 7 or
 * 1 days does it notify every user with ROLE_ADMIN. Collaborators are injected through setters,
 * and the clock can be replaced to fix what counts as today.
 */
package com.dravanix.server.cron;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.integrations.microsoft.entra.application.ManageEntraConnection;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutEntraSecretExpirationService;
import com.dravanix.server.persistence.user.IUserRepository;

import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Log4j2
public class CheckEntraSecretExpirationCronBean extends AbstractExecuteCronBean {

  /**
   * Matches are exact. A secret 13 or 0 days away gets no warning, and an expired one gives a
   * negative count that never matches.
   */
  private static final Set<Long> WARN_WHEN_DAYS_AWAY = Set.of(14L, 7L, 1L);

  /**
   * The default clock uses the system zone, so "today" follows the server's time zone.
   */
  private Clock clock = Clock.systemDefaultZone();
  private ReleaseFlagResolver releaseFlags;
  private ManageEntraConnection connection;
  private IUserRepository userRepository;
  private NotifyAboutEntraSecretExpirationService notifyAboutEntraSecretExpiration;

  @Override
  public void doExecute() {
    if (!releaseFlags.isReleaseFlagEnabled("dravanix.releaseFlags.integrations.microsoft.purview.enabled")) {
      return;
    }

    final Optional<LocalDate> expiresOn = connection.secretExpiry().flatMap(SecretExpiry::expiresOn);
    if (expiresOn.isEmpty()) {
      return;
    }

    // The count is whole days from today to the expiry date. Today the 1st and expiry the 15th of
    // the same month gives 14, which warns. Expiry on the 2nd gives 1.
    final long daysAway = ChronoUnit.DAYS.between(LocalDate.now(clock), expiresOn.get());

    if (!WARN_WHEN_DAYS_AWAY.contains(daysAway)) {
      return;
    }

    // Each admin gets one notification in their own language. With no admins nothing is sent, but
    // the log line still runs. An exception from one send stops the remaining sends.
    final List<IUser> users = userRepository.findAllByRoleName("ROLE_ADMIN");
    for (final IUser user : users) {
      notifyAboutEntraSecretExpiration.execute(user.getEmail(), user.getLanguage(), expiresOn.get());
    }

    log.info("The Entra client secret expires in {} days, notifying {} administrators", daysAway, users.size());
  }

  /**
   * Replaces the clock used to determine the current date.
   */
  public void setClock(final Clock clock) {
    this.clock = clock;
  }

  @Autowired
  public void setReleaseFlags(final ReleaseFlagResolver releaseFlags) {
    this.releaseFlags = releaseFlags;
  }

  @Autowired
  public void setConnection(final ManageEntraConnection connection) {
    this.connection = connection;
  }

  @Autowired
  public void setUserRepository(final IUserRepository userRepository) {
    this.userRepository = userRepository;
  }

  @Autowired
  public void setNotifyAboutEntraSecretExpiration(final NotifyAboutEntraSecretExpirationService notifyAboutEntraSecretExpiration) {
    this.notifyAboutEntraSecretExpiration = notifyAboutEntraSecretExpiration;
  }
}
