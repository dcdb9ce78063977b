/*
 * Hands both POST calls straight to ILoginAccountVerificationManager; neither handler returns a
 * body, so a call the manager accepts ends in an empty 200.
 */
package com.dravanix.server.rest;

import com.dravanix.server.manager.verification.ILoginAccountVerificationManager;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers the account verification code of a held login, and asks for a new code.
 */
@RestController
@RequestMapping("/api/2/auth/verification")
@RequiredArgsConstructor
public class LoginAccountVerificationController {

    private final ILoginAccountVerificationManager loginAccountVerificationManager;

    @PostMapping
    public void solveCode(final HttpServletRequest request, @RequestParam("username") final String username,
                          @RequestParam("code") final String code) {
        // The whole request goes along with the two parameters, so the manager has more than
        // username and code to work with; a missing username or code is refused with 400 before
        // this runs.
        loginAccountVerificationManager.solveCodeForUser(request, username, code);
    }

    @PostMapping("/newcode")
    public void requestNewCode(@RequestParam("username") final String username) {
        // Only the username reaches the manager here; no request is passed.
        loginAccountVerificationManager.resendVerificationCode(username);
    }
}
