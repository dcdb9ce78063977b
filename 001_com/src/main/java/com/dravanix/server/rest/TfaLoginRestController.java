/*
 * Maps /api/2/auth/tfa-login onto the SMS-code login step of ITfaLoginManager.
 */
package com.dravanix.server.rest;

import com.dravanix.dto.rest.TfaLoginSendResponseREST;
import com.dravanix.dto.rest.TfaLoginStateREST;
import com.dravanix.dto.rest.TfaLoginSubmitREST;
import com.dravanix.dto.rest.TfaLoginSubmitResponseREST;
import com.dravanix.server.manager.tfa.ITfaLoginManager;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler takes the caller's HttpSession and hands it on, so the manager works on the same
 * session across GET, /send and /submit.
 */
@RestController
@RequestMapping("/api/2/auth/tfa-login")
@RequiredArgsConstructor
public class TfaLoginRestController {

    private final ITfaLoginManager tfaLoginManager;

    @GetMapping
    public TfaLoginStateREST getState(final HttpSession session) {
        // The returned state object is written as the JSON body.
        return tfaLoginManager.getState(session);
    }

    @PostMapping("/send")
    public TfaLoginSendResponseREST sendCode(final HttpSession session) {
        // The manager's answer to the send request becomes the JSON body.
        return tfaLoginManager.sendCode(session);
    }

    @PostMapping("/submit")
    public TfaLoginSubmitResponseREST submitCode(@RequestBody final TfaLoginSubmitREST command,
                                                 final HttpServletResponse response,
                                                 final HttpSession session) {
        // The body is read from JSON as TfaLoginSubmitREST; the servlet response goes along so the
        // manager can add to it besides the returned body.
        return tfaLoginManager.submitCode(command, response, session);
    }
}
