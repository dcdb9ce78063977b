/*
 * Sets up the Spring MVC layer for the web UI and its APIs. It builds CORS rules from
 * configuration, sets full-path URL matching, and adds resource handlers that serve the Vue
 * bundles and static files. It also chains the request interceptors for locale, two-factor login,
 * forced password change, navigation, config publishing, licensing and the per-request entity
 * manager. It adjusts the message converters and the exception resolvers. The constructor creates
 * the stateful interceptors and the exception resolver once. The @Bean methods hand out those same
 * instances, and the registration hooks that Spring calls later use them too.
 */
package com.dravanix.webui.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.config.type.UserGroupConfigType;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationPropertiesService;
import com.dravanix.provisioning.domain.provisioning.infrastructure.scim.http.ScimJsonHttpMessageConverter;
import com.dravanix.security.config.CorsConfig;
import com.dravanix.security.config.DefaultSecurityConfiguration;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.intercept.BypassForceNewPasswordInterceptorInterceptor;
import com.dravanix.server.intercept.ForceNewPasswordInterceptor;
import com.dravanix.server.intercept.PipConfigurationInterceptor;
import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.process.ProcessManagerImpl;
import com.dravanix.server.manager.report.GlobalReportAccess;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.spring.web.handler.CustomHandlerExceptionResolver;
import com.dravanix.server.webui.interceptor.CustomSessionLocaleResolver;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IProcessService;
import com.dravanix.service.ISecurityService;
import com.dravanix.state.domain.license.infrastructure.LicenseInfoInterceptor;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersExceededHandler;
import com.dravanix.util.Stage;
import com.dravanix.util.Stages;
import com.dravanix.webui.i18n.I18nLanguageResolver;
import com.dravanix.webui.interceptor.ResetPasswordValidationInterceptor;
import com.dravanix.webui.navigation.NavigationInterceptor;
import com.dravanix.webui.navigation.NavigationLoader;
import com.dravanix.webui.validation.MultipleGroupSelectionValidator;
import com.dravanix.webui.validation.UserValidationHelper;

import jakarta.persistence.EntityManagerFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.web.accept.ApiVersionStrategy;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.handler.BeanNameUrlHandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.ResourceUrlProvider;
import org.springframework.web.util.UrlPathHelper;

import tools.jackson.databind.json.JsonMapper;

@Configuration(proxyBeanMethods = false)
public class WebUiConfiguration extends WebMvcConfigurationSupport {

  public static final Set<String> STATIC_RESOURCES = Set.of(
    "/apple-app-site-association",
    "/favicon.ico",
    "/kaptcha.jpg",
    "/robots.txt",
    "/webjars/**",
    "/webui/static/**",
    "/.well-known/security.txt"
  );

  /**
   * Handed unchanged to the forced-password-change interceptor through setIgnoredResourcePaths.
   * These are the paths that interceptor is told to leave alone while a new password is pending.
   */
  public static final Set<String> FORCE_NEW_PASSWORD_IGNORED_RESOURCE_PATHS = Set.of(
    "/tfa-sms-login",
    "/api/2/auth/tfa-login",
    "/login",
    "/reset-password",
    "/api/2/config",
    "/webdownload",
    "/secumails/download",
    "/webui/keepAlive.html"
  );

  /**
   * Handed to the two-factor login interceptor through setIgnoredResourcePaths, on top of the path
   * exclusions given to that interceptor in addInterceptors.
   */
  public static final Set<String> TFA_LOGIN_CHECKING_IGNORED_RESOURCE_PATHS = Set.of(
    "/webui/authenticate.html",
    "/secumails/download",
    "/webdownload",
    "/webui/message.html",
    "/login",
    "/webui/keepAlive.html",
    "/api/2/config/profile",
    "/api/2/template/loginhint",
    "/api/2/auth/tfa-login",
    "/api/trustnetworks",
    "/api/storage"
  );

  private static final String METHOD_OPTIONS = "OPTIONS";

  private static final String METHOD_POST = "POST";

  private static final String METHOD_GET = "GET";

  /**
   * Shared prefixes for the interceptors that only cover the classic web UI and delivery-share
   * pages.
   */
  private static final String WEBUI_PATH_PREFIX = "/webui";

  private static final String DELIVERYSHARE_PATH_PREFIX = "/deliveryshare";

  private final ILicenseManager licenseManager;

  private final NavigationLoader navigationLoader;

  private final IConfigManager configManager;

  private final ISecurityManager securityManager;

  private final FindLoggedInUser findLoggedInUser;

  private final FindUserByUsername findUserByUsername;

  private final FindUserByUuid findUserByUuid;

  private final HandlerInterceptor localeChangeInterceptor;

  private final EntityManagerFactory entityManagerFactory;

  private final DTOAssembler dtoAssembler;

  private final AsyncTaskExecutor taskExecutor;

  private final ReleaseFlags releaseFlags;

  private final LoadConfigService loadConfigService;

