/*
 * Issues ALTCHA proof-of-work challenges and verifies the solutions that browsers send back, with
 * the org.altcha library. Challenges are signed with an HMAC key drawn at random when the service
 * is created and expire after ten minutes. A verified solution is remembered in a Hazelcast map,
 * so each challenge admits one answer only.
 */
package com.dravanix.server.manager.captcha.altcha;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import lombok.extern.log4j.Log4j2;

import org.altcha.altcha.Altcha;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

@Log4j2
@Service
public class AltchaCaptchaService {

    /**
     * Holds the challenges whose solution was accepted; its entries outlive the challenges by a
     * minute (see the map's configuration).
     */
    private static final String USED_CHALLENGES_MAP_NAME = "used-altcha-challenges";

    /**
     * A challenge can be solved for ten minutes, as long as a Kaptcha challenge lives.
     */
    private static final long CHALLENGE_TTL_SECONDS = 10 * 60;

    /**
     * The widget may add fields of its own (such as the solving time) to the payload.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private final String hmacKey;

    private final IMap<String, Boolean> usedChallenges;

    public AltchaCaptchaService(HazelcastInstance hazelcastInstance) {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        this.hmacKey = HexFormat.of().formatHex(key);
        this.usedChallenges = hazelcastInstance.getMap(USED_CHALLENGES_MAP_NAME);
    }

    /**
     * Creates a signed challenge as the ALTCHA widget reads it: algorithm, challenge, maxnumber,
     * salt (carrying the expiry) and signature.
     */
    public String createChallengeJson() {
        final Altcha.Challenge challenge;
        try {
            challenge = Altcha.createChallenge(new Altcha.ChallengeOptions()
                    .setHmacKey(this.hmacKey)
                    .setExpiresInSeconds(CHALLENGE_TTL_SECONDS));
        } catch (Exception e) {
            throw new IllegalStateException("Could not create an ALTCHA challenge", e);
        }
        return JSON_MAPPER.writeValueAsString(challenge);
    }

    /**
     * Verifies the widget's answer, the Base64 encoded JSON of algorithm, challenge, number, salt
     * and signature. It passes when the number solves the challenge, the signature is this
     * server's, the challenge has not expired and no earlier answer to it was accepted.
     */
    public boolean verify(String payload) {
        if (StringUtils.isBlank(payload)) {
            return false;
        }
        final Altcha.Payload solution;
        try {
            solution = JSON_MAPPER.readValue(Base64.getDecoder().decode(payload.trim()), Altcha.Payload.class);
            if (!Altcha.verifySolution(solution, this.hmacKey, true)) {
                return false;
            }
        } catch (Exception e) {
            // Not Base64, not JSON or missing fields: a malformed answer is a wrong one.
            log.debug("Rejected a malformed ALTCHA payload", e);
            return false;
        }
        // Only the first answer to a challenge is accepted; a replayed one finds it used.
        return this.usedChallenges.putIfAbsent(solution.challenge, Boolean.TRUE) == null;
    }
}
