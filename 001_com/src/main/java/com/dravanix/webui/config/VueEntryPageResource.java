/*
 * Serves the single-page app's entry HTML with server-side values woven in. Each read of the
 * stream loads the wrapped page, stamps a version onto the favicon URL, replaces the body of the
 * JSON configuration script tag with a freshly built JSON object, and turns root-relative src and
 * href attributes into absolute ones under the configured base URL. The JSON is built from config
 * manager lookups, release flags, the license's customer id and, when available, product
 * improvement program defaults. Metadata calls pass straight to the wrapped resource, while
 * contentLength regenerates the whole page in order to count it.
 */
package com.dravanix.webui.config;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationProperties;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationPropertiesService;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.webui.util.WebuiTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Entry Html resource containing config values
 */
@Log4j2
public class VueEntryPageResource extends AbstractResource {

  /**
   * Built once and shared by all instances; it is used only to create the configuration node and
   * serialize it.
   */
  private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();
  /**
   * Template page, reread on every getInputStream call; it is also the source of all metadata this
   * resource reports.
   */
  private final Resource page;
  private final IConfigManager configManager;
  private final ILicenseManager licenseManager;
  /**
   * May be null, in which case addPipConfigToConfigValues leaves the program's keys out of the
   * JSON.
   */
  private final PipConfigurationPropertiesService pipConfigurationPropertiesService;
  private final ReleaseFlags releaseFlags;

  public VueEntryPageResource(Resource page, IConfigManager configManager,
      ILicenseManager licenseManager,
      PipConfigurationPropertiesService pipConfigurationPropertiesService,
      ReleaseFlags releaseFlags) {
    this.page = page;
    this.pipConfigurationPropertiesService = pipConfigurationPropertiesService;
    this.configManager = configManager;
    this.licenseManager = licenseManager;
    this.releaseFlags = releaseFlags;
  }


  /**
   * Description, existence, URL, timestamp and filename all come from the wrapped page, so only
   * the content differs from the template.
   */
  @Override
  public String getDescription() {
    return page.getDescription();
  }

  @Override
  public boolean exists() {
    return page.exists();
  }

  @Override
  public URL getURL() throws IOException {
    return page.getURL();
  }

  @Override
  public long lastModified() throws IOException {
    return page.lastModified();
  }

  @Override
  public String getFilename() {
    return page.getFilename();
  }

