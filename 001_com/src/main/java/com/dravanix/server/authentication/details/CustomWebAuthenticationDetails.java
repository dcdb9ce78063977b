/*
 * Captures the login form fields and session-held values that later authentication checks read,
 * all at the moment the details object is built from the request. The four form fields come from
 * request parameters. The session's SAML request parameters are then merged over them, so a
 * session entry with the same key replaces the form value. The generated captcha is taken out of
 * the session, so a later request in the same session no longer finds it. toString leaves out the
 * parameter map.
 */
package com.dravanix.server.authentication.details;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(exclude = "authenticationParameters")
public class CustomWebAuthenticationDetails extends DiagnosticWebAuthenticationDetails {

    private static final long serialVersionUID = 5669247693700492141L;

    private static final String FORM_CAPTCHA_KEY = "j_captcha";

    private static final String FORM_AUTH_APP_CODE_KEY = "j_auth_app_code";

    private static final String FORM_LOGIN_DISCLAIMER_ACCEPTED_KEY = "j_login_disclaimer_accepted";

    private static final String FORM_TFA_SMS_PHONE_KEY = "j_tfa_sms_phone";

    private String generatedCaptcha;

    /**
     * The four form keys are always present, mapped to null when a parameter is absent, because
     * HashMap accepts null values.
     */
    private final Map<String, String> authenticationParameters = new HashMap<>();

    public CustomWebAuthenticationDetails(HttpServletRequest request) {
        super(request);

        Map<String, String> requestParameters = addRequestParameters(request);
        Map<String, String> sessionParameters = addSessionParameters(request);

        // Order matters: session values are put second and win when keys clash.
        authenticationParameters.putAll(requestParameters);
        authenticationParameters.putAll(sessionParameters);
    }

    private Map<String, String> addRequestParameters(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put(FORM_CAPTCHA_KEY, request.getParameter(FORM_CAPTCHA_KEY));
        params.put(FORM_AUTH_APP_CODE_KEY, request.getParameter(FORM_AUTH_APP_CODE_KEY));
        params.put(FORM_LOGIN_DISCLAIMER_ACCEPTED_KEY, request.getParameter(FORM_LOGIN_DISCLAIMER_ACCEPTED_KEY));
        params.put(FORM_TFA_SMS_PHONE_KEY, request.getParameter(FORM_TFA_SMS_PHONE_KEY));
        return params;
    }

    private Map<String, String> addSessionParameters(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();
        // Passing false avoids creating a session just to build details. Without a session, no
        // captcha or SAML values are collected and generatedCaptcha stays null.
        HttpSession session = request.getSession(false);

        if (session == null) {
            return params;
        }

        // The value is read and then removed, so the expected captcha is consumed by this request.
        // The field stays null when the session held none.
        this.generatedCaptcha = (String) session.getAttribute("KAPTCHA_SESSION_KEY");
        if (generatedCaptcha != null) {
            session.removeAttribute("KAPTCHA_SESSION_KEY");
        }

        // Any Map attribute is copied in whole, with its keys and values treated as strings.
        if (session.getAttribute("SAML_REQUEST_PARAMS") instanceof Map<?, ?> samlParamsMap) {
            // The parameters are just stored in session
            params.putAll((Map<String, String>) samlParamsMap);
        }
        return params;
    }

    /**
     * Returns null when the form had no captcha field, unless a SAML session entry supplied that
     * key.
     */
    public String getUserGivenCaptcha() {
        return authenticationParameters.get(FORM_CAPTCHA_KEY);
    }

    public String getUserGivenAuthAppCode() {
        return authenticationParameters.get(FORM_AUTH_APP_CODE_KEY);
    }

    public String getUserGivenLoginDisclaimerAccepted() {
        return authenticationParameters.get(FORM_LOGIN_DISCLAIMER_ACCEPTED_KEY);
    }

    public String getUserGivenTfaSmsPhone() {
        return authenticationParameters.get(FORM_TFA_SMS_PHONE_KEY);
    }
}
