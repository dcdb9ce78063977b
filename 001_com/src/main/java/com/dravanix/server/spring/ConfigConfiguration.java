/*
 * Builds the Spring beans that make up the configuration subsystem and hands them to a single
 * config manager. Constant key sets, list-item providers, config types and listeners are declared
 * as beans, and Spring injects them into configManager through its parameters. Spring runs
 * initialize on the manager only after every setter has been applied. Listeners that need the
 * manager get it as a lazy proxy, because the manager receives every IConfigListener bean itself.
 * A static post-processor wires bean reconfiguration into the context before ordinary beans are
 * created.
 */
package com.dravanix.server.spring;

import com.dravanix.config.authority.IAuthorityProvider;
import com.dravanix.config.dao.IPropertyProviderDAO;
import com.dravanix.config.listener.HarmonizePropertyConfigListener;
import com.dravanix.config.listener.IConfigListener;
import com.dravanix.config.listener.LicenseAndStateCheckConfigListener;
import com.dravanix.config.listener.LogReconfiguringConfigListener;
import com.dravanix.config.listener.ModuleStateChangeConfigListener;
import com.dravanix.config.listener.StorageQuotaConfigListener;
import com.dravanix.config.manager.ConfigManagerImpl;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.config.model.Configs;
import com.dravanix.config.model.HarmonizePropertyBean;
import com.dravanix.config.reconfigure.BeanReconfigurerConfigListener;
import com.dravanix.config.reconfigure.BeanReconfigurerPostProcessor;
import com.dravanix.config.reconfigure.DefaultBeanReconfigurer;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.config.resource.ConfigTypeFactory;
import com.dravanix.config.resource.IConfigDefinitionResource;
import com.dravanix.config.resource.IShadowResource;
import com.dravanix.config.resource.XMLConfigDefinitionResource;
import com.dravanix.config.transformer.BaseUrlConfigTransformer;
import com.dravanix.config.transformer.IConfigTransformer;
import com.dravanix.config.type.ExistingUserEmailConfigType;
import com.dravanix.config.type.UserGroupConfigType;
import com.dravanix.config.type.UsersWithSecuPassEmailListConfigType;
import com.dravanix.config.type.converter.FileConfigTypeImageConverter;
import com.dravanix.model.IUUIDAware;
import com.dravanix.resolver.IResourceResolver;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.webui.config.provider.SimpleListItemProvider;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.ConversionServiceFactoryBean;

@Configuration(proxyBeanMethods = false)
public class ConfigConfiguration
{
   /**
    * Handed to the config manager through setInsensitiveValueList. Set.of throws
    * IllegalArgumentException on a duplicate element, so listing a key twice makes class
    * initialisation fail. Iteration order is unspecified.
    */
   public final static Set<String> ACCESSIBLE_PROPERTY_VALUES = Set.of(
         "dravanix.version",
         "dravanix.build",
         "dravanix.delivery.cleanup.enabled",
         "dravanix.delivery.cleanup.expiration.max",
         "dravanix.delivery.cleanup.expiration.min",
         "dravanix.delivery.cleanup.expiration.custom.enabled",
         "dravanix.api.levels",
         "config.group.secupass.enabled",
         "config.group.datarooms.enabled",
         "config.group.secuforms.enabled",
         "config.group.secure.mail.enabled",
         "dravanix.delivery.allow.no.files",
         "dravanix.allow.security.level.1",
         "dravanix.allow.security.level.2",
         "dravanix.allow.security.level.3",
         "dravanix.allow.security.level.4",
         "dravanix.recipient.autocompletion.enabled",
         "dravanix.delivery.cleanup.global.enabled",
         "config.group.remoting.enabled",
         "config.group.reporting.enabled",
         "dravanix.submitbox.allow.security.level.2",
         "dravanix.submitbox.allow.security.level.4",
         "dravanix.submitBox.randomizeUrls",
         "dravanix.signUp.default.group.recipient.delivery",
         "dravanix.signUp.email.username.address.check.enabled",
         "dravanix.secupass.policy.regex",
         "dravanix.delivery.body.maxsize",
         "dravanix.base.url",
         "dravanix.resolve.username",
         "dravanix.delivery.show.footer.banner",
         "dravanix.notification.poweredByUrl",
         "dravanix.layout.css.color.theme",
         "dravanix.layout.email.link.color",
         "dravanix.userAdmin.restrict.enabled",
         "dravanix.userAdmin.restrict.groups",
         "dravanix.signUp.unknown.user",
         "dravanix.reviewing.provider.clamav.activated",
         "dravanix.reviewing.provider.vaas.activated",
         "dravanix.tfa.app.totp.digits",
         "dravanix.tfa.app.totp.algorithm",
         "dravanix.tfa.app.totp.period",
         "dravanix.tfa.app.totp.delay.window",
         "dravanix.reviewing.mimeTypes.allowed",
         "dravanix.securooms.reactiveFileCleanUp.timeout",
         "dravanix.securooms.reactiveFileCleanUp.blocksize",
         "dravanix.securooms.security.allow.decrypted",
         "dravanix.securooms.security.allow.encrypted"
   );

