/*
 * Assembles the persistence stack as Spring beans: a Hikari connection pool configured from
 * dravanix.jdbc.* properties, a Liquibase run on that pool, and a Hibernate entity manager factory
 * plus JPA transaction manager on top of it. The path runs environment → hikariConfig (with
 * jdbcPassword) → dataSource → databaseUpdate → entityManagerFactory → transactionManager. The
 * @DependsOn on the factory makes migrations finish before Hibernate boots. The pool hands out
 * connections with autocommit off and Hibernate is told so. The second level cache uses JCache
 * over the application's Hazelcast instance when enabled, and a Jackson module controls how
 * entities are serialized.
 */
package com.dravanix.server.spring;

import com.dravanix.database.changeset.LiquibasePerconaSettings;
import com.dravanix.database.changeset.LiquibasePtOscRoutingListener;
import com.dravanix.database.changeset.SpringLiquibaseWithExecListener;
import com.dravanix.server.dao.hibernate.DRAVANIXNamingStrategy;
import com.dravanix.server.dao.interceptor.MultiHibernateInterceptor;
import com.dravanix.util.StringUtil;
import com.hazelcast.cache.HazelcastCachingProvider;
import com.hazelcast.core.HazelcastInstance;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.persistence.EntityManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.cache.Caching;
import javax.sql.DataSource;

import liquibase.UpdateSummaryEnum;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.ui.UIServiceEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.Interceptor;
import org.hibernate.boot.archive.scan.internal.DisabledScanner;
import org.hibernate.cache.jcache.internal.JCacheRegionFactory;
import org.hibernate.engine.transaction.jta.platform.internal.NoJtaPlatform;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.jpa.boot.spi.IntegratorProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.data.envers.repository.support.EnversRevisionRepositoryFactoryBean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.BootstrapMode;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypes;
import org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypesScanner;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import tools.jackson.datatype.hibernate7.Hibernate7Module;

/**
 * With proxyBeanMethods = false, bean methods are not intercepted, so calling one from another
 * would build a new object; every dependency therefore arrives as a method parameter. DEFERRED
 * bootstrap creates repository beans lazily and finishes initializing them when the context
 * refresh completes. proxyTargetClass = true makes transactional proxies class-based, so beans
 * without interfaces can be proxied and injected by their concrete type.
 */
@Configuration(proxyBeanMethods = false)
@EnableJpaRepositories(value = {"com.dravanix.server.persistence", "com.dravanix.server.security",
		"com.dravanix.dataroom.domain", "com.dravanix.config.infrastructure", "com.dravanix.tfa.domain",
		"com.dravanix.e2ee.domain", "com.dravanix.trust_networks.domain", "com.dravanix.secumails.domain",
		"com.dravanix.admin.domain", "com.dravanix.storage.domain" },
					repositoryFactoryBeanClass = EnversRevisionRepositoryFactoryBean.class,
					bootstrapMode = BootstrapMode.DEFERRED)
@EnableTransactionManagement(proxyTargetClass = true)
public class PersistenceConfiguration {

	// Used as the dialect in entityManagerFactory whatever driver or URL the pool is configured
	// with.
	public static final String HIBERNATE_DEFAULT_DIALECT = "com.dravanix.server.spring.MariaDbLockingMySQLDialect";

	/**
	 * Executor used for the deferred bootstrap of the JPA repositories and the entity manager factory.
	 */
	@Bean(name = "bootstrapExecutor")
	public AsyncTaskExecutor bootstrapExecutor(
					@Value("${spring.threads.virtual.enabled:true}") boolean virtualThreadsEnabled)
	{
		// SimpleAsyncTaskExecutor starts a new thread per task rather than pooling them; the
		// prefix names those threads.
		SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("repo-bootstrap-");
		// The property defaults to true, so bootstrap work runs on virtual threads unless it is
		// explicitly switched off.
		executor.setVirtualThreads(virtualThreadsEnabled);
		return executor;
	}

