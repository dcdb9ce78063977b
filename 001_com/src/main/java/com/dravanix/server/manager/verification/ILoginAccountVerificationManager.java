package com.dravanix.server.manager.verification;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The code challenge some users answer on login: a numeric code sent by mail that must be given back before the
 * login completes.
 */
public interface ILoginAccountVerificationManager {

    void generateVerificationCodeAndSendNotification(String username);

    void resendVerificationCode(String username);

    void solveCodeForUser(HttpServletRequest servletRequest, String username, String codeToSolve);

    boolean isVerificationRequired(String username);

    void registerSuccessfulLogin(String username);
}