   /**
    * Handed to the config manager through setJspRelevantValuesSet. Keys may also appear in
    * ACCESSIBLE_PROPERTY_VALUES because the two sets are independent, but a duplicate within this
    * set fails class initialisation just as above.
    */
   public final static Set<String> JSP_RELEVANT_VALUES = Set.of(
         "dravanix.bruteforce.lock.temporary", "dravanix.signUp.email.username.address.check.enabled", "dravanix.anonymousSignUp.enabled",
         "dravanix.signUp.additional.fields.required", "dravanix.signUp.additional.fields", "dravanix.encoding.default",
         "dravanix.maintenanceInfo.background.color", "dravanix.maintenanceInfo.button.color", "dravanix.maintenanceInfo.text.color",
         "dravanix.tfa.help.url", "dravanix.submitBox.disable.global", "dravanix.submitBox.randomizeUrls",
         "dravanix.productImprovementProgram.enabled", "dravanix.productImprovementProgram.global.enabled", "dravanix.reviewing.provider.clamav.activated",
         "dravanix.resolve.username", "dravanix.web.upload.e2e.attachment.size.max", "dravanix.secupass.admin.reset.enabled",
         "dravanix.delivery.allow.no.files", "dravanix.layout.logos.favLogo", "dravanix.layout.webui.title",
         "dravanix.dataroom.api.enabled", "config.securooms.trashBinEnabled", "config.securooms.trashBinRetentionPeriod.currentValue",
         "config.securooms.trashBinRetentionPeriod.defaultValue", "dravanix.productHelp.global.enabled", "dravanix.productHelp.config.endpoint",
         "dravanix.productHelp.config.workspaceCode", "dravanix.account.cleanup.enabled", "dravanix.delivery.cleanup.global.enabled",
         "config.group.datarooms.enabled", "dravanix.webui.keep.alive.requests.timeout", "dravanix.support.url",
         "dravanix.sitenotice.url", "dravanix.privacy.url", "dravanix.layout.logos.companyLogo", "dravanix.delivery.protocol.download.enabled",
         "dravanix.layout.startPage", "dravanix.captcha.provider"
   );

   /**
    * Read only by buildForConfigurationDisallowedUserGroups, which adds each group's UUID
    * alongside the names.
    */
   public final static Set<String> FOR_CONFIGURATION_DISALLOWED_USER_GROUP_NAMES = Set.of(
         "GROUP_ANONYMOUS", "GROUP_ROOT");

   /**
    * Both HarmonizePropertyBean beans are collected by Spring into the list injected into
    * harmonizePropertyConfigListener. Declaring another such bean adds it to that list without
    * further wiring.
    */
   @Bean
   public HarmonizePropertyBean harmonizePropertyBeanSecuPass()
   {
      return new HarmonizePropertyBean("config.group.secupass", "dravanix.force.security.level", "");
   }

   @Bean
   public HarmonizePropertyBean harmonizePropertyBeanSecureMail()
   {
      return new HarmonizePropertyBean("config.group.secure.mail", "dravanix.force.security.level", "");
   }

   /**
    * The placeholder has no default, so dravanix.home must be defined. For example, "/opt/home"
    * yields "/opt/home/web-upload".
    */
   @Bean
   public Path webUploadHome(@Value("${dravanix.home}") String homePath)
   {
      return Path.of(homePath, "web-upload");
   }

