package com.dravanix.hazelcast;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the embedded Hazelcast member under dravanix.hazelcast. Without an instance name Hazelcast makes up a
 * unique one, so several members can run in one JVM.
 */
@Getter
@Setter
@ConfigurationProperties("dravanix.hazelcast")
public class CustomHazelcastProperties {

    private String instanceName;

    /**
     * Prefix of the cluster name; the member adds a random suffix.
     */
    private String clusterName = "dravanix";

    /**
     * First port tried; the next ones up to portCount are tried when it is taken.
     */
    private int port = 5701;

    private int portCount = 100;

    /**
     * Leaves out the tuning properties and the default, rate-limit, query-result and TOTP map configs.
     */
    private boolean minimalConfig = false;
}
