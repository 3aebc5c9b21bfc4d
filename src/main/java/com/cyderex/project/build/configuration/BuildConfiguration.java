/*
 * Reads build settings from a launch-configuration XML element, with an in-memory override map
 * that takes precedence over the XML. The static of factories pick the concrete configuration: a
 * project yields an empty RIPPLE configuration, while a file is parsed and its root type attribute
 * chooses the Android, iOS or Windows subclass. Typed getters in subclasses call get with a key
 * and cast the String or Boolean result. getTasks and getServiceDataProviders gather mapAttribute
 * entries and provider keys into TaskInfo and ServiceDataProviderInfo objects, which ModelUpdater
 * later reads.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.ProjectNature;
import com.cyderex.project.build.compiler.CompilableProject;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class BuildConfiguration {

  /**
   * Root launchConfiguration element whose direct children carry the key attributes.
   */
  private final Element conf;
  /**
   * Values written by set; get consults these before the XML.
   */
  private final Map<String, String> overrideProperties = Maps.newHashMap();

  /**
   * Only MOBILE projects are supported. The root has no children, so every get returns null unless
   * an override was set, and the anonymous subclass reports no devices and neither build kind.
   */
  public static final BuildConfiguration of(CompilableProject project) throws BuildException {
    if (ProjectNature.MOBILE == project.getNature()) {
      Document conf = DocumentFactory.getInstance().createDocument();
      conf.addElement("launchConfiguration").addAttribute("type", "EMPTY");
      return new MobileBuildConfiguration(MobilePlatform.RIPPLE, conf.getRootElement()) {
        @Override
        public Set<? extends MobileDevice> getTargetDevices() {
          return ImmutableSet.of();
        }
        @Override
        public boolean performCloudBuild() {
          return false;
        }
        @Override
        public boolean performLocalBuild() {
          return false;
        }
      };
    } else {
      throw new IllegalArgumentException("Unsupported project nature " + project.getNature());
    }
  }

  /**
   * Every failure, including an unrecognized type attribute from MobilePlatform.get and the RIPPLE
   * case, is wrapped in a BuildException naming the file.
   */
  public static final MobileBuildConfiguration of(File buildConfigurationFile) throws BuildException {
    try {
      Document conf = Documents.parse(Files.asByteSource(buildConfigurationFile), DocumentFactory.getInstance());
      MobilePlatform platform = MobilePlatform.get(conf.getRootElement().valueOf("@type"));
      switch (platform) {
        case ANDROID:
          return new AndroidBuildConfiguration(conf.getRootElement());
        case IOS:
          return new IOSBuildConfiguration(conf.getRootElement());
        case RIPPLE:
          throw new UnsupportedOperationException("Unsupported mobile platform " + platform);
        case WINDOWS:
          return new WindowsBuildConfiguration(conf.getRootElement());
      }
      // Reached only for a MobilePlatform constant without a case above.
      throw new UnsupportedOperationException("Unknown mobile platform " + platform);
    } catch(Throwable t) {
      throw new BuildException("Unable to create build configuration for " + buildConfigurationFile, t);
    }
  }

  BuildConfiguration(Element conf) throws BuildException {
    this.conf = conf;
  }

  /**
   * A null value is stored too. Because get checks containsKey, it then hides the XML value and
   * get returns null.
   */
  protected void set(String key, String value) {
    this.overrideProperties.put(key, value);
  }

  @Nullable
  public Object get(String key) {
    if (overrideProperties.containsKey(key)) {
      return overrideProperties.get(key);
    }

    // Only direct children of conf are searched, and the first element with a matching key
    // attribute wins.
    Element element = (Element) conf.selectSingleNode("*[@key='" + key + "']");
    if (element == null) {
      return null;
    }
    String tagName = element.getName();
    if ("stringAttribute".equals(tagName)) {
      return element.attributeValue("value", null);
    } else if ("booleanAttribute".equals(tagName)) {
      String value = element.attributeValue("value");
      if ("".equals(value)) {
        return null;
      } else {
        return Boolean.valueOf(value);
      }
    } else {
      // Keys stored under other tags, such as mapAttribute, cannot be read with get.
      throw new UnsupportedOperationException("Unsupported element type " + tagName);
    }
  }

  /**
   * Null or empty input is returned as is. Otherwise the text is base64-decoded and the bytes are
   * read as ISO-8859-1, one character per byte, and any decoding error is rethrown as a
   * RuntimeException.
   */
  protected static String decrypt(String input) {
    if (input == null || "".equals(input)) {
      return input;
    }
    try {
      return new String(BaseEncoding.base64().decode(input), "ISO-8859-1");
    } catch(Throwable e) {
      throw new RuntimeException("Error decrypting value", e);
    }
  }

  /**
   * Tasks keep the document order of their mapAttribute elements, and the returned list cannot be
   * modified.
   */
  public List<TaskInfo> getTasks() {
    List<TaskInfo> tasks = Lists.newArrayList();
    for (Element element : Elements.selectElements(conf, "mapAttribute")) {
      if (element.valueOf("@key").startsWith("tasks.")) {
        tasks.add(new TaskInfo(element));
      }
    }
    return Collections.unmodifiableList(tasks);
  }

  /**
   * A fresh mutable map is built on each call, keyed by provider id. Keys are split on "." and
   * need at least four parts, since tokens 1 and 3 are read. For "providers.P.Q.T_name" the id
   * comes from "P" via the Strings2 cuts around "$", and "T_name" supplies the type before its
   * last "_" and the attribute name after it.
   */
  public Map<String, ServiceDataProviderInfo> getServiceDataProviders() {
    Map<String, ServiceDataProviderInfo> serviceDataProviderInfo = Maps.newHashMap();
    // The leading // searches the whole document, not only the children of conf.
    for (Element element : Elements.selectElements(conf, "//*[starts-with(@key, \"providers.\")]")) {
      String attributeKey = element.attributeValue("key");
      List<String> tokens = Lists.newArrayList(Splitter.on(".").split(attributeKey));
      String providerInfoId = Strings2.substringAfterLast(Strings2.substringBeforeLast(tokens.get(1), "$"), "$");
      ServiceDataProviderInfo providerInfo = serviceDataProviderInfo.get(providerInfoId);
      String typeAndProperty = tokens.get(3);
      // The type is fixed by the first element seen for an id; later elements only add attributes
      // or custom properties.
      if (providerInfo == null) {
        providerInfo = new ServiceDataProviderInfo(providerInfoId, Strings2.substringBeforeLast(typeAndProperty, "_"));
      }
      // An entry whose last key part is otherProviderProperties holds a nested map of custom
      // properties rather than a single attribute value.
      if (tokens.get(tokens.size() - 1).equals("otherProviderProperties")) {
        providerInfo.setCustomProperties(element);
      } else {
        providerInfo.setAttribute(Strings2.substringAfterLast(typeAndProperty, "_"),
            element.attributeValue("value"));
      }
      serviceDataProviderInfo.put(providerInfoId, providerInfo);
    }
    return serviceDataProviderInfo;
  }

}
