/*
 * Collects, per service data provider id, the type, the attribute values and the custom name/value
 * properties gathered by BuildConfiguration.getServiceDataProviders.
 */
package com.cyderex.project.build.configuration;

import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;

import java.util.Map;

import org.dom4j.Element;

public class ServiceDataProviderInfo {

  private final String id;
  private final String type;
  private final Map<String, String> attributeValues;
  private final Map<String, String> customProperties;

  ServiceDataProviderInfo(String id, String type) {
    this.id = id;
    this.type = type;
    this.attributeValues = Maps.newHashMap();
    this.customProperties = Maps.newHashMap();
  }

  String getId() {
    return id;
  }

  String getType() {
    return type;
  }

  /**
   * The live map is returned, so changes made by callers affect this object.
   */
  Map<String, String> getAttributeValues() {
    return attributeValues;
  }

  void setAttribute(String name, String value) {
    attributeValues.put(name, value);
  }

  /**
   * Entries are added to those already present; a repeated key keeps the later value.
   */
  void setCustomProperties(Element mapAttribute) {
    for (Element property : Elements.elements(mapAttribute)) {
      customProperties.put(property.attributeValue("key"), property.attributeValue("value"));
    }
  }

  Map<String, String> getCustomProperties() {
    return customProperties;
  }

}