  @Override
  public long contentLength() throws IOException {
    // The length is the byte count of the rewritten UTF-8 page, not of the template, so every call
    // rebuilds the whole page and reads it through in 256-byte chunks. Any read failure is logged
    // and reported as zero.
    try (InputStream is = getInputStream()) {
      long length = 0;
      byte[] data = new byte[256];
      int count;
      while ((count = is.read(data)) != -1) {
        length += count;
      }
      return length;
    } catch (IOException e) {
      log.error("Can't read content length for vue resource:", e);
      return 0L;
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Because the template and all config values are fetched on each call, config changes show up
    // on the next read without recreating this resource.
    String html;
    try (InputStream pageStream = page.getInputStream()) {
      html = IOUtils.toString(pageStream, StandardCharsets.UTF_8);
    }
    // Add favicon version to the favicon url in the html
    String favIconVersion = WebuiTools.getFavIconVersion(
        (FileConfigType.FileContent) configManager.findValue("dravanix.layout.logos.favLogo"));
    String favIcon = "favicon.ico";
    // With a version string v, the link becomes favicon.ico?v, so the URL changes whenever the
    // version does; every occurrence of favicon.ico in the page is rewritten.
    favIcon += ("?" + favIconVersion);
    html = html.replace("favicon.ico", favIcon);
    // finds the <script ..> tag containing the configuration values
    final String SCRIPT_TAG =
        "<script id=\"secutransfer-configuration\" type=\"application/json\">";
    final String CLOSING_TAG = "</script>";
    // start points just past the opening tag, and end points at the first closing tag after it, so
    // the substring is exactly the old JSON body.
    final int start = html.indexOf(SCRIPT_TAG) + SCRIPT_TAG.length();
    final int end = html.indexOf(CLOSING_TAG, start);
    final String oldTagValue = html.substring(start, end);
    // replace the tag value in the html
    String resultHtml = html.replace(oldTagValue, this.buildJsonStringForConfigValues());
    // replace root-relative src attributes with absolute urls
    resultHtml = resultHtml.replace("src=\"/",
        "src=\"" + this.configManager.findValueString("dravanix.base.url") + "/");
    // replace root-relative href attributes with absolute urls
    resultHtml = resultHtml.replace("href=\"/",
        "href=\"" + this.configManager.findValueString("dravanix.base.url") + "/");
    // Encoded as UTF-8 to match how the template was decoded above.
    return new ByteArrayInputStream(resultHtml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Keys are the configuration property names as the front end reads them. Values keep the type of
   * their typed lookup (boolean, string or integer), so the page receives JSON booleans and
   * numbers rather than strings.
   */
  protected String buildJsonStringForConfigValues() throws JacksonException {
    ObjectNode configurationObject = JSON_MAPPER.createObjectNode();
    // Release flags go in first, so a configuration key with the same name that is put later
    // replaces the flag's value in the node.
    this.releaseFlags.getReleaseFlags()
        .forEach(configurationObject::put);
    configurationObject.put("dravanix.trustnetworks.opted.out",
        this.configManager.findValueBoolean("dravanix.trustnetworks.opted.out"));
    configurationObject.put("dravanix.base.url",
        this.configManager.findValueString("dravanix.base.url"));
    configurationObject.put("dravanix.layout.css.color.theme",
        this.configManager.findValueString("dravanix.layout.css.color.theme"));
    configurationObject.put("dravanix.layout.css.color.themeHover",
        this.configManager.findValueString("dravanix.layout.css.color.themeHover"));
    configurationObject.put("dravanix.support.url",
        this.configManager.findValueString("dravanix.support.url"));
    configurationObject.put("dravanix.privacy.url",
        this.configManager.findValueString("dravanix.privacy.url"));
    configurationObject.put("dravanix.sitenotice.url",
        this.configManager.findValueString("dravanix.sitenotice.url"));
    configurationObject.put("dravanix.dataroom.api.enabled",
        this.configManager.findValueBoolean("dravanix.dataroom.api.enabled"));
    configurationObject.put("config.securooms.trashBinRetentionPeriod.defaultValue",
        this.configManager.findValueInteger(
            "config.securooms.trashBinRetentionPeriod.defaultValue"));
    configurationObject.put("config.securooms.trashBinRetentionPeriod.maxValue",
        this.configManager.findValueInteger("config.securooms.trashBinRetentionPeriod.maxValue"));
    configurationObject.put("dravanix.productImprovementProgram.enabled",
        this.configManager.findValueBoolean("dravanix.productImprovementProgram.enabled"));
    configurationObject.put("dravanix.disclaimer.download.enabled",
        this.configManager.findValueBoolean("dravanix.disclaimer.download.enabled"));
    configurationObject.put("dravanix.pdftron.license",
        this.configManager.findValueString("dravanix.pdftron.license"));
    configurationObject.put("dravanix.productImprovementProgram.global.enabled",
        this.configManager.findValueBoolean("dravanix.productImprovementProgram.global.enabled"));
    configurationObject.put("dravanix.amplitude.server.url",
        this.configManager.findValueString("dravanix.amplitude.server.url"));
    // The only value taken from the license rather than from configuration.
    configurationObject.put("dravanix.customerId",
        this.licenseManager.getLicense().getCustomerId());
    configurationObject.put("dravanix.download.level.1.anonymous",
        this.configManager.findValueBoolean("dravanix.download.level.1.anonymous"));
    configurationObject.put("dravanix.download.signup.proof.enabled",
        this.configManager.findValueBoolean("dravanix.download.signup.proof.enabled"));
    configurationObject.put("dravanix.signUp.enabled",
        this.configManager.findValueBoolean("dravanix.signUp.enabled"));
    configurationObject.put("dravanix.sso.enabled",
        this.configManager.findValueBoolean("dravanix.sso.enabled"));
    configurationObject.put("dravanix.saml.enabled",
        this.configManager.findValueBoolean("dravanix.saml.enabled"));
    configurationObject.put("dravanix.saml.button.text.en",
        this.configManager.findValueString("dravanix.saml.button.text.en"));
    configurationObject.put("dravanix.saml.button.text.de",
        this.configManager.findValueString("dravanix.saml.button.text.de"));
    configurationObject.put("dravanix.saml.button.text.fr",
        this.configManager.findValueString("dravanix.saml.button.text.fr"));
    configurationObject.put("dravanix.saml.button.text.pl",
        this.configManager.findValueString("dravanix.saml.button.text.pl"));
    configurationObject.put("dravanix.saml.button.text.es",
        this.configManager.findValueString("dravanix.saml.button.text.es"));
    configurationObject.put("dravanix.saml.button.text.cs",
        this.configManager.findValueString("dravanix.saml.button.text.cs"));
    configurationObject.put("dravanix.saml.button.text.hr",
        this.configManager.findValueString("dravanix.saml.button.text.hr"));
    configurationObject.put("dravanix.saml.login.url",
        this.configManager.findValueString("dravanix.saml.login.url"));
    configurationObject.put("dravanix.password.reset.enabled",
        this.configManager.findValueBoolean("dravanix.password.reset.enabled"));
    configurationObject.put("dravanix.reviewing.provider.vaas.activated",
        this.configManager.findValueBoolean("dravanix.reviewing.provider.vaas.activated"));
    configurationObject.put("dravanix.reviewing.mimeTypes.allowed",
        this.configManager.findValueString("dravanix.reviewing.mimeTypes.allowed"));
    configurationObject.put("dravanix.oauth2.capabilities.enabled",
        this.configManager.findValueBoolean("dravanix.oauth2.capabilities.enabled"));
    configurationObject.put("dravanix.secuFlows.url",
        this.configManager.findValueString("dravanix.secuFlows.url"));
    configurationObject.put("dravanix.session.max.keepalive.seconds",
        this.configManager.findValueInteger("dravanix.session.max.keepalive.seconds"));
    // Added last, so the program's keys appear after all configuration values in the output.
    addPipConfigToConfigValues(configurationObject);
    // Undoes escaped slashes in the serialized text, so a value written as a\/b reaches the page
    // as a/b.
    return JSON_MAPPER.writer().writeValueAsString(configurationObject).replace("\\/", "/");
  }

  private void addPipConfigToConfigValues(ObjectNode configurationObject) {
    // Without the service, the page still gets every other value and only the program's keys are
    // missing.
    if (pipConfigurationPropertiesService == null) {
      return;
    }

    var pipConfigurationSystemDefaultProperties = pipConfigurationPropertiesService.getPipConfigurationSystemDefaultProperties();
    // Only the right side of the result carries properties; otherwise the four keys are left out
    // and nothing is logged.
    if (pipConfigurationSystemDefaultProperties.isRight()) {
      PipConfigurationProperties props = (PipConfigurationProperties) pipConfigurationSystemDefaultProperties.get();
      configurationObject.put("dravanix.pip.config.apikey", props.getAmplitudeApiKey());
      configurationObject.put("dravanix.pip.config.environment", props.getAmplitudeEnvironment());
      configurationObject.put("dravanix.pip.config.url", props.getAmplitudeUrl());
      configurationObject.put("dravanix.pip.config.pip.enabled", props.isPipEnabled());
    }
  }
}
