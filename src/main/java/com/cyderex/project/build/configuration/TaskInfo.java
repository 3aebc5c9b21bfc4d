/*
 * Turns one tasks mapAttribute element into a task type plus its remaining map entries as
 * read-only properties.
 */
package com.cyderex.project.build.configuration;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.dom4j.Elements;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Element;

public class TaskInfo {

  public enum Type {
    ANT, COPY_ADDITIONAL_FOLDERS, CLEAR_DEPLOYMENT_FOLDER, GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP
  }

  private final Type type;
  private final Map<String, String> properties;

  /**
   * The type entry's value is upper-cased, converted by WordFormat from CAPITALIZED_WORDS to
   * UPPER_UNDERSCORE and resolved with valueOf. A missing or unmatched type therefore throws
   * IllegalArgumentException.
   */
  TaskInfo(Element element) {
    String typeStr = element.valueOf("mapEntry[@key='type']/@value").toUpperCase(Locale.US);
    this.type = Type.valueOf(WordFormat.CAPITALIZED_WORDS.to(WordFormat.UPPER_UNDERSCORE, typeStr));
    Map<String, String> tempProperties = Maps.newHashMap();
    // The type entry is left out of the properties, and a repeated key keeps the last value.
    for (Element mapEntry : Elements.selectElements(element, "mapEntry")) {
      if (!"type".equals(mapEntry.valueOf("@key"))) {
        tempProperties.put(mapEntry.valueOf("@key"), mapEntry.valueOf("@value"));
      }
    }
    this.properties = Collections.unmodifiableMap(tempProperties);
  }

  public Type getType() {
    return type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
