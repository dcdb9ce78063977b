/*
 * Stand-in for the class of the same name in spring-session-hazelcast, which is published for Spring Session 3 only.
 * The Hazelcast session map names it as the extractor of its principalName attribute, and Hazelcast loads it when
 * the map is first used. Only the extraction is here: the principal name of a stored session.
 */
package org.springframework.session.hazelcast;

import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.MapSession;
import org.springframework.session.PrincipalNameIndexResolver;
import org.springframework.session.Session;

public class PrincipalNameExtractor implements ValueExtractor<MapSession, String> {

    private static final PrincipalNameIndexResolver<Session> PRINCIPAL_NAME_RESOLVER =
            new PrincipalNameIndexResolver<>(FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME);

    @Override
    public void extract(final MapSession target, final String argument, final ValueCollector collector) {
        String principalName = PRINCIPAL_NAME_RESOLVER.resolveIndexValueFor(target);
        if (principalName != null) {
            collector.addObject(principalName);
        }
    }
}