  private final GlobalReportAccess globalReportAccess;

  private final MaxLicensedSecuRoomsUsersExceededHandler maxLicensedSecuRoomsUsersExceededHandler;

  private final PipConfigurationPropertiesService pipConfigurationPropertiesService;

  /**
   * Built once in the constructor from the dist directory, then shared by every Vue resource
   * resolver and by the static resource locations.
   */
  private final VueBundles vueBundles;

  /**
   * Property defaults "/graphql", "/schema.json" and "/graphiql" apply when the properties are
   * absent. The same values feed both the CORS mapping and the interceptor exclusions, so both
   * stay in step.
   */
  private final String graphQlPath;
  private final String schemaJsonPath;
  private final String graphiQlPath;

  /**
   * When true, addCorsMappings appends the origins taken from the configured OWA paths (and for
   * the SD flag, the SD paths) to every CORS mapping.
   */
  private final boolean dravanixOwaOriginEnabled;

  private final boolean dravanixSDOriginEnabled;

  private final ProcessManagerImpl processManager;

  private final String defaultLanguage;

  private final I18nLanguageResolver i18nLanguageResolver;

  private final JsonMapper objectMapper;

  private final ResetPasswordValidationInterceptor resetPasswordValidationInterceptor;
  private final CustomHandlerExceptionResolver customHandlerExceptionResolver;

  private final TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor;

  private final ForceNewPasswordInterceptor forceNewPasswordInterceptor;

  public WebUiConfiguration(
    IProcessService processService, @Qualifier("licenseManager") ILicenseManager licenseManager,
    @Lazy NavigationLoader navigationLoader, @Qualifier("configManager") IConfigManager configManager,
    @Qualifier("securityManager") ISecurityManager securityManager, FindLoggedInUser findLoggedInUser,
    FindUserByUsername findUserByUsername, FindUserByUuid findUserByUuid,
    @Qualifier("localeChangeInterceptor") HandlerInterceptor localeChangeInterceptor,
    EntityManagerFactory entityManagerFactory, DTOAssembler dtoAssembler, AsyncTaskExecutor taskExecutor,
    @Qualifier("releaseFlags") ReleaseFlags releaseFlags, LoadConfigService loadConfigService,
    GlobalReportAccess globalReportAccess,
    MaxLicensedSecuRoomsUsersExceededHandler maxLicensedSecuRoomsUsersExceededHandler,
    PipConfigurationPropertiesService pipConfigurationPropertiesService,
    @Value ("${dravanix.webui.dist-dir}") String webuiDistDir,
    @Value ("${spring.graphql.http.path:/graphql}") String graphQlPath,
    @Value ("${dgs.graphql.schema-json.path:/schema.json}") String schemaJsonPath,
    @Value ("${spring.graphql.graphiql.path:/graphiql}") String graphiQlPath,
    @Value ("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled,
    @Value ("${dravanix.sd.origin.enabled}") boolean dravanixSDOriginEnabled, ProcessManagerImpl processManager,
    @Qualifier("i18nBaseResourceLanguage") String defaultLanguage, I18nLanguageResolver i18nLanguageResolver,
    JsonMapper objectMapper) {
    this.licenseManager = licenseManager;
    this.navigationLoader = navigationLoader;
    this.configManager = configManager;
    this.securityManager = securityManager;
    this.findLoggedInUser = findLoggedInUser;
    this.findUserByUsername = findUserByUsername;
    this.findUserByUuid = findUserByUuid;
    this.localeChangeInterceptor = localeChangeInterceptor;
    this.entityManagerFactory = entityManagerFactory;
    this.dtoAssembler = dtoAssembler;
    this.taskExecutor = taskExecutor;
    this.releaseFlags = releaseFlags;
    this.loadConfigService = loadConfigService;
    this.globalReportAccess = globalReportAccess;
    this.maxLicensedSecuRoomsUsersExceededHandler = maxLicensedSecuRoomsUsersExceededHandler;
    this.pipConfigurationPropertiesService = pipConfigurationPropertiesService;
    // The dist directory string is turned into a Path here. The configuration, license, PIP and
    // release-flag services are passed in so the bundles can use them.
    this.vueBundles =
      new VueBundles(
        Path.of(webuiDistDir), configManager, licenseManager, pipConfigurationPropertiesService, releaseFlags);
    this.graphQlPath = graphQlPath;
    this.schemaJsonPath = schemaJsonPath;
    this.graphiQlPath = graphiQlPath;
    this.dravanixOwaOriginEnabled = dravanixOwaOriginEnabled;
    this.dravanixSDOriginEnabled = dravanixSDOriginEnabled;
    this.processManager = processManager;
    this.defaultLanguage = defaultLanguage;
    this.i18nLanguageResolver = i18nLanguageResolver;
    this.objectMapper = objectMapper;
    // The interceptor factories below read the objectMapper field, so it has to be set first.
    this.customHandlerExceptionResolver = createCustomHandlerExceptionResolver(this.objectMapper);
    this.resetPasswordValidationInterceptor = new ResetPasswordValidationInterceptor(processService);
    this.tfaLoginCheckingInterceptor = createTfaLoginCheckingInterceptor(configManager, securityManager, findUserByUsername);
    // The forced-password factory also reads the processManager field, which is assigned above, so
    // it must stay after both that assignment and the objectMapper one.
    this.forceNewPasswordInterceptor = createForceNewPasswordInterceptor(securityManager, findLoggedInUser, findUserByUsername);
  }

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    // The base origin list is the secuforms origins plus the dev origins. The dev part is empty
    // outside the testing stage, so production only gets the secuforms entries here.
    String[] origins = Stream.concat(
      Arrays.stream(getDravanixSecuformsAllowOrigin()), Arrays.stream(getDravanixDevAllowedOrigins()))
      .toArray(String[]::new);

    // Each enabled flag rebuilds the array with extra entries. Those entries are the configured
    // paths mapped through CorsConfig.DOMAIN_EXTRACTOR, so the values become origins rather than
    // full paths.
    if (dravanixOwaOriginEnabled) {
      origins = Stream.concat(
          Arrays.stream(origins), Arrays.stream(getDravanixOwaAllowedPaths()).map(CorsConfig.DOMAIN_EXTRACTOR))
        .toArray(String[]::new);
    }

    if (dravanixSDOriginEnabled) {
      origins = Stream.concat(
          Arrays.stream(origins), Arrays.stream(getDravanixSDAllowedPaths()).map(CorsConfig.DOMAIN_EXTRACTOR))
        .toArray(String[]::new);
    }

    // With allowCredentials(true), browsers may send cookies cross-origin, so the origins must be
    // listed explicitly. Exposing "anticsrfattr" lets cross-origin script read that response
    // header.
    registry.addMapping("/api/2/**")
      .allowedMethods("*")
      .allowedHeaders("*")
      .allowCredentials(true)
      .exposedHeaders("anticsrfattr")
      .allowedOrigins(origins);
    registry.addMapping("/api/storage/**").allowedMethods("*").allowedHeaders("*").allowedOrigins(origins);
    // Matches only the exact "/api" path and allows only reads and preflight.
    registry.addMapping("/api").allowedMethods(METHOD_GET, METHOD_OPTIONS).allowedOrigins(origins);

    registry.addMapping("/webjars/fonts/**").allowedOrigins(origins).allowedMethods(METHOD_GET, METHOD_OPTIONS);

    registry.addMapping(graphQlPath + "/**")
      .allowedMethods(METHOD_GET, METHOD_POST, METHOD_OPTIONS)
      .allowedHeaders("*")
      .allowCredentials(true)
      .exposedHeaders("anticsrfattr")
      .allowedOrigins(origins);
  }