	@Bean
	public SpringLiquibaseWithExecListener databaseUpdate(DataSource dataSource, Environment environment) {
		ChangeExecListener ptOscListener = null;
		// apply(dataSource) always runs; the && evaluates the environment flag only when apply
		// returned true, so pt-osc routing needs both.
		boolean ptOscIsActive = LiquibasePerconaSettings.apply(dataSource)
				&& LiquibasePerconaSettings.isPtoscUtilizationEnabled(environment);
		// Inside this block requirePtOsc runs first, then the routing listener is built with the
		// row count threshold, and finally the defaults file is registered.
		if (ptOscIsActive) {
			LiquibasePerconaSettings.requirePtOsc();
			ptOscListener = new LiquibasePtOscRoutingListener(
					LiquibasePerconaSettings.getLiquibasePtOscRowsCountThreshold(environment));
			LiquibasePerconaSettings.usePtOscDefaultsFile(
					LiquibasePerconaSettings.getLiquibasePtOscDefaultsFile(environment));
		}
		// A missing property yields false.
		final boolean exitAfterLiquibase = environment.getProperty("dravanix.startup.exitAfterLiquibase", Boolean.class, Boolean.FALSE);
		// A null ptOscListener, the case whenever pt-osc is inactive, is passed through unchanged.
		SpringLiquibaseWithExecListener liquibase = new SpringLiquibaseWithExecListener(ptOscListener, exitAfterLiquibase);
		// The salt is Base64-encoded before it reaches the changelog as a parameter. A missing
		// property passes an empty string to toBase64.
		liquibase.setChangeLogParameters(Map.of("dravanix.hash.salt", StringUtil
				.toBase64(environment.getProperty("dravanix.hash.salt", ""))));
		liquibase.setDataSource(dataSource);
		liquibase.setChangeLog("classpath:/META-INF/config/db/db-changelog.xml");
		liquibase.setAnalyticsEnabled(false); // disable Liquibase analytics
		liquibase.setShowSummary(UpdateSummaryEnum.OFF); // no update summary
		// Routes Liquibase's console output to the logger.
		liquibase.setUiService(UIServiceEnum.LOGGER);
		return liquibase;
	}