   @Bean
   public SimpleListItemProvider logLevelFieldProvider()
   {
      var provider = new SimpleListItemProvider();
      // Map.of gives no iteration order and accepts at most ten key/value pairs. A larger list
      // would need Map.ofEntries, and a fixed order needs a LinkedHashMap as in
      // level1PasswordProtectionModeProvider.
      provider.setItems(Map.of("DEBUG", "DEBUG", "INFO", "INFO", "WARN", "WARN", "ERROR", "ERROR", "FATAL", "FATAL"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider syslogProtocolProvider()
   {
      var provider = new SimpleListItemProvider();
      // Unlike the other entries, whose two strings match, this one pairs SSL with TLS.
      provider.setItems(Map.of("TCP", "TCP", "UDP", "UDP", "SSL", "TLS"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider fontProvider()
   {
      var provider = new SimpleListItemProvider();
      // Each key is a full CSS font-family stack and each value a short name. Eight pairs are
      // used, close to the ten-pair limit of Map.of.
      provider.setItems(Map.of("Arial,Arial,Helvetica,sans-serif", "Arial", "Arial Black,Arial Black,Gadget,sans-serif", "Arial Black",
            "Comic Sans MS,Comic Sans MS,cursive", "Comic Sans", "Courier New,Courier New,Courier,monospace", "Courier New",
            "Georgia,Georgia,serif", "Georgia", "Tahoma,Geneva,sans-serif", "Tahoma", "Trebuchet MS,Helvetica,sans-serif", "Trebuchet MS",
            "Verdana,Geneva,sans-serif", "Verdana"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider tfaCodeGenerationProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("numeric", "numeric", "alphanumeric", "alphanumeric"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider tfaTypeProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("smsViaEmail", "smsViaEmail"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider captchaProviderProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("kaptcha", "kaptcha", "altcha", "altcha"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider languageProvider()
   {
      var provider = new SimpleListItemProvider();
      // Keys are upper-case codes and values the lower-case forms, for example "DE" to "de".
      provider.setItems(Map.of("DE", "de", "EN", "en", "FR", "fr", "PL", "pl", "ES", "es", "CS", "cs", "HR", "hr"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider accountCleanupTypeProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("DISABLE", "DISABLE", "DELETE", "DELETE"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider level1PasswordProtectionModeProvider()
   {
      var provider = new SimpleListItemProvider();
      // Only this provider fixes its order, so the three modes appear as MANDATORY, OPTIONAL_ON,
      // OPTIONAL_OFF. The other providers use Map.of and have no defined order.
      var map = new LinkedHashMap<String, String>(); // keeps insertion order
      map.put("MANDATORY", "label.config.delivery.level1.passwordProtection.mode.mandatory");
      map.put("OPTIONAL_ON", "label.config.delivery.level1.passwordProtection.mode.optionalOn");
      map.put("OPTIONAL_OFF", "label.config.delivery.level1.passwordProtection.mode.optionalOff");
      provider.setItems(map);
      return provider;
   }

   @Bean
   public SimpleListItemProvider userTimestampFieldProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("currentLoginDate", "label.config.user.timestamp.lastLogin",
            "lastEnabled", "label.config.user.timestamp.lastEnabled",
            "createdDate", "label.config.user.timestamp.createdDate"
      ));
      return provider;
   }

   @Bean
   public SimpleListItemProvider startPageProvider()
   {
      var provider = new SimpleListItemProvider();
      provider.setItems(Map.of("SECUMAILS", "config.property.dravanix.layout.startPage.secuMails",
                               "SECUROOMS", "config.property.dravanix.layout.startPage.secuRooms"));
      return provider;
   }

   @Bean
   public SimpleListItemProvider securitySettingTypeProvider()
   {
      var provider = new SimpleListItemProvider();
      // The keys are strings in steps of ten, each paired with a level label key from level1 to
      // level4.
      provider.setItems(Map.of("0", "label.config.default.security.setting.level1",
                               "10", "label.config.default.security.setting.level2",
                               "20", "label.config.default.security.setting.level3",
                               "30", "label.config.default.security.setting.level4"
      ));
      return provider;
   }

   /**
    * Reads its definitions from config-definition.xml on the classpath through the resource
    * resolver. The injected ConfigTypeFactory supplies the custom types registered in
    * configTypeFactory.
    */
   @Bean
   public XMLConfigDefinitionResource xmlConfigDefinitionResource(ConfigTypeFactory configTypeFactory, IResourceResolver resourceResolver)
   {
      var configDefinitionResource = new XMLConfigDefinitionResource();
      configDefinitionResource.setConfigTypeFactory(configTypeFactory);
      configDefinitionResource.setResourceResolver(resourceResolver);
      configDefinitionResource.setPath("classpath:config-definition.xml");
      return configDefinitionResource;
   }

   @Bean
   public DefaultBeanReconfigurer defaultBeanReconfigurer()
   {
      return new DefaultBeanReconfigurer();
   }

   /**
    * The listener wraps the single DefaultBeanReconfigurer bean and is the sole constructor
    * argument of the post-processor below.
    */
   @Bean
   public BeanReconfigurerConfigListener beanReconfigurerConfigListener(DefaultBeanReconfigurer beanReconfigurer)
   {
      return new BeanReconfigurerConfigListener(beanReconfigurer);
   }

   @Bean
   // static, so the post-processor does not need an instance of this configuration
   public static BeanReconfigurerPostProcessor beanReconfigurerPostProcessor(BeanReconfigurerConfigListener beanReconfigurerConfigListener)
   {
      // Spring instantiates post-processors before ordinary beans, so this listener and its
      // reconfigurer are created early as well. Giving them further dependencies would pull those
      // beans forward too.
      return new BeanReconfigurerPostProcessor(beanReconfigurerConfigListener);
   }

   @Bean
   public HarmonizePropertyConfigListener harmonizePropertyConfigListener(@Lazy IConfigManager configManager,
                                                                          @Lazy IModuleConfigManager moduleConfigManager,
                                                                          List<HarmonizePropertyBean> harmonizePropertyBeanList)
   {
      return new HarmonizePropertyConfigListener(configManager, moduleConfigManager, harmonizePropertyBeanList);
   }

   @Bean
   public ModuleStateChangeConfigListener moduleStateChangeConfigListener(@Lazy IConfigManager configManager, @Lazy ISecurityManager securityManager,
                                                                          @Lazy IModuleConfigManager moduleConfigManager)
   {
      // The constructor expects moduleConfigManager before securityManager, the reverse of the
      // parameter order, so the arguments must stay as written.
      return new ModuleStateChangeConfigListener(configManager, moduleConfigManager, securityManager);
   }

   @Bean
   public LicenseAndStateCheckConfigListener licenseAndStateCheckConfigListener(@Lazy IConfigManager configManager,
                                                                                @Lazy IModuleConfigManager moduleConfigManager)
   {
      return new LicenseAndStateCheckConfigListener(configManager, moduleConfigManager);
   }
   
   /**
    * findByName runs eagerly while this bean is created. DependsOn forces the bean named
    * startupInitializerManager to be created first.
    */
   @DependsOn("startupInitializerManager")
   @Bean("forConfigurationDisallowedUserGroups")
   public Set<String> forConfigurationDisallowedUserGroups(IUserGroupRepository userGroupRepository)
   {
      return buildForConfigurationDisallowedUserGroups(userGroupRepository);
   }

   /**
    * Public and static, so it can be called without the Spring context. With two names the set
    * normally holds four entries: both names and the UUID of each group. If findByName returns
    * null, the getUuid method reference throws NullPointerException and creation of the bean
    * fails. Collectors.toSet merges equal values and makes no promise about the kind of set
    * returned.
    */
   public static Set<String> buildForConfigurationDisallowedUserGroups(IUserGroupRepository userGroupRepository)
   {
      return Stream.concat(FOR_CONFIGURATION_DISALLOWED_USER_GROUP_NAMES.stream(),
                           FOR_CONFIGURATION_DISALLOWED_USER_GROUP_NAMES.stream()
                                                                        .map(userGroupRepository::findByName)
                                                                        .map(IUUIDAware::getUuid))
                   .collect(Collectors.toSet());
   }

   @Bean
   public UserGroupConfigType userGroupConfigType()
   {
      return new UserGroupConfigType();
   }
   
   /**
    * The keys are the names under which the factory holds each type. Map.of rejects null values
    * and duplicate keys, so all three type beans must exist.
    */
   @Bean
   public ConfigTypeFactory configTypeFactory(UsersWithSecuPassEmailListConfigType usersWithSecuPassEmailListConfigType,
                                              UserGroupConfigType userGroupConfigType,
                                              ExistingUserEmailConfigType existingUserEmailConfigType)
   {
      return new ConfigTypeFactory(Map.of("usersWithSecuPassEmailList", usersWithSecuPassEmailListConfigType,
                                          "userGroup", userGroupConfigType, "existingUserEmail", existingUserEmailConfigType));
   }

   /**
    * Spring calls initialize on the returned manager only after every setter below has run, so all
    * collaborators are in place when it starts. Moving work from initialize into the factory
    * method would run it before injection completes.
    */
   @Bean(initMethod = "initialize")
   public IConfigManager configManager(IConfigDefinitionResource configDefinitionResource,
                                       Configs configs, IPropertyProviderDAO propertyProviderDao, List<IShadowResource> shadowResourceList,
                                       IAuthorityProvider authorityProvider, List<IConfigListener> configListeners, List<IConfigTransformer> configTransformers,
                                       ReleaseFlagResolver releaseFlags, @Lazy ILoggedInUserRetriever loggedInUserRetriever)
   {
      var impl = new ConfigManagerImpl();
      // The accessible-property set is passed here as the insensitive value list. The JSP set goes
      // to its own setter on the next line.
      impl.setInsensitiveValueList(ACCESSIBLE_PROPERTY_VALUES);
      impl.setJspRelevantValuesSet(JSP_RELEVANT_VALUES);
      impl.setConfigDefinitionResource(configDefinitionResource);
      impl.setConfigs(configs);
      impl.setPropertyProviderDAO(propertyProviderDao);
      impl.setShadowResources(shadowResourceList);
      impl.setAuthorityProvider(authorityProvider);
      // The listener list contains every IConfigListener bean in the context, which is why the
      // listeners declared in this class receive the manager lazily.
      impl.setConfigListeners(configListeners);
      impl.setConfigTransformers(configTransformers);
      // The parameter is a ReleaseFlagResolver bean, a different type from the ReleaseFlags bean
      // declared at the end of this class.
      impl.setReleaseFlags(releaseFlags);
      // Lazy: the retriever reaches the user repository, which is not needed to build the manager.
      impl.setLoggedInUserRetriever(loggedInUserRetriever);
      return impl;
   }

   @Bean
   public LogReconfiguringConfigListener logReconfiguringConfigListener(@Lazy IConfigManager configManager)
   {
      // Only the keys named in this set are handed to the listener. A new log property has to be
      // added here to be among them.
      var configListener = new LogReconfiguringConfigListener(Set.of("dravanix.log.appender.dravanix.level",
                                                                     "dravanix.log.appender.persistence.level",
                                                                     "dravanix.log.appender.root.level",
                                                                     "dravanix.log.appender.rotation.files.amount",
                                                                     "dravanix.log.appender.security.level",
                                                                     "dravanix.log.appender.storage.level",
                                                                     "dravanix.log.appender.securoomevents.level",
                                                                     "dravanix.log.appender.immediateflush",
                                                                     "dravanix.log.appender.syslog.enabled",
                                                                     "dravanix.log.appender.syslog.host",
                                                                     "dravanix.log.appender.syslog.port",
                                                                     "dravanix.log.appender.syslog.protocol",
                                                                     "dravanix.log.appender.syslog.appName",
                                                                     "dravanix.log.hibernate.show_sql",
                                                                     "dravanix.log.appender.rotation.triggersize"));
      // The manager is passed by setter rather than constructor, and it arrives as a lazy proxy
      // for the same cycle as the other listeners.
      configListener.setConfigManager(configManager);
      return configListener;
   }

   @Bean
   public StorageQuotaConfigListener storageQuotaConfigListener(@Lazy @Qualifier("storageManager") IStorageManager storageManager)
   {
      return new StorageQuotaConfigListener(storageManager);
   }
   
   /**
    * A bean named conversionService is picked up by the application context as its conversion
    * service. The converter is matched by bean name through the qualifier, because its declared
    * type is only Object.
    */
   @Bean
   public ConversionServiceFactoryBean conversionService(@Qualifier("imageConverter") Object imageConverter)
   {
      var conversionService = new ConversionServiceFactoryBean();
      // ConversionServiceFactoryBean accepts only Converter, ConverterFactory or GenericConverter
      // instances and throws IllegalArgumentException for anything else.
      conversionService.setConverters(Set.of(imageConverter));
      // Builds the service from the converter set, so the set has to be assigned first.
      conversionService.afterPropertiesSet();
      return conversionService;
   }

   /**
    * Declared as Object, so it is only reachable by its bean name, which the conversionService
    * bean uses.
    */
   @Bean
   public Object imageConverter()
   {
      return new FileConfigTypeImageConverter();
   }

   @Bean
   public BaseUrlConfigTransformer baseUrlConfigTransformer()
   {
      return new BaseUrlConfigTransformer();
   }

   /**
    * Spring binds every property starting with "dravanix." onto the returned ReleaseFlags instance
    * after construction, so its fields come from the environment rather than from this method.
    */
   @Bean
   @ConfigurationProperties(prefix = "dravanix")
   public ReleaseFlags releaseFlags()
   {
      return new ReleaseFlags();
   }
}
