/*
 * Keeps a cached flag telling whether active SecuRooms-licensed users outnumber the license limit.
 * An aspect recomputes the flag after any successful method annotated
 * MaxLicensedSecuRoomsUsersRelevant in the manager or license packages. Probes are skipped until
 * the application-ready event sets applicationStarted, and that event also runs the first probe.
 * Readers only see the last computed value.
 */
package com.dravanix.state.domain.license.infrastructure;

import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.Assert;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Aspect
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
@Log4j2
public class MaxLicensedSecuRoomsUsersExceededHandler {

    private final ILicenseManager licenseManager;
    private final IUserRepository userRepository;

    /**
     * Starts false, so until the first probe completes, the limit is reported as not exceeded.
     */
    private final AtomicBoolean isMaxLicensedSecuRoomsUsersExceeded = new AtomicBoolean(false);

    private final AtomicBoolean applicationStarted = new AtomicBoolean(false);

    public boolean isMaxLicensedSecuRoomsUsersExceeded() {
        return isMaxLicensedSecuRoomsUsersExceeded.get();
    }

    /**
     * Runs only after a matched method returns normally, not when it throws, so a failed operation
     * leaves the flag unchanged.
     */
    @AfterReturning("(within(com.dravanix.server.manager..*) || within(com.dravanix.server.license..*)) && @annotation(com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersRelevant)")
    void checkForMaxLicensedSecuRoomsUsersExceeded() {

        // Skipped before startup completes, when the license or repository may not be ready.
        if (applicationStarted.get()) {

            log.debug("Probing for exceeded max licensed securooms users...");
            final StopWatch watch = StopWatch.createStarted();

            // A missing license makes this throw, so the flag keeps its previous value.
            Assert.notNull(licenseManager.getLicense(), "No license loaded yet.");
            final var maxLicensedSecuRoomsUsers = licenseManager.getLicense().getMaxLicensedSecuRoomsUsers();

            final var countActiveSecuRoomsLicensedUsers = userRepository.countActiveSecuRoomsLicensedUsers();

            // Exceeded means strictly more users than licensed: with a maximum of 5, a count of 6
            // gives true and a count of 5 gives false.
            isMaxLicensedSecuRoomsUsersExceeded.set(maxLicensedSecuRoomsUsers < countActiveSecuRoomsLicensedUsers);

            watch.stop();
            log.debug("Max licensed securooms users exceeded? -> {}, probing took {} ms", isMaxLicensedSecuRoomsUsersExceeded.get(), watch.getTime(TimeUnit.MILLISECONDS));
        }
    }

    @EventListener
    @Async
    public void handle(ApplicationReadyEvent event) {

        // The flag is set before probing, otherwise this first check would return without doing
        // anything.
        applicationStarted.set(true);
        checkForMaxLicensedSecuRoomsUsersExceeded();
    }
}
