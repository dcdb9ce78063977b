/*
 * The captcha bookkeeping of the login: which identifiers must solve a captcha after failed
 * logins, the challenges issued to them and the solved captchas and exemptions that admit their
 * next attempt. The login checkers, the failure handlers and the user deletion work through it.
 */
package com.dravanix.server.manager.captcha;

import java.awt.image.BufferedImage;

public interface ICaptchaManager {

    /**
     * Forgets every failure count, whitelist entry, pending challenge, solved captcha and
     * exemption.
     */
    void clearLists();

    /**
     * Lets the identifier's next failed login go uncounted by the brute-force protection once.
     */
    void registerCaptchaExemption(String userIdentifier);

    /**
     * Spends the exemption registered for the identifier.
     *
     * @return true if there was one
     */
    boolean takeCaptchaExemption(String userIdentifier);

    /**
     * Spends the solved captcha held for the identifier.
     *
     * @return true if the identifier had solved a captcha that no login has used yet
     */
    boolean admitWithSolvedCaptcha(String userIdentifier);

    /**
     * Gives a solved captcha spent by a login that failed for another reason back to the
     * identifier.
     */
    void returnSolvedCaptcha(String userIdentifier);

    /**
     * Issues a new challenge for an identifier that needs a captcha and draws it.
     *
     * @throws IllegalArgumentException if the identifier is invalid or needs no captcha
     */
    BufferedImage createCaptcha(String userIdentifier);

    boolean isCaptchaRequired(String userIdentifier);

    void registerFailedAuthentication(String userIdentifier);

    void registerSuccessfulAuthentication(String userIdentifier);

    /**
     * Checks the answer to the identifier's current challenge and, when it is right, holds a
     * solved captcha for the identifier's next login.
     *
     * @throws IllegalArgumentException if no captcha is required or the answer is wrong
     */
    void solveCaptcha(String userIdentifier, String captchaText);
}
