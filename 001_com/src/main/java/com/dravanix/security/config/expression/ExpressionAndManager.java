/*
 * One endpoint authorization rule in two forms: the request authorization manager the security
 * chain applies, and the equivalent Spring Security expression text ("hasAuthority('A') and
 * hasAnyAuthority('B', 'C')") from which the navigation learns which roles see an entry.
 */
package com.dravanix.security.config.expression;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.security.authorization.AllAuthoritiesAuthorizationManager;
import org.springframework.security.authorization.AuthorityAuthorizationManager;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationManagers;
import org.springframework.security.authorization.SingleResultAuthorizationManager;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * The constructor is private, so only the factories below create instances, and each builds the
 * text and the manager from the same authorities.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ExpressionAndManager {

    /**
     * This is the expression text, for example "hasAuthority('A')" or "permitAll".
     */
    private final String expressionBuilderString;
    /**
     * The security chain applies this manager; the text above is not evaluated for access.
     */
    private final AuthorizationManager<RequestAuthorizationContext> authorizationManager;

    /**
     * The manager grants every request.
     */
    public static ExpressionAndManager permitAll() {
        return new ExpressionAndManager("permitAll", SingleResultAuthorizationManager.permitAll());
    }

    /**
     * The manager refuses every request.
     */
    public static ExpressionAndManager denyAll() {
        return new ExpressionAndManager("denyAll", SingleResultAuthorizationManager.denyAll());
    }

    /**
     * For "A", the text is "hasAuthority('A')" and the manager grants only when that authority is
     * held.
     */
    public static ExpressionAndManager hasAuthority(String authority) {
        return new ExpressionAndManager(authorityExpression(authority), AuthorityAuthorizationManager.hasAuthority(authority));
    }

    /**
     * For "B" and "C", the text is "hasAnyAuthority('B', 'C')" and the manager grants when at
     * least one is held.
     */
    public static ExpressionAndManager hasAnyAuthority(String... authorities) {
        return new ExpressionAndManager(anyAuthorityExpression(authorities), AuthorityAuthorizationManager.hasAnyAuthority(authorities));
    }

    /**
     * Requires every one of the authorities.
     */
    public static ExpressionAndManager hasAuthorities(String... authorities) {
        // For "A" and "B", the text is "hasAuthority('A') and hasAuthority('B')".
        return new ExpressionAndManager(allAuthoritiesExpression(authorities), AllAuthoritiesAuthorizationManager.hasAllAuthorities(authorities));
    }

    /**
     * Requires every authority of the first array and at least one of the second.
     */
    public static ExpressionAndManager hasAuthoritiesAndHasAnyAuthority(String[] allOf, String[] anyOf) {
        // For allOf {"A"} and anyOf {"B", "C"}, the text is "hasAuthority('A') and
        // hasAnyAuthority('B', 'C')". AuthorizationManagers.allOf grants only when both managers
        // grant.
        return new ExpressionAndManager(allAuthoritiesExpression(allOf) + " and " + anyAuthorityExpression(anyOf),
                AuthorizationManagers.allOf(AllAuthoritiesAuthorizationManager.hasAllAuthorities(allOf),
                        AuthorityAuthorizationManager.hasAnyAuthority(anyOf)));
    }

    /**
     * The authority is put between single quotes as it stands.
     */
    private static String authorityExpression(String authority) {
        return "hasAuthority('" + authority + "')";
    }

    private static String anyAuthorityExpression(String... authorities) {
        // The names are quoted and joined with ", " inside "hasAnyAuthority(" and ")".
        return Arrays.stream(authorities).map(a -> "'" + a + "'").collect(Collectors.joining(", ", "hasAnyAuthority(", ")"));
    }

    private static String allAuthoritiesExpression(String... authorities) {
        // The single-authority expressions are joined with " and ", so one authority gives just
        // its hasAuthority text.
        return Arrays.stream(authorities).map(ExpressionAndManager::authorityExpression).collect(Collectors.joining(" and "));
    }
}
