/*
 * Warns the administrators when the server's SAML relying-party certificate nears expiry. With
 * SAML on and a relying-party certificate in the SAML keystore, it counts whole days from today to
 * the certificate's notAfter; at exactly 14, 7 or 1 days left every ROLE_ADMIN user is notified in
 * their own language.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutSamlRpCertificateExpirationService;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCertificateType;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCredentialsResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SamlKeyStoreService;

import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class CheckSamlRpCertificateExpiration implements ICronBean {

    private static final Set<Long> WARN_WHEN_DAYS_LEFT = Set.of(14L, 7L, 1L);

    private final LoadConfigService loadConfigService;
    private final SamlKeyStoreService samlKeyStoreService;
    private final SamlCredentialsResolver samlCredentialsResolver;
    private final IUserRepository userRepository;
    private final NotifyAboutSamlRpCertificateExpirationService notifyAboutSamlRpCertificateExpirationService;
    /** The system zone decides what counts as today. */
    @Setter
    private Clock clock = Clock.systemDefaultZone();

    @Override
    public boolean isEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.saml.enabled");
    }

    @Override
    public void doExecute() {
        if (!isEnabled()) {
            return;
        }
        var certificate = samlCredentialsResolver.getCertificate(SamlCertificateType.RELYING_PARTY, samlKeyStoreService.retrieveSamlKeyStore());
        if (certificate == null) {
            return;
        }
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(clock),
                LocalDate.ofInstant(certificate.getNotAfter().toInstant(), clock.getZone()));
        if (!WARN_WHEN_DAYS_LEFT.contains(daysLeft)) {
            return;
        }
        final List<IUser> admins = userRepository.findAllByRoleName("ROLE_ADMIN");
        for (IUser admin : admins) {
            notifyAboutSamlRpCertificateExpirationService.execute(admin.getEmail(), admin.getLanguage(), Set.of(),
                    daysLeft, certificate.getNotAfter());
        }
        log.info("The SAML relying-party certificate expires in {} days, notifying {} administrators", daysLeft, admins.size());
    }
}
