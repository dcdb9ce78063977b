/*
 * Provides the cluster map in which the brute-force protection counts failed logins: the Hazelcast
 * map bruteForceFailuresMap, keyed by account uuid or prefixed identifier. Its time to live comes
 * from the map's entry in hazelcast.yaml.
 */
package com.dravanix.server.manager.bruteforce;

import com.dravanix.server.info.AuthenticationFailureInfo;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class BruteForceFailuresMapConfiguration {

    public static final String BRUTE_FORCE_FAILURES_MAP_NAME = "bruteForceFailuresMap";

    @Bean(BRUTE_FORCE_FAILURES_MAP_NAME)
    public IMap<String, AuthenticationFailureInfo> bruteForceFailuresMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(BRUTE_FORCE_FAILURES_MAP_NAME);
    }
}
