/*
 * Stand-in for OpenSAML's org.opensaml.core.Version (OpenSAML isn't served). Spring Security's
 * SAML 2 configurers read the version to pick their OpenSaml5* classes, whose stand-ins live in
 * this module too.
 */
package org.opensaml.core;

public final class Version {

    private Version() {
    }

    public static String getVersion() {
        return "5.1.6";
    }
}