	// @DependsOnDatabaseInitialization orders this bean after the database initializers such as
	// the Liquibase bean.
	@Bean
	@DependsOnDatabaseInitialization
	public JpaTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
		final JpaTransactionManager ret = new JpaTransactionManager();
		ret.setEntityManagerFactory(entityManagerFactory);
		// Lets PROPAGATION_NESTED be used; JpaTransactionManager implements it with JDBC
		// savepoints.
		ret.setNestedTransactionAllowed(true);
		return ret;
	}

	/**
	 * Resolves the JDBC password. If the first property source binding {@code dravanix.jdbc.password}
	 * holds a local-dev placeholder ({@code ${DEV_*}}), the matching DEV_* value from any property
	 * source is used; otherwise the resolved {@code dravanix.jdbc.password} value is returned.
	 *
	 * @param environment the Spring environment
	 * @return the resolved JDBC password
	 */
	private String jdbcPassword(final ConfigurableEnvironment environment) {
		// Property sources are walked in precedence order. The first one binding
		// dravanix.jdbc.password decides, and the break below stops later sources from being
		// examined.
		for (final PropertySource<?> ps : environment.getPropertySources()) {
			final Object raw = ps.getProperty("dravanix.jdbc.password");
			if (raw == null) {
				continue;
			}
			// The raw, unresolved value is compared. For example, "${DEV_SPA_MYSQL_PASSWORD}"
			// selects the key DEV_SPA_MYSQL_PASSWORD, while any other text yields null.
			final String dev = "${DEV_SPA_MYSQL_PASSWORD}".equals(raw) ? "DEV_SPA_MYSQL_PASSWORD"
					: "${DEV_TOMCAT_MYSQL_PASSWORD}".equals(raw) ? "DEV_TOMCAT_MYSQL_PASSWORD" : null;
			if (dev != null) {
				for (final PropertySource<?> src : environment.getPropertySources()) {
					// Every source is searched for the DEV_* key and the first String value wins;
					// non-String values are skipped.
					if (src.getProperty(dev) instanceof final String value) {
						return value;
					}
				}
			}
			// If no DEV_* value was found, the loop ends here and control falls through to normal
			// resolution.
			break;
		}
		// Returns an empty string when no source binds the key at all.
		return environment.getProperty("dravanix.jdbc.password", "");
	}

	@Bean
	public HikariConfig hikariConfig(final ConfigurableEnvironment environment) {
		// Driver settings are read as strings because they go verbatim into the driver Properties
		// below.
		final String cachePrepStmts = environment.getProperty("dravanix.jdbc.connection.datasource.cache.preparedstatements.active", "false");
		final String prepStmtCacheSize = environment
				.getProperty("dravanix.jdbc.connection.datasource.cache.preparedstatements.size", "256");
		final String prepStmtCacheSqlLimit = environment.getProperty(
				"dravanix.jdbc.connection.datasource.cache.preparedstatements.limit", "2048");
		final String useServerPrepStmts = environment.getProperty(
				"dravanix.jdbc.connection.datasource.server.preparedstatements.active", "true");
		final String useLocalTransactionState = environment.getProperty(
				"dravanix.jdbc.connection.datasource.server.uselocaltransactionstate", "true");
		final String useLocalSessionState = environment.getProperty(
				"dravanix.jdbc.connection.datasource.server.uselocalsessionstate", "true");
		final String rewriteBatchedStatements = environment.getProperty(
				"dravanix.jdbc.connection.datasource.server.rewritebatchedstatements", "true"); // rewrites INSERT INTO X VALUES (1),(2); instead of INSERT INTO X VALUES (1); INSERT INTO X VALUES (2);
		final String cacheResultSetMetadata = environment.getProperty(
				"dravanix.jdbc.connection.datasource.cache.result.setmetadata", "true"); // cache ResultSet metadata for repeated queries
		// NumberUtils.toLong falls back to the default for a missing or non-numeric value, so
		// "abc" becomes 60000.
		long connectionTimeout = NumberUtils.toLong(environment.getProperty("dravanix.jdbc.connectionTimeout"), 60000);
		final String driverClassName = environment.getProperty("dravanix.jdbc.driver", "com.mysql.cj.jdbc.Driver");
		final String jdbcUrl = environment.getProperty("dravanix.jdbc.url", "jdbc:mysql://localhost:3306/dravanix");
		final String username = environment.getProperty("dravanix.jdbc.username", "dravanix");
		final String password = this.jdbcPassword(environment);
		// Any value other than "true", ignoring case, disables MBean registration.
		final boolean registerMbeans = Boolean.parseBoolean(environment.getProperty("dravanix.jdbc.registermbeans", "true"));

		final int maximumPoolSize = NumberUtils.toInt(environment.getProperty("dravanix.jdbc.maximumPoolSize"), 40);
		// Despite its name, this value becomes Hikari's minimumIdle.
		final int minimumIdle = NumberUtils.toInt(environment.getProperty("dravanix.jdbc.minimumPoolSize"), 3);
		final int leakDetectionThreshold = NumberUtils.toInt(environment.getProperty("dravanix.jdbc.leakDetectionThreshold"), 240000);
		final int initializationFailTimeout = NumberUtils.toInt(environment.getProperty("dravanix.jdbc.initializationFailTimeout"), 10000);
		final long maxLifetime = NumberUtils.toLong(environment.getProperty("dravanix.jdbc.maxLifetime"), 1800000);
		final long keepaliveTime = NumberUtils.toLong(environment.getProperty("dravanix.jdbc.keepaliveTime"), 120000);
		// An empty default means the isolation level is only set when configured; otherwise the
		// connection's default level stays.
		final String transactionIsolation = environment.getProperty("dravanix.jdbc.connection.isolation.level", StringUtils.EMPTY);
		final HikariConfig hikariConfig = new HikariConfig();
		final Properties conProps = new Properties();
		conProps.setProperty("cachePrepStmts", cachePrepStmts);
		conProps.setProperty("prepStmtCacheSize", prepStmtCacheSize);
		conProps.setProperty("prepStmtCacheSqlLimit", prepStmtCacheSqlLimit);
		conProps.setProperty("useServerPrepStmts", useServerPrepStmts);
		conProps.setProperty("cacheResultSetMetadata", cacheResultSetMetadata);
		// Fixed, not configurable like the other driver properties.
		conProps.setProperty("openTelemetry", "DISABLED");
		conProps.setProperty("useLocalTransactionState", useLocalTransactionState);
		conProps.setProperty("useLocalSessionState", useLocalSessionState);
		conProps.setProperty("rewriteBatchedStatements", rewriteBatchedStatements);
		hikariConfig.setDataSourceProperties(conProps);
		hikariConfig.setDriverClassName(driverClassName);
		hikariConfig.setJdbcUrl(jdbcUrl);
		hikariConfig.setUsername(username);
		hikariConfig.setPassword(password);
		hikariConfig.setRegisterMbeans(registerMbeans);
		hikariConfig.setMaximumPoolSize(maximumPoolSize);
		hikariConfig.setMinimumIdle(minimumIdle);
		hikariConfig.setLeakDetectionThreshold(leakDetectionThreshold);
		// The pool name is fixed, so MBeans and log lines always show dravanixCP.
		hikariConfig.setPoolName("dravanixCP");
		hikariConfig.setConnectionTimeout(connectionTimeout);
		hikariConfig.setInitializationFailTimeout(initializationFailTimeout);
		hikariConfig.setMaxLifetime(maxLifetime);
		hikariConfig.setKeepaliveTime(keepaliveTime);
		if (StringUtils.isNotBlank(transactionIsolation)) {
			hikariConfig.setTransactionIsolation(transactionIsolation);
		}
		// transactions are managed by Spring, so connections are handed out with autocommit = false
		hikariConfig.setAutoCommit(false);
		// Only configuration is returned here; the pool itself is built in dataSource.
		return hikariConfig;
	}

	@Bean
	public DataSource dataSource(final HikariConfig hikariConfig) {
		// Constructing HikariDataSource starts the pool. With a positive initializationFailTimeout
		// (10000 by default), construction fails if no connection can be made within that time.
		final HikariDataSource dataSource = new HikariDataSource(hikariConfig);
		return dataSource;
	}

	@Bean
	public MultiHibernateInterceptor hibernateInterceptor(
					final List<Interceptor> interceptors) {
		// Spring injects every Interceptor bean in the context as this list, in bean order.
		final MultiHibernateInterceptor ret = new MultiHibernateInterceptor();
		ret.setInterceptors(interceptors);
		return ret;
	}

	@Bean
	DRAVANIXNamingStrategy namingStrategy() {
		// entityManagerFactory passes this class by name to Hibernate, which then creates its own
		// instance rather than using this bean.
		return new DRAVANIXNamingStrategy();
	}

	// Scan the packages of the known entity classes for managed types
	@Bean
	public PersistenceManagedTypes persistenceManagedTypes(@Qualifier("entityClasses") final Set<Class<?>> entityClasses,
					final ResourceLoader resourceLoader)
	{
		// Reduces the entity classes to their distinct packages. Two classes in com.a and one in
		// com.b give ["com.a", "com.b"].
		final String[] packagesToScan = entityClasses.stream()
				.map(Class::getPackage)
				.map(Package::getName)
				.distinct()
				.toArray(String[]::new);

		// The scanner returns every managed type found under those packages, not just the classes
		// in the set.
		return new PersistenceManagedTypesScanner(resourceLoader).scan(packagesToScan);
	}

	// @Primary makes this the default EntityManagerFactory when several candidates exist.
	@Bean
	@Primary
	@DependsOn("databaseUpdate") // Liquibase should run before EntityManagerFactory to create schema all ORM mappings need
	@DependsOnDatabaseInitialization
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(
					final DataSource dataSource,
					final MultiHibernateInterceptor hibernateInterceptor,
					final PersistenceManagedTypes persistenceManagedTypes,
					final Integrator[] hibernateIntegrators,
					final Environment environment,
					final HazelcastInstance hzInstance,
					@Qualifier("bootstrapExecutor") final AsyncTaskExecutor bootstrapExecutor)
		{
		final String hbm2ddlAuto = environment.getProperty("dravanix.hibernate.hbm2ddl.auto", "none");
		final String showSql = environment.getProperty("dravanix.log.hibernate.show_sql", "false");
		final String generateStatistics = environment.getProperty("dravanix.hibernate.generate_statistics", "false");
		final String jmxEnabled = environment.getProperty("dravanix.hibernate.jmx.enabled", "false");
		final String orderUpdates = environment.getProperty("dravanix.hibernate.order_updates", "true");
		final String jdbcBatchSize = environment.getProperty("dravanix.hibernate.jdbc.batch_size", "20");
		final String defaultBatchFetchSize = environment.getProperty("dravanix.hibernate.default_batch_fetch_size", "20");
		final String allowJdbcMetadataAccess = environment.getProperty("dravanix.hibernate.boot.allow_jdbc_metadata_access", "false");
		final String useQueryCache = environment.getProperty("dravanix.hibernate.cache.use_query_cache", "true"); // only applied when the second level cache is enabled
		final String batchVersionedData = environment.getProperty("dravanix.jdbc.batch_versioned_data", "false");
		// Unlike the other settings, this reads Hibernate's own key rather than an dravanix.* key.
		final String useSecondLevelCache = environment.getProperty("hibernate.cache.use_second_level_cache", "true");
		final String sessionEventsLog = environment.getProperty("dravanix.hibernate.session.events.log", "false");
		final String failOnPaginationOverCollectionFetch = environment.getProperty("dravanix.hibernate.query.fail_on_pagination_over_collection_fetch", "false");

		// The factory bean builds the EntityManagerFactory; Spring injects the resulting factory
		// into transactionManager.
		final LocalContainerEntityManagerFactoryBean entityManagerFactory = new LocalContainerEntityManagerFactoryBean();
		final Properties jpaProperties = new Properties();
		entityManagerFactory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		// With a bootstrap executor the factory is built in the background, and callers receive a
		// proxy that blocks until it is ready.
		entityManagerFactory.setBootstrapExecutor(bootstrapExecutor);
		// the pool hands out connections with autocommit already disabled
		jpaProperties.setProperty("hibernate.connection.provider_disables_autocommit", "true");
		jpaProperties.setProperty("hibernate.hbm2ddl.auto", hbm2ddlAuto);
		jpaProperties.setProperty("hibernate.show_sql", showSql);
		// One flag drives show_sql, format_sql and use_sql_comments together.
		jpaProperties.setProperty("hibernate.format_sql", showSql);
		jpaProperties.setProperty("hibernate.use_sql_comments", showSql);
		jpaProperties.setProperty("hibernate.dialect", HIBERNATE_DEFAULT_DIALECT);
		jpaProperties.setProperty("hibernate.generate_statistics", generateStatistics);
		jpaProperties.setProperty("hibernate.session.events.log", sessionEventsLog);
		jpaProperties.setProperty("hibernate.jmx.enabled", jmxEnabled);
		jpaProperties.setProperty("hibernate.order_updates", orderUpdates);
		// Envers delete revisions record the entity's field values, not just its id.
		jpaProperties.setProperty("org.hibernate.envers.store_data_at_delete", "true");
		// Every table and column name is quoted, so reserved words are usable as identifiers.
		jpaProperties.setProperty("hibernate.globally_quoted_identifiers", "true");
		jpaProperties.setProperty("hibernate.jdbc.batch_versioned_data", batchVersionedData);
		jpaProperties.setProperty("hibernate.jdbc.batch_size", jdbcBatchSize);
		// A value of zero or less leaves Hibernate's default in place. A non-numeric value makes
		// parseInt throw, which fails this bean's creation.
		if (Integer.parseInt(defaultBatchFetchSize) > 0) {
			jpaProperties.setProperty("hibernate.default_batch_fetch_size", defaultBatchFetchSize);
		}
		// Always on. Ordering inserts by entity lets them batch, and the driver's
		// rewriteBatchedStatements can then merge each batch.
		jpaProperties.setProperty("hibernate.order_inserts", "true");
		jpaProperties.setProperty("hibernate.dialect.storage_engine", "innodb");
		jpaProperties.setProperty("hibernate.cache.use_second_level_cache", useSecondLevelCache);
		jpaProperties.setProperty("hibernate.query.fail_on_pagination_over_collection_fetch", failOnPaginationOverCollectionFetch);
		jpaProperties.setProperty("hibernate.search.autoregister_listeners", "false");
		// When false, Hibernate does not query the database at boot and relies on the dialect
		// fixed above.
		jpaProperties.setProperty("hibernate.boot.allow_jdbc_metadata_access", allowJdbcMetadataAccess);
		// Disable Hibernate's Bean Validation integration
		jpaProperties.setProperty("jakarta.persistence.validation.mode", "none");
		// No distributed JTA transactions are used
		jpaProperties.setProperty("hibernate.transaction.jta.platform", NoJtaPlatform.class.getName());
		// Skip archive scanning; the managed types are provided explicitly
		jpaProperties.setProperty("hibernate.archive.scanner", DisabledScanner.class.getName());

		jpaProperties.setProperty("hibernate.query.plan_cache_max_size", "2048");

		// Pads IN-list bind parameters to the next power of two, so five values bind as eight and
		// share one cached plan.
		jpaProperties.setProperty("hibernate.query.in_clause_parameter_padding", "true");

		// Query cache and region settings apply only when the second level cache is enabled;
		// otherwise they stay unset.
		if (Boolean.parseBoolean(useSecondLevelCache)) {
			jpaProperties.setProperty("hibernate.cache.use_query_cache", useQueryCache);
			jpaProperties.setProperty("hibernate.cache.use_second_level_cache", useSecondLevelCache);
			jpaProperties.setProperty("hibernate.cache.region.factory_class",
					JCacheRegionFactory.class.getName());
			// Regions missing from the cache manager are created on demand instead of failing
			// startup.
			jpaProperties.setProperty("hibernate.javax.cache.missing_cache_strategy", "create");
			jpaProperties.setProperty("hibernate.cache.use_minimal_puts", "true");
			// Only entities explicitly marked cacheable enter the second level cache.
			jpaProperties.setProperty("jakarta.persistence.sharedCache.mode", "ENABLE_SELECTIVE");
		}

		entityManagerFactory.setDataSource(dataSource);
		entityManagerFactory.setJpaProperties(jpaProperties);
		entityManagerFactory.setManagedTypes(persistenceManagedTypes);

		// A map rather than Properties, so objects such as the interceptor instance and the
		// integrator provider can be passed directly.
		final Map<String, Object> hibernateProperties = new HashMap<>();
		hibernateProperties.put("hibernate.session_factory.interceptor", hibernateInterceptor);
		hibernateProperties.put("hibernate.physical_naming_strategy", DRAVANIXNamingStrategy.class.getName());
		// getCacheManager receives no URI or class loader, only properties naming the running
		// Hazelcast instance, so the cache binds to that instance.
		if (Boolean.parseBoolean(useSecondLevelCache)) {
			// Back the JCache second level cache with the application's Hazelcast instance
			hibernateProperties.put("hibernate.javax.cache.cache_manager",
					Caching.getCachingProvider("com.hazelcast.cache.HazelcastCachingProvider").getCacheManager(
						null,
						null,
						HazelcastCachingProvider.propertiesByInstanceName(hzInstance.getName())));
		}

		// expose the Integrator beans to Hibernate
		hibernateProperties.put("hibernate.integrator_provider",
				(IntegratorProvider) () -> List.of(hibernateIntegrators));
		// These entries are merged into the property map populated from jpaProperties rather than
		// replacing it.
		entityManagerFactory.setJpaPropertyMap(hibernateProperties);

		return entityManagerFactory;
	}

	@Bean
	public Hibernate7Module hibernate7Module()
	{
		Hibernate7Module hibernate7Module = new Hibernate7Module();
		// With USE_TRANSIENT_ANNOTATION disabled, JPA @Transient properties are not skipped during
		// serialization.
		hibernate7Module.disable(Hibernate7Module.Feature.USE_TRANSIENT_ANNOTATION);
		// Uninitialized lazy associations are loaded during serialization instead of being written
		// as null, which needs an open session at that point.
		hibernate7Module.enable(Hibernate7Module.Feature.FORCE_LAZY_LOADING);
		return hibernate7Module;
	}
}