  @Bean
  @Override
  public RequestMappingHandlerMapping requestMappingHandlerMapping(
    ContentNegotiationManager contentNegotiationManager,
    @Qualifier ("mvcApiVersionStrategy") @Nullable ApiVersionStrategy apiVersionStrategy,
    FormattingConversionService conversionService, ResourceUrlProvider resourceUrlProvider) {
    var result = super.requestMappingHandlerMapping(
      contentNegotiationManager, apiVersionStrategy, conversionService, resourceUrlProvider);
    // Patterns are matched against the full path within the application instead of the path inside
    // the servlet mapping. The handler mappings and mvcUrlPathHelper below all set this, so every
    // mapping resolves paths the same way.
    result.setAlwaysUseFullPath(true);
    return result;
  }

  @Bean
  @Override
  public BeanNameUrlHandlerMapping beanNameHandlerMapping(
    FormattingConversionService conversionService, ResourceUrlProvider resourceUrlProvider) {
    var result = super.beanNameHandlerMapping(conversionService, resourceUrlProvider);
    // Order 1 puts bean-name URL mappings after the annotated controllers and before the resource
    // handlers, which use order 2. A bean named after a path such as "/login" therefore wins over
    // the Vue resource handler for that path.
    result.setOrder(1);
    result.setAlwaysUseFullPath(true);
    return result;
  }

