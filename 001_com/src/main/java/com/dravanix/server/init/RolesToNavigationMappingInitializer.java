/*
 * Copies endpoint authorization rules onto navigation entries as a visibleFor attribute. init
 * sorts the Ant-style URL patterns from endpointAuthorizationEntries and matches each navigation
 * entry's URI against them. For every match, it turns that rule's expression string into role
 * names through setVisibilityForRoles, extractVisibleForAttribute, extractRoleNames and
 * parseAuthorityLiteral. A blank expression, an 'or' link or an unknown term throws
 * IllegalArgumentException, which propagates out of init.
 */
package com.dravanix.server.init;

import com.dravanix.security.config.expression.ExpressionAndManager;
import com.dravanix.util.Assert;
import com.dravanix.webui.navigation.NavigationEntry;
import com.dravanix.webui.navigation.NavigationLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Log4j2
@Component
@Order(6)
public class RolesToNavigationMappingInitializer implements IStartupInitializer {

    private static final String ATTRIBUTE_VISIBLE_FOR = "visibleFor";

    private final NavigationLoader navigationLoader;
    /**
     * Keyed by Ant-style URL pattern; each value supplies the authorization expression string for
     * that pattern.
     */
    private final Map<String, ExpressionAndManager> endpointAuthorizationEntries;

    public RolesToNavigationMappingInitializer(@Qualifier("endpointAuthorizationEntries") Map<String, ExpressionAndManager> endpointAuthorizationEntries,
                                               NavigationLoader navigationLoader) {
        this.endpointAuthorizationEntries = endpointAuthorizationEntries;
        this.navigationLoader = navigationLoader;
    }

    @Override
    public void init() {
        Assert.notNull(endpointAuthorizationEntries, "Endpoint authorization entries map may not be null!");

        Map<String, NavigationEntry> navigationEntries = navigationLoader.getNavigationConfiguration().getNavigationEntries();
        log.debug("Initializing #{} navigation entries", navigationEntries.size());
        log.debug("Got #{} rules for intercepting requests.", endpointAuthorizationEntries.size());

        AntPathMatcher antPathMatcher = new AntPathMatcher();
        List<String> patterns = endpointAuthorizationEntries.keySet()
                .stream()
                .sorted(antPathMatcher.getPatternComparator(""))
                .collect(Collectors.toList());
        Collections.reverse(patterns);
        navigationEntries.forEach((name, entry) -> patterns.stream()
                .filter(pattern -> antPathMatcher.match(pattern, entry.getUri()))
                .forEach(pattern -> {
                    String authorityExpression = endpointAuthorizationEntries.get(pattern).getExpressionBuilderString();
                    setVisibilityForRoles(authorityExpression, entry);
                })
        );
    }

    private void setVisibilityForRoles(String authorizationExpression, NavigationEntry navigationEntry) {
        if (StringUtils.isBlank(authorizationExpression)) {
            throw new IllegalArgumentException("Authorization expression must not be blank!");
        }
        String visibleForAttribute = extractVisibleForAttribute(authorizationExpression);
        // put replaces whatever an earlier, less specific matching pattern stored under the same
        // key.
        navigationEntry.getAttrs().put(ATTRIBUTE_VISIBLE_FOR, visibleForAttribute);
    }

    protected String extractVisibleForAttribute(String accessRoles) {
        // Joins the role term of each 'and' clause with '&', so "hasAuthority('ADMIN') and
        // hasAnyAuthority('A', 'B')" becomes ADMIN&A|B.
        return Arrays.stream(extractRoleNames(accessRoles))
                .map(String::trim)
                .collect(Collectors.joining("&"));
    }

    protected String[] extractRoleNames(String authorizationExpression) {
        // The check looks for ' or ' with surrounding spaces only, and it runs before splitting so
        // no 'or' term ever reaches parseAuthorityLiteral.
        if (authorizationExpression.contains(" or ")) {
            throw new IllegalArgumentException("Currently the logical link 'or' is not supported for authorization expressions!");
        }
        return Arrays.stream(authorizationExpression.split(" and "))
                .map(authority -> parseAuthorityLiteral(StringUtils.trim(authority)))
                .toArray(String[]::new);
    }

    private String parseAuthorityLiteral(String roleLiteral) {
        // hasAnyAuthority does not start with hasAuthority, so testing the single-authority form
        // first cannot swallow it.
        if (roleLiteral.startsWith("hasAuthority")) {
            // Splitting hasAuthority('ADMIN') on the quote gives hasAuthority(, ADMIN and ), so
            // index 1 is the authority name.
            return roleLiteral.split("'")[1];
        } else if (roleLiteral.startsWith("hasAnyAuthority")) {
            // Splitting hasAnyAuthority('A', 'B') on quotes gives hasAnyAuthority(, A, a comma
            // with a trailing space, B and ). The filters drop the call head, the separators and
            // the closing parenthesis by their trimmed text, leaving A and B, which are joined as
            // A|B.
            String[] authorities = Arrays.stream(roleLiteral.split("'"))
                    .filter(literal -> !"hasAnyAuthority(".equals(literal.trim()))
                    .filter(literal -> !",".equals(literal.trim()))
                    .filter(literal -> !")".equals(literal.trim()))
                    .toArray(String[]::new);
            return Arrays.stream(authorities).collect(Collectors.joining("|"));
        } else if ("denyAll".equals(roleLiteral)) {
            // The whole trimmed term must equal denyAll exactly; it maps to the role name NOBODY.
            return "NOBODY";
        } else {
            throw new IllegalArgumentException("Unknown authority literal '%s'".formatted(roleLiteral));
        }
    }

}
