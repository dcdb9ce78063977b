/*
 * Makes the database repository the source of the data room usage statistics.
 */
package com.dravanix.reporting.domain.dataroomusage.infrastructure;

import com.dravanix.reporting.domain.dataroomusage.model.UsageStatistics;

import jakarta.persistence.EntityManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class UsageStatisticsRepositoryConfiguration {

    @Bean
    UsageStatistics usageStatisticsDatabaseRepository(EntityManager entityManager) {
        return new UsageStatisticsDatabaseRepository(entityManager);
    }
}
