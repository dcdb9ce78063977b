/*
 * The PIP client that sends through the Amplitude Java SDK. For each tracked user and event it
 * queues two Amplitude events: the tracking plan's "$identify" event carrying the user's
 * properties, then the event itself. The SDK sends queued events in batches on its own threads to
 * the server named by dravanix.amplitude.server.url, with the API key of the Spring setting
 * dravanix.pip.config.apikey; anything still queued is sent when the context closes.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.Amplitude;
import com.amplitude.AmplitudeCallbacks;
import com.amplitude.ampli.Identify;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountCreatedFromSamlPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountCreatedFromSignupPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountTrackingChangedPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountVerifiedPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.StartPageConfiguredPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.SubmitboxTicketCreatedPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.UserSignedUpPipEvent;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.UserTrackingStartedPipEvent;

import jakarta.annotation.PreDestroy;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("pipClient")
@Log4j2
public class AmplitudePipClient implements PipClient {

    /**
     * The URL is read from the configuration on every call rather than at startup, so a changed
     * URL applies from the next event on without a restart.
     */
    private static final String SERVER_URL_KEY = "dravanix.amplitude.server.url";

    private final IConfigManager configManager;
    private final String apiKey;
    private final Amplitude amplitude;

    /**
     * The server URL the SDK currently sends to; the configured one is read for every call.
     */
    private String serverUrl;

    public AmplitudePipClient(final IConfigManager configManager,
                              @Value("${dravanix.pip.config.apikey:}") final String apiKey) {
        this.configManager = configManager;
        this.apiKey = apiKey;
        // The SDK keeps one instance per name, so all sends share this client, its queue and its
        // sender threads. With the apikey property unset, apiKey is blank and trackUserAndEvent
        // returns before anything is queued.
        this.amplitude = Amplitude.getInstance("pipClient");
        this.amplitude.init(apiKey);
        // The SDK calls this on its own threads after each send. Status 200 is logged at debug
        // level and any other status as a warning with the server's message; the caller of
        // trackUserAndEvent never learns of a rejection.
        this.amplitude.setCallbacks(new AmplitudeCallbacks() {
            @Override
            public void onLogEventServerResponse(final com.amplitude.Event event, final int status, final String message) {
                if (status == 200) {
                    log.debug("PIP server accepted event '{}'", event.eventType);
                } else {
                    log.warn("PIP server did not take event '{}': {} {}", event.eventType, status, message);
                }
            }
        });
    }

    @Override
    public void trackUserAndEvent(final PipUser user, final PipEvent event, final PipSessionId sessionId, final PipDeviceId deviceId) {
        // Whether the user is tracked is decided only by PipUser.pipEnabled. For example,
        // PipTrackConfigurationChangedService sets it without the global switch so that a
        // "Tracking Stopped" event still reaches this point.
        if (!user.isPipEnabled()) {
            log.debug("PIP is off for the user, {} not sent", event.getClass().getSimpleName());
            return;
        }
        final String configuredServerUrl = configManager.findValueString(SERVER_URL_KEY);
        // Both the URL and the key must be non-blank; otherwise the event is dropped quietly at
        // debug level.
        if (StringUtils.isBlank(configuredServerUrl) || StringUtils.isBlank(apiKey)) {
            log.debug("No PIP server URL or API key configured, {} not sent", event.getClass().getSimpleName());
            return;
        }
        // Tracking must never break the action being tracked, so any failure ends here.
        try {
            // The conversion runs before anything is queued. An event type with no plan
            // counterpart, or a start page outside the plan's constants, throws here, and neither
            // the identify event nor the event itself is sent.
            final com.amplitude.ampli.Event ampliEvent = toAmpliEvent(event).buildEvent();
            // The URL is trimmed first, so surrounding whitespace alone never counts as a new
            // server.
            final Amplitude client = clientFor(configuredServerUrl.trim());

            // The identify event is queued before the event it belongs to, with the same user,
            // session and device. Its properties, currently the account type, become the user
            // properties.
            final Identify identify = identify(user);
            final com.amplitude.Event userEvent = toAmplitudeEvent(identify.getEventType(), user, sessionId, deviceId);
            userEvent.userProperties = new JSONObject(identify.getEventProperties());
            client.logEvent(userEvent);

            // The tracked event carries the plan event's type and properties, plus the same user,
            // session and device as the identify event.
            final com.amplitude.Event tracked = toAmplitudeEvent(ampliEvent.getEventType(), user, sessionId, deviceId);
            tracked.eventProperties = new JSONObject(ampliEvent.getEventProperties());
            client.logEvent(tracked);
        } catch (RuntimeException e) {
            // The event is logged with its stack trace and dropped; nothing is rethrown to the
            // tracked action.
            log.warn("Could not send PIP event {}", event.getClass().getSimpleName(), e);
        }
    }

    /**
     * Sends what is still queued before the SDK's threads stop.
     */
    @PreDestroy
    void shutdown() throws InterruptedException {
        // Flushing comes before shutdown, so events that are still queued go out while the sender
        // threads still run.
        amplitude.flushEvents();
        amplitude.shutdown();
    }

    /**
     * This is the only place that reads or writes serverUrl. It is synchronized so that concurrent
     * requests compare and update the URL and the SDK together.
     */
    private synchronized Amplitude clientFor(final String configuredServerUrl) {
        // On the first call serverUrl is null, so the SDK is pointed at the configured URL. Later
        // calls with the same URL change nothing. After the configuration changes to another URL,
        // the SDK is pointed there.
        if (!configuredServerUrl.equals(serverUrl)) {
            amplitude.setServerUrl(configuredServerUrl);
            serverUrl = configuredServerUrl;
        }
        return amplitude;
    }

    private static AmpliEvent toAmpliEvent(final PipEvent event) {
        // Both UserSignedUpPipEvent and the two AccountCreated events map to the plan's "Account
        // Created" event; they differ only in account type and referrer.
        return switch (event) {
            case StartPageConfiguredPipEvent startPageConfigured -> StartPageConfiguredAmpliEvent.from(startPageConfigured);
            case AccountCreatedFromSignupPipEvent _ -> new AccountCreatedFromSignupAmpliEvent();
            case AccountCreatedFromSamlPipEvent _ -> new AccountCreatedFromSamlAmpliEvent();
            case UserSignedUpPipEvent userSignedUp -> UserSignedUpAmpliEvent.from(userSignedUp);
            case AccountVerifiedPipEvent accountVerified -> AccountVerifiedAmpliEvent.from(accountVerified);
            case SubmitboxTicketCreatedPipEvent submitboxTicketCreated -> SubmitboxTicketCreatedAmpliEvent.from(submitboxTicketCreated);
            case UserTrackingStartedPipEvent _ -> new UserTrackingStartedAmpliEvent();
            case AccountTrackingChangedPipEvent accountTrackingChanged -> new AccountTrackingChangedAmpliEvent(accountTrackingChanged.isStarted());
            // A new PipEvent type needs a case here. Without one, every event of that type is
            // logged as a warning in trackUserAndEvent and never sent.
            default -> throw new IllegalArgumentException("No tracking plan event for " + event.getClass().getName());
        };
    }

    /**
     * The switch has no default, so a new PipUser.AccountType constant fails to compile here until
     * it is mapped.
     */
    private static Identify identify(final PipUser user) {
        return Identify.builder()
                .accountType(switch (user.getAccountType()) {
                    case EMAIL -> Identify.AccountType.EMAIL;
                    case LDAP -> Identify.AccountType.LDAP;
                    case SAML -> Identify.AccountType.SAML;
                })
                .build();
    }

    /**
     * The session and device are left out when empty; the SDK then sends session id -1, which
     * the PIP server reads as "no session".
     */
    private static com.amplitude.Event toAmplitudeEvent(final String eventType, final PipUser user,
                                                         final PipSessionId sessionId, final PipDeviceId deviceId) {
        // The user id is the hashed pipId, so the user's uuid itself never goes to the server.
        final com.amplitude.Event amplitudeEvent = new com.amplitude.Event(eventType, user.getPipId(), deviceId.getDeviceId());
        if (sessionId.getSessionId() != null) {
            amplitudeEvent.sessionId = sessionId.getSessionId();
        }
        return amplitudeEvent;
    }
}
