/*
 * Generates random passwords that meet the default password policy: 8 to 100 characters with at
 * least one lowercase and one uppercase letter, one digit and one special character. The
 * characters come from a SecureRandom.
 */
package com.dravanix.server.manager.security;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GeneratePassword {

    private static final int MINIMUM_LENGTH = 8;
    private static final int MAXIMUM_LENGTH = 100;

    private static final String LOWERCASE = "abcdefghijkmnopqrstuvwxyz";
    private static final String UPPERCASE = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "!#$%&()*+,-./:;<=>?@[]^_{|}~";
    private static final String ALL = LOWERCASE + UPPERCASE + DIGITS + SPECIAL;

    private final SecureRandom random = new SecureRandom();

    /**
     * One character of each kind at a random position, the rest drawn from all kinds.
     *
     * @throws IllegalArgumentException when the length is outside 8 to 100, which the policy
     *         would refuse
     */
    public String generatePasswordAccordingToDefaultPasswordPolicy(int length) {
        if (length < MINIMUM_LENGTH || length > MAXIMUM_LENGTH) {
            throw new IllegalArgumentException("A password of the default policy has 8 to 100 characters, not " + length);
        }
        final List<Character> characters = new ArrayList<>(length);
        characters.add(pick(LOWERCASE));
        characters.add(pick(UPPERCASE));
        characters.add(pick(DIGITS));
        characters.add(pick(SPECIAL));
        while (characters.size() < length) {
            characters.add(pick(ALL));
        }
        Collections.shuffle(characters, random);
        final StringBuilder password = new StringBuilder(length);
        characters.forEach(password::append);
        return password.toString();
    }

    private char pick(String alphabet) {
        return alphabet.charAt(random.nextInt(alphabet.length()));
    }
}
