/*
 * The built Vue apps of the web UI, one directory per app under the dist directory that
 * dravanix.webui.dist-dir names. The setting is a resource location, so "classpath:..." serves the
 * bundles packed into the jar and "file:..." a directory on disk. dir gives one directory as a
 * resource location, appDirs all app directories, and entryPage the app's index.html wrapped in a
 * VueEntryPageResource, which fills in the configuration on every read.
 */
package com.dravanix.webui.config;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationPropertiesService;
import com.dravanix.server.license.ILicenseManager;

import java.nio.file.Path;
import java.util.List;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class VueBundles {

  /**
   * The app directories, named as the app resolvers name them.
   */
  private static final List<String> APPS = List.of(
    "secuforms", "securooms", "submitbox", "administration", "reports", "app-shell", "secuauth", "secumails",
    "apps-and-integrations", "secuflows");

  private static final ResourceLoader RESOURCE_LOADER = new DefaultResourceLoader();

  private final Path distDir;
  private final IConfigManager configManager;
  private final ILicenseManager licenseManager;
  private final PipConfigurationPropertiesService pipConfigurationPropertiesService;
  private final ReleaseFlags releaseFlags;

  public VueBundles(Path distDir, IConfigManager configManager, ILicenseManager licenseManager,
      PipConfigurationPropertiesService pipConfigurationPropertiesService, ReleaseFlags releaseFlags) {
    this.distDir = distDir;
    this.configManager = configManager;
    this.licenseManager = licenseManager;
    this.pipConfigurationPropertiesService = pipConfigurationPropertiesService;
    this.releaseFlags = releaseFlags;
  }

  /**
   * The named directory under the dist directory; the trailing slash makes it usable as a resource
   * location.
   */
  public Resource dir(String name) {
    return RESOURCE_LOADER.getResource(distDir.resolve(name) + "/");
  }

  public Resource[] appDirs() {
    return APPS.stream().map(this::dir).toArray(Resource[]::new);
  }

  public Resource entryPage(String app) {
    return new VueEntryPageResource(RESOURCE_LOADER.getResource(distDir.resolve(app).resolve("index.html").toString()),
      configManager, licenseManager, pipConfigurationPropertiesService, releaseFlags);
  }
}
