/*
 * The SMS-code step of login for a user who passed the password step: state, sending and
 * submitting of the code.
 */
package com.dravanix.server.manager.tfa;

import com.dravanix.dto.rest.TfaLoginSendResponseREST;
import com.dravanix.dto.rest.TfaLoginStateREST;
import com.dravanix.dto.rest.TfaLoginSubmitREST;
import com.dravanix.dto.rest.TfaLoginSubmitResponseREST;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import tools.jackson.core.JacksonException;

public interface ITfaLoginManager {

    TfaLoginStateREST getState(HttpSession session);

    TfaLoginSubmitResponseREST submitCode(TfaLoginSubmitREST command, HttpServletResponse response, HttpSession session)
            throws JacksonException;

    TfaLoginSendResponseREST sendCode(HttpSession session);
}
