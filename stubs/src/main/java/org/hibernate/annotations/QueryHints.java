/*
 * Stand-in for the query hint constants that Hibernate 7 dropped from org.hibernate.annotations;
 * the repositories name them fully qualified. Each constant hands on to Hibernate's own hint.
 */
package org.hibernate.annotations;

import org.hibernate.jpa.HibernateHints;

public final class QueryHints {

    public static final String CACHEABLE = HibernateHints.HINT_CACHEABLE;

    private QueryHints() {
    }
}