  @Bean
  @Override
  public UrlPathHelper mvcUrlPathHelper() {
    var result = super.mvcUrlPathHelper();
    result.setAlwaysUseFullPath(true);
    return result;
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    // No resource locations are given, so this path is answered only by
    // AppleAppSiteAssociationResourceResolver. resourceChain(true) caches what it resolves.
    registry.addResourceHandler("/apple-app-site-association")
      .resourceChain(true)
      .addResolver(new AppleAppSiteAssociationResourceResolver());
    // Files are looked up first in the bundled "jsp-components" directory and then on the
    // classpath. The cache header becomes "max-age=28800, must-revalidate, no-transform", since 8
    // hours is 8 × 3600 seconds.
    registry.addResourceHandler("/robots.txt", "/webui/static/resources/**", "/.well-known/security.txt")
      .addResourceLocations(vueBundles.dir("jsp-components"), new ClassPathResource("META-INF/resources/"))
      .setCacheControl(CacheControl.maxAge(8, TimeUnit.HOURS).mustRevalidate().noTransform());
    // Webjar requests try every Vue app directory before the classpath webjars, so a built bundle
    // can shadow a classpath file of the same name.
    registry.addResourceHandler("/webjars/**")
      .addResourceLocations(vueBundles.appDirs())
      .addResourceLocations(new ClassPathResource("META-INF/resources/webjars/"));

    // setOrder applies to the whole resource handler mapping, not to one handler, so every
    // repeated setOrder(2) sets the same value. The Vue entry points use "no-store,
    // must-revalidate" so browsers never cache the app shell and always fetch the current bundle.
    registry.setOrder(2)
      .addResourceHandler("/secuform/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new SecuFormsVueResourceResolver(vueBundles));

    registry.setOrder(2)
      .addResourceHandler("/securooms", "/securooms/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new SecuRoomsVueResourceResolver(vueBundles));

    registry.setOrder(2)
      .addResourceHandler("/submit/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new SubmitBoxVueResourceResolver(vueBundles));

    // The bare path, the trailing-slash form and the subtree are all listed so that each one
    // reaches the resolver that serves the single-page app.
    registry.setOrder(2)
      .addResourceHandler("/administration", "/administration/", "/administration/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new AdministrationVueResourceResolver(vueBundles));

    registry.setOrder(2)
      .addResourceHandler("/reports", "/reports/", "/reports/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new ReportsVueResourceResolver(vueBundles));

    // With the unified-frontend flag on, the login and account pages and the secumails routes are
    // all served by the app-shell resolver. With it off, they are split between the SecuAuth and
    // SecuMails resolvers.
    if (releaseFlags.isReleaseFlagEnabled("dravanix.releaseFlags.unifiedFrontend.enabled")) {
      registry.setOrder(2)
        .addResourceHandler(
          "/login", "/login-success", "/logout", "/delivery-signup", "/dataroom-signup", "/request-reset-password",
          "/unlock-account", "/reset-password", "/reset-password-failure", "/set-secupass",
          "/set-secupass-success", "/create-secupass", "/create-secupass-success", "/change-secupass",
          "/change-secupass-success", "/release-deliveries", "/tfa-sms-login", "/secumails", "/secumails/",
          "/secumails/**", "/secumails/inbox", "/secumails/inbox/", "/secumails/inbox/**")
        .setCacheControl(CacheControl.noStore().mustRevalidate())
        .resourceChain(true)
        .addResolver(new AppShellVueResourceResolver(vueBundles));

      // "/governance" is only mapped when both flags are on. With the unified flag off, no
      // resource handler serves it at all.
      if (releaseFlags.isReleaseFlagEnabled("dravanix.releaseFlags.audit.search.enabled")) {
        registry.setOrder(2)
          .addResourceHandler("/governance", "/governance/", "/governance/**")
          .setCacheControl(CacheControl.noStore().mustRevalidate())
          .resourceChain(true)
          .addResolver(new AppShellVueResourceResolver(vueBundles));
      }
    } else {
      // This list matches the unified list above except that it leaves out the secumails routes,
      // which get their own handlers below.
      registry.setOrder(2)
        .addResourceHandler(
          "/login", "/login-success", "/logout", "/delivery-signup", "/dataroom-signup", "/request-reset-password",
          "/unlock-account", "/reset-password", "/reset-password-failure", "/set-secupass",
          "/set-secupass-success", "/create-secupass", "/create-secupass-success", "/change-secupass",
          "/change-secupass-success", "/release-deliveries", "/tfa-sms-login")
        .setCacheControl(CacheControl.noStore().mustRevalidate())
        .resourceChain(true)
        .addResolver(new SecuAuthVueResourceResolver(vueBundles));

      registry.setOrder(2)
        .addResourceHandler("/secumails", "/secumails/", "/secumails/**")
        .setCacheControl(CacheControl.noStore().mustRevalidate())
        .resourceChain(true)
        .addResolver(new SecuMailsVueResourceResolver(vueBundles));

      registry.setOrder(2)
        .addResourceHandler("/secumails/inbox", "/secumails/inbox/", "/secumails/inbox/**")
        .setCacheControl(CacheControl.noStore().mustRevalidate())
        .resourceChain(true)
        .addResolver(new SecuMailsVueResourceResolver(vueBundles));
    }

    // These two apps are mapped whatever the release flags say.
    registry.setOrder(2)
      .addResourceHandler("/apps-and-integrations", "/apps-and-integrations/", "/apps-and-integrations/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new AppsAndIntegrationsVueResourceResolver(vueBundles));

    registry.setOrder(2)
      .addResourceHandler("/secuflows", "/secuflows/", "/secuflows/**")
      .setCacheControl(CacheControl.noStore().mustRevalidate())
      .resourceChain(true)
      .addResolver(new SecuFlowsVueResourceResolver(vueBundles));
  }

  @Override
  protected void addInterceptors(InterceptorRegistry registry) {
    String anyPath = "/**";
    // Vue app routes and login pages that are served by the resource resolvers. They are put into
    // excludedPaths so the page-level interceptors skip them.
    List<String> appPaths = List.of(
      "/secuform" + anyPath, "/securooms", "/securooms" + anyPath, "/secumails" + anyPath,
      "/secumails/inbox" + anyPath, "/administration" + anyPath, "/app" + anyPath, "/governance" + anyPath,
      "/secuauth", "/secuauth" + anyPath, "/login", "/login-success", "/logout", "/delivery-signup",
      "/dataroom-signup", "/request-reset-password", "/unlock-account", "/reset-password",
      "/reset-password-failure", "/set-secupass", "/set-secupass-success", "/create-secupass",
      "/create-secupass-success", "/change-secupass", "/change-secupass-success", "/release-deliveries");
    List<String> multipartPaths = List.of(
      "/multipartupload*");
    List<String> dataroomFilePaths = List.of(
      "/datarooms/upload/file" + anyPath, "/datarooms/upload/fileinchunks" + anyPath,
      "/datarooms/downloadfile" + anyPath, "/datarooms/downloadfileinchunks" + anyPath,
      "/datarooms/downloadcontent" + anyPath);
    List<String> storagePaths = List.of("/api/storage/v1" + anyPath);
    List<String> publicLinkPaths = List.of("/api/dataroom/v1/publiclink/*/download", "/api/dataroom/v1/publiclink/*/downloadfile");
    List<String> apiPaths = List.of(
      "/api", "/api/", "/api/1/user" + anyPath, "/api/2" + anyPath, "/services" + anyPath);

    // graphql apis
    List<String> graphQlPaths = List.of(graphQlPath + anyPath, schemaJsonPath, graphiQlPath + anyPath);

    // Public APIs that start with "/api" are filtered out of this list. Those paths therefore
    // still get the locale and entity-manager interceptors unless another pattern here catches
    // them. The tfa and forced-password interceptors exclude the full public list separately.
    List<String> excludedPaths =
      Stream.concat(
          DefaultSecurityConfiguration.PUBLICLY_AVAILABLE_APIS.stream()
            .filter(apiPath -> !apiPath.startsWith("/api")),
          Stream.concat(
              STATIC_RESOURCES.stream(),
              Stream.of(appPaths, multipartPaths, dataroomFilePaths, storagePaths, publicLinkPaths, apiPaths,
                        graphQlPaths).flatMap(List::stream))
        )
        .toList();

    // In the testing stage, the OpenAPI whitelist paths are also excluded from every interceptor
    // that uses excludedPaths.
    if (Stages.isStage(Stage.TESTING)) {
      excludedPaths = Stream.concat(excludedPaths.stream(), DefaultSecurityConfiguration.OPENAPI_WHITELIST.stream())
        .toList();
    }

    // Interceptors run preHandle in the order they are added and afterCompletion in reverse order.
    // This reset-password check therefore runs first, and only on the exact "/reset-password"
    // path.
    registry.addInterceptor(resetPasswordValidationInterceptor).addPathPatterns("/reset-password");
    registry.addInterceptor(navigationInterceptor(navigationLoader, configManager))
      .addPathPatterns(
        WEBUI_PATH_PREFIX + anyPath, "/sso" + anyPath, DELIVERYSHARE_PATH_PREFIX + anyPath)
      .excludePathPatterns(excludedPaths)
      .excludePathPatterns(WEBUI_PATH_PREFIX + "/admin/resource/config");

    // Runs on every path except SCIM, SIEM and the excluded list, so locale changes are picked up
    // before the security checks that follow.
    registry.addInterceptor(localeChangeInterceptor)
      .addPathPatterns(anyPath)
      .excludePathPatterns("/scim/v2" + anyPath)
      .excludePathPatterns("/siem/v1" + anyPath)
      .excludePathPatterns(excludedPaths);

    // This interceptor does not use excludedPaths. It gets its own exclusions: static resources,
    // every public API including the "/api" ones, and the login and account pages, so a user whose
    // second factor is still pending can reach them. Only the exact "/secumails/inbox" is excluded
    // here, not its subtree.
    registry.addInterceptor(tfaLoginCheckingInterceptor)
      .addPathPatterns(anyPath)
      .excludePathPatterns("/scim/v2" + anyPath)
      .excludePathPatterns("/siem/v1" + anyPath)
      .excludePathPatterns(STATIC_RESOURCES.stream().toList())
      .excludePathPatterns(DefaultSecurityConfiguration.PUBLICLY_AVAILABLE_APIS.stream().toList())
      .excludePathPatterns("/tfa-sms-login")
      .excludePathPatterns("/webui/keepAlive.html")
      .excludePathPatterns("/login")
      .excludePathPatterns("/login-success")
      .excludePathPatterns("/logout")
      .excludePathPatterns("/secumails/inbox")
      .excludePathPatterns("/delivery-signup")
      .excludePathPatterns("/dataroom-signup")
      .excludePathPatterns("/request-reset-password")
      .excludePathPatterns("/unlock-account")
      .excludePathPatterns("/reset-password")
      .excludePathPatterns("/set-secupass")
      .excludePathPatterns("/set-secupass-success")
      .excludePathPatterns("/create-secupass")
      .excludePathPatterns("/create-secupass-success")
      .excludePathPatterns("/change-secupass")
      .excludePathPatterns("/change-secupass-success")
      .excludePathPatterns("/release-deliveries");

    // Added before the forced-password interceptor and limited to the paths named by
    // BYPASS_FORCE_NEW_PASSWORD_RESOURCE_PATHS, so its preHandle runs first on those requests.
    registry.addInterceptor(bypassForceNewPasswordInterceptorInterceptor())
      .addPathPatterns(BypassForceNewPasswordInterceptorInterceptor.BYPASS_FORCE_NEW_PASSWORD_RESOURCE_PATHS)
      .excludePathPatterns(STATIC_RESOURCES.stream().toList())
      .excludePathPatterns(DefaultSecurityConfiguration.PUBLICLY_AVAILABLE_APIS.stream().toList());

    // Covers every path except SCIM, SIEM, static resources and public APIs. Its own list of
    // ignored paths was set when it was created.
    registry.addInterceptor(forceNewPasswordInterceptor)
      .addPathPatterns(anyPath)
      .excludePathPatterns("/scim/v2" + anyPath)
      .excludePathPatterns("/siem/v1" + anyPath)
      .excludePathPatterns(STATIC_RESOURCES.stream().toList())
      .excludePathPatterns(DefaultSecurityConfiguration.PUBLICLY_AVAILABLE_APIS.stream().toList());

    // A new instance is built per call. It receives the installation id, which is read from
    // configuration at that moment.
    registry.addInterceptor(
        configPublisherInterceptor(
          configManager, findLoggedInUser, dtoAssembler, findUserByUsername, releaseFlags, globalReportAccess))
      .addPathPatterns(
        WEBUI_PATH_PREFIX + anyPath, "/sso" + anyPath, DELIVERYSHARE_PATH_PREFIX + anyPath)
      .excludePathPatterns(excludedPaths);

    // License data is attached only to the admin pages and the three license and template pages.
    registry.addInterceptor(licenseInfoInterceptor())
      .addPathPatterns(
        List.of(
          WEBUI_PATH_PREFIX + "/admin" + anyPath, WEBUI_PATH_PREFIX + "/licenseInfo.html",
          WEBUI_PATH_PREFIX + "/templatesDisclaimer.html", WEBUI_PATH_PREFIX + "/templatesHint.html"))
      .excludePathPatterns(excludedPaths);

    // Excludes only the static resources, not the full excluded list, so web UI app paths under
    // "/webui" still get the PIP configuration.
    registry.addInterceptor(pipConfigurationInterceptor())
      .addPathPatterns(WEBUI_PATH_PREFIX + anyPath)
      .excludePathPatterns(STATIC_RESOURCES.stream().toList());

    // Added last, so it opens its EntityManager after all other preHandle steps and closes it
    // first on completion. The manager is bound to the request thread so lazy loading works while
    // the response is built.
    var entityManagerInViewInterceptor = new OpenEntityManagerInViewInterceptor();
    entityManagerInViewInterceptor.setEntityManagerFactory(entityManagerFactory);
    registry.addWebRequestInterceptor(entityManagerInViewInterceptor)
      .addPathPatterns(
        List.of(
          WEBUI_PATH_PREFIX + anyPath,
          "/download" + anyPath,
          "/authorized-download" + anyPath,
          "/upload" + anyPath,
          "/services" + anyPath,
          "/share" + anyPath,
          DELIVERYSHARE_PATH_PREFIX + anyPath,
          "/api" + anyPath)
      )
      .excludePathPatterns(excludedPaths);
  }

  /**
   * Not a bean. Each call returns a new interceptor built from the given loader and config
   * manager.
   */
  public HandlerInterceptor navigationInterceptor(NavigationLoader navigationLoader, IConfigManager configManager) {
    NavigationInterceptor navigationInterceptor = new NavigationInterceptor();
    navigationInterceptor.setConfigManager(configManager);
    navigationInterceptor.setNavigationLoader(navigationLoader);
    return navigationInterceptor;
  }

  /**
   * Not a bean. Each call builds a new interceptor from the processManager, findUserByUuid and
   * securityManager fields, so those fields must be set before it is called.
   */
  public HandlerInterceptor bypassForceNewPasswordInterceptorInterceptor() {
    BypassForceNewPasswordInterceptorInterceptor bypassForceNewPasswordInterceptorInterceptor =
      new BypassForceNewPasswordInterceptorInterceptor();
    bypassForceNewPasswordInterceptorInterceptor.setProcessManager(processManager);
    bypassForceNewPasswordInterceptorInterceptor.setFindUserByUuid(findUserByUuid);
    bypassForceNewPasswordInterceptorInterceptor.setSecurityManager(securityManager);
    return bypassForceNewPasswordInterceptorInterceptor;
  }

  /**
   * Called from the constructor. It reads the processManager and objectMapper fields, which must
   * already be assigned by then.
   */
  private ForceNewPasswordInterceptor createForceNewPasswordInterceptor(
    ISecurityManager securityManager, FindLoggedInUser findLoggedInUser, FindUserByUsername findUserByUsername) {
    ForceNewPasswordInterceptor forceNewPasswordInterceptor = new ForceNewPasswordInterceptor();
    forceNewPasswordInterceptor.setSecurityManager(securityManager);
    forceNewPasswordInterceptor.setFindUserByUsername(findUserByUsername);
    forceNewPasswordInterceptor.setFindLoggedInUser(findLoggedInUser);
    forceNewPasswordInterceptor.setIgnoredResourcePaths(FORCE_NEW_PASSWORD_IGNORED_RESOURCE_PATHS);
    forceNewPasswordInterceptor.setProcessManager(processManager);
    forceNewPasswordInterceptor.setObjectMapper(objectMapper);
    return forceNewPasswordInterceptor;
  }

  /**
   * Returns the instance built in the constructor, so other beans that inject it share the one
   * wired into the interceptor chain.
   */
  @Bean
  public ForceNewPasswordInterceptor forceNewPasswordInterceptor() {
    return forceNewPasswordInterceptor;
  }

  @Bean
  public ResetPasswordValidationInterceptor resetPasswordValidationInterceptor() {
    return resetPasswordValidationInterceptor;
  }

  protected String[] getDravanixSecuformsAllowOrigin() {
    return loadConfigService.loadValueStringArray("dravanix.secuforms.allow.origin");
  }

  /**
   * Outside the testing stage, dev origins are never added. In testing, a missing property yields
   * an empty array.
   */
  protected String[] getDravanixDevAllowedOrigins() {
    if (!Stages.isTesting()) {
      return new String[0];
    }

    return loadConfigService.loadValueStringArrayOrDefault("dravanix.dev.allow.origin", new String[0]);
  }

  /**
   * A missing property yields an empty array, so an enabled OWA or SD flag with no configured
   * paths adds no origins.
   */
  protected String[] getDravanixOwaAllowedPaths() {
    return loadConfigService.loadValueStringArrayOrDefault("dravanix.owa.allow.path", new String[0]);
  }

  protected String[] getDravanixSDAllowedPaths() {
    return loadConfigService.loadValueStringArrayOrDefault("dravanix.sd.allow.path", new String[0]);
  }

  protected String getInstallationId() {
    return loadConfigService.loadValueString("dravanix.installation.id");
  }

  /**
   * Static and free of instance fields, so the constructor can call it before the rest of the
   * object is set up.
   */
  private static TfaLoginCheckingInterceptor createTfaLoginCheckingInterceptor(
    IConfigManager configManager, ISecurityManager securityManager, FindUserByUsername findUserByUsername) {
    var tfaLoginCheckingInterceptor = new TfaLoginCheckingInterceptor();
    tfaLoginCheckingInterceptor.setConfigManager(configManager);
    tfaLoginCheckingInterceptor.setSecurityManager(securityManager);
    tfaLoginCheckingInterceptor.setFindUserByUsername(findUserByUsername);
    tfaLoginCheckingInterceptor.setIgnoredResourcePaths(TFA_LOGIN_CHECKING_IGNORED_RESOURCE_PATHS);
    return tfaLoginCheckingInterceptor;
  }

  @Bean
  public TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor() {
    return tfaLoginCheckingInterceptor;
  }

  /**
   * Not a bean. Each call returns a new interceptor that uses the logged-in user lookup, the PIP
   * properties service and the license manager.
   */
  public HandlerInterceptor pipConfigurationInterceptor() {
    PipConfigurationInterceptor pipConfigurationInterceptor = new PipConfigurationInterceptor();
    pipConfigurationInterceptor.setFindLoggedInUser(findLoggedInUser);
    pipConfigurationInterceptor.setPipConfigurationPropertiesService(pipConfigurationPropertiesService);
    pipConfigurationInterceptor.setLicenseManager(licenseManager);
    return pipConfigurationInterceptor;
  }

  public HandlerInterceptor configPublisherInterceptor(
    IConfigManager configManager, FindLoggedInUser findLoggedInUser, DTOAssembler dtoAssembler,
    FindUserByUsername findUserByUsername, ReleaseFlags releaseFlags, GlobalReportAccess globalReportAccess) {
    ConfigPublisherInterceptor configPublisherInterceptor = new ConfigPublisherInterceptor();
    configPublisherInterceptor.setFindUserByUsername(findUserByUsername);
    configPublisherInterceptor.setConfigManager(configManager);
    configPublisherInterceptor.setLicenseManager(licenseManager);
    configPublisherInterceptor.setFindLoggedInUser(findLoggedInUser);
    configPublisherInterceptor.setDtoAssembler(dtoAssembler);
    configPublisherInterceptor.setReleaseFlags(releaseFlags);
    configPublisherInterceptor.setGlobalReportAccess(globalReportAccess);
    // The installation id is loaded here, at creation, and not per request.
    configPublisherInterceptor.setVersionHashSalt(getInstallationId());

    return configPublisherInterceptor;
  }

  public HandlerInterceptor licenseInfoInterceptor() {
    return new LicenseInfoInterceptor(maxLicensedSecuRoomsUsersExceededHandler);
  }

  @Override
  protected void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    // original converters should be overridden by our custom converters -> add custom converters on first position in list
    // converters[0] -> ScimJsonHttpMessageConverter
    converters.add(0, new ScimJsonHttpMessageConverter());
    // This runs after the SCIM converter is inserted, so every Jackson converter in the list, at
    // whatever position, gets the managed mapper.
    rewireJacksonConverterWithManagedMapper(converters, objectMapper);
  }

  /**
   * Replaces every {@link JacksonJsonHttpMessageConverter} in the list with one using the
   * managed {@link JsonMapper} bean.
   */
  static void rewireJacksonConverterWithManagedMapper(
    List<HttpMessageConverter<?>> converters, JsonMapper managedMapper) {
    // replaceAll keeps each position. instanceof also matches subclasses, so any subclass instance
    // in the list is swapped for a plain JacksonJsonHttpMessageConverter.
    converters.replaceAll(converter -> {
      if (converter instanceof JacksonJsonHttpMessageConverter) {
        return new JacksonJsonHttpMessageConverter(managedMapper);
      }
      return converter;
    });
  }

  @Override
  protected void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
    // Added after Spring's default resolvers. Resolvers are tried in order until one handles the
    // exception, so this one only sees exceptions the defaults leave unresolved.
    exceptionResolvers.add(customHandlerExceptionResolver);
  }

  @Bean
  public CustomHandlerExceptionResolver customHandlerExceptionResolver() {
    return customHandlerExceptionResolver;
  }

  /**
   * Creates a {@link CustomHandlerExceptionResolver} wired with the given managed {@link JsonMapper}.
   */
  static CustomHandlerExceptionResolver createCustomHandlerExceptionResolver(JsonMapper managedMapper) {
    var jsonConverter = new JacksonJsonHttpMessageConverter(managedMapper);
    // The converter is limited to JSON and HTML media types, so it only writes error bodies for
    // those two.
    jsonConverter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON, MediaType.TEXT_HTML));
    return new CustomHandlerExceptionResolver(new HttpMessageConverter<?>[] {jsonConverter});
  }

  @NotNull
  @Bean
  public LocaleResolver localeResolver() {
    // Each available language tag is turned into a Locale, for example "de" to German and "en-GB"
    // to English (United Kingdom). The default language string is passed unchanged.
    var supportedLocales =
      i18nLanguageResolver.resolveAvailableLanguages().stream().map(Locale::forLanguageTag).toList();
    var resolver = new CustomSessionLocaleResolver(defaultLanguage, supportedLocales);
    resolver.setFindLoggedInUser(findLoggedInUser);
    return resolver;
  }

  @Bean
  public UserValidationHelper userValidationHelper(
    FindLoggedInUserService findLoggedInUserService, @Qualifier("securityService") ISecurityService securityService) {
    var resolver = new UserValidationHelper();
    resolver.setFindLoggedInUserService(findLoggedInUserService);
    resolver.setSecurityService(securityService);
    return resolver;
  }

  @Bean
  public MultipleGroupSelectionValidator multipleGroupSelectionValidator(IUserGroupManager userGroupManager) {
    // Maps each user-group property name to true when its scope equals "group", ignoring case.
    // Example: scope "GROUP" gives true and "user" gives false. A null scope also gives false.
    // Collectors.toMap throws IllegalStateException if two definitions share a name.
    var isMultiSelect = configManager.getConfigDefinition()
      .getPropertyDefinitionsAsMap()
      .values()
      .stream()
      .filter(p -> p.getConfigType() instanceof UserGroupConfigType)
      .collect(Collectors.toMap(
        IPropertyDefinition::getName, p -> "group".equalsIgnoreCase(
          p.getScope())));
    return new MultipleGroupSelectionValidator(userGroupManager, isMultiSelect);
  }

  @Override
  protected void configureAsyncSupport(AsyncSupportConfigurer configurer) {
    configurer.setTaskExecutor(taskExecutor);
    // The value is read as milliseconds and becomes the default timeout for async requests. For
    // example, 30000 gives 30 seconds. Async work runs on the injected task executor.
    configurer.setDefaultTimeout(
      loadConfigService.loadValueLongPrimitive("dravanix.async.request.timeout.in.milliseconds"));
  }

}
