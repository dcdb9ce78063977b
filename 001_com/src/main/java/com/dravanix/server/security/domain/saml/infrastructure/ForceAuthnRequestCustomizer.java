/*
 * Makes every AuthnRequest ask the identity provider to authenticate the user anew
 * (ForceAuthn="true") instead of reusing an IdP session.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import java.util.function.Consumer;

import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver.AuthnRequestContext;

public class ForceAuthnRequestCustomizer implements Consumer<AuthnRequestContext> {

    @Override
    public void accept(AuthnRequestContext context) {
        context.getAuthnRequest().setAttribute("ForceAuthn", "true");
    }
}
