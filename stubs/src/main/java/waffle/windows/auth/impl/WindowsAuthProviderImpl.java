/*
 * Stand-in for waffle's WindowsAuthProviderImpl, which asks Windows SSPI (through JNA) to accept a
 * Negotiate token; neither exists on this machine. Loaded before the waffle jar's class of the same
 * name. The token form it accepts instead: the UTF-8 bytes of the client's Kerberos principal name,
 * "user@REALM", so the header reads "Authorization: Negotiate " + base64("ada@EXAMPLE.ORG"). The
 * handshake then completes at once (no continue token) with the identity "REALM\\user", the form
 * in which Windows names a domain account. Anything else is refused, as SSPI refuses a bad token.
 * Only acceptSecurityToken and resetSecurityToken, which waffle's NegotiateSecurityFilterProvider
 * calls, do work.
 */
package waffle.windows.auth.impl;

import com.sun.jna.platform.win32.Sspi;

import java.nio.charset.StandardCharsets;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.IWindowsSecurityContext;

public class WindowsAuthProviderImpl implements IWindowsAuthProvider {

    private static final String NO_SSPI = "Windows SSPI is not available here";

    @Override
    public IWindowsSecurityContext acceptSecurityToken(String connectionId, byte[] token, String securityPackage) {
        String principal = token == null ? "" : new String(token, StandardCharsets.UTF_8);
        if (!principal.matches("[^\\s\\\\/@]+@[^\\s\\\\/@]+")) {
            throw new IllegalArgumentException("The " + securityPackage + " token is not a principal name user@REALM");
        }
        int at = principal.indexOf('@');
        Identity identity = new Identity(principal.substring(at + 1) + "\\" + principal.substring(0, at));
        return new Context(securityPackage, principal, identity);
    }

    /**
     * No handshake spans several requests here, so there is no pending context to forget.
     */
    @Override
    public void resetSecurityToken(String connectionId) {
    }

    @Override
    public IWindowsIdentity logonUser(String username, String password) {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    @Override
    public IWindowsIdentity logonDomainUser(String username, String domain, String password) {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    @Override
    public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType, int logonProvider) {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    @Override
    public IWindowsAccount lookupAccount(String username) {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    @Override
    public IWindowsComputer getCurrentComputer() {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    @Override
    public IWindowsDomain[] getDomains() {
        throw new UnsupportedOperationException(NO_SSPI);
    }

    /**
     * A completed security context: no token goes back to the client.
     */
    private record Context(String securityPackage, String principalName, IWindowsIdentity identity) implements IWindowsSecurityContext {
        @Override public String getSecurityPackage() { return securityPackage; }
        @Override public String getPrincipalName() { return principalName; }
        @Override public byte[] getToken() { return null; }
        @Override public boolean isContinue() { return false; }
        @Override public IWindowsIdentity getIdentity() { return identity; }
        @Override public Sspi.CtxtHandle getHandle() { throw new UnsupportedOperationException(NO_SSPI); }
        @Override public void initialize(Sspi.CtxtHandle continueCtx, Sspi.SecBufferDesc continueToken, String targetName) {
            throw new UnsupportedOperationException(NO_SSPI);
        }
        @Override public IWindowsImpersonationContext impersonate() { throw new UnsupportedOperationException(NO_SSPI); }
        @Override public void dispose() { }
    }

    /**
     * The account the token named; it holds no Windows logon, so there are no SID and no groups.
     */
    private record Identity(String fqn) implements IWindowsIdentity {
        @Override public String getFqn() { return fqn; }
        @Override public String getSidString() { throw new UnsupportedOperationException(NO_SSPI); }
        @Override public byte[] getSid() { throw new UnsupportedOperationException(NO_SSPI); }
        @Override public IWindowsAccount[] getGroups() { return new IWindowsAccount[0]; }
        @Override public IWindowsImpersonationContext impersonate() { throw new UnsupportedOperationException(NO_SSPI); }
        @Override public void dispose() { }
        @Override public boolean isGuest() { return false; }
    }
}
