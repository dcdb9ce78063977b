/*
 * Keeps, for each servlet request, the budgets that successful charges have drawn on. The list is
 * stored in a request attribute named after the class, so every checker in the same request shares
 * it.
 */
package com.dravanix.server.authentication.pre;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

/** Budgets that the current request has already debited, kept as a request attribute. */
public final class LoginRateLimitDebits {

    private static final String REQUEST_ATTRIBUTE = LoginRateLimitDebits.class.getName();

    private final List<LoginRateLimitBudget> budgets = new ArrayList<>();

    private LoginRateLimitDebits() {}

    public static LoginRateLimitDebits of(HttpServletRequest request) {
        // The first call on a request creates and stores the instance; later calls on the same
        // request, such as from the second checker, get the same list back.
        if (request.getAttribute(REQUEST_ATTRIBUTE) instanceof LoginRateLimitDebits debits) {
            return debits;
        }

        var debits = new LoginRateLimitDebits();
        request.setAttribute(REQUEST_ATTRIBUTE, debits);
        return debits;
    }

    /**
     * Package-private, so only code in this package, such as the charging step, can append.
     */
    void add(LoginRateLimitBudget budget) {
        this.budgets.add(budget);
    }

    /**
     * Removes and returns the request-local debits.
     */
    public List<LoginRateLimitBudget> takeAll() {
        // The returned snapshot is immutable and the internal list is emptied, so a second call
        // returns an empty list until new debits arrive.
        var copy = List.copyOf(this.budgets);
        this.budgets.clear();
        return copy;
    }
}
