/*
 * Writes mobile build settings into a model XML document. A caller obtains an instance from
 * createNew, sets the configuration, then calls applyTo. applyTo copies the back-end URL and
 * credential check onto the root element and rewrites matching service data providers from the
 * configuration's provider map. Without a configuration, or with one that is not mobile, the
 * document is left unchanged.
 */
package com.cyderex.project.build.configuration;

import com.cyderex.commons.base.Strings2;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ModelUpdater {

  /**
   * Must be set before applyTo; while null, the instanceof test fails and nothing is written.
   */
  private BuildConfiguration configuration;

  public static final ModelUpdater createNew() {
    return new ModelUpdater();
  }

  private ModelUpdater() {
  }

  public ModelUpdater configuration(BuildConfiguration configuration) {
    this.configuration = configuration;
    return this;
  }

  public void applyTo(Document model) {
    Element root = model.getRootElement();
    if (configuration instanceof MobileBuildConfiguration) {
      applyMobileConfiguration(root);
      updateServiceDataProviders(root);
    }
  }

  /**
   * Attributes are written only for values that are present, so a missing key leaves the model's
   * existing attribute alone.
   */
  private void applyMobileConfiguration(Element root) {
    MobileBuildConfiguration conf = (MobileBuildConfiguration) this.configuration;
    String backendUrl = conf.getBackEndBaseUrl();
    if (backendUrl != null) {
      root.addAttribute("backEndBaseUrl", backendUrl);
    }
    Boolean checkCredentialsOnResume = conf.checkCredentialsOnResume();
    if (checkCredentialsOnResume != null) {
      root.addAttribute("checkCredentialsOnResume", checkCredentialsOnResume.toString());
    }
  }

  /**
   * Providers are matched on their id attribute; providers with no configured entry are left
   * untouched.
   */
  private void updateServiceDataProviders(Element root) {
    Map<String, ServiceDataProviderInfo> serviceDataProviderInfos = configuration.getServiceDataProviders();
    for (Object serviceDataProvider : root.selectNodes("ServiceDataProviders/ServiceDataProvider")) {
      Element dataProviderElem = (Element) serviceDataProvider;
      ServiceDataProviderInfo providerInfo = serviceDataProviderInfos.get(dataProviderElem.attributeValue("id"));
      if (providerInfo != null) {
        Map<String, String> propertyValues = providerInfo.getAttributeValues();
        for (String property : propertyValues.keySet()) {
          String propertyValue = propertyValues.get(property);
          // Each configured property must already exist as an attribute on the element, since the
          // result of attribute(property) is used directly. Null values are written as empty
          // strings.
          dataProviderElem.attribute(property).setValue(Strings2.defaultIfEmpty(propertyValue, ""));
        }
        Map<String, String> customProperties = providerInfo.getCustomProperties();
        // All existing Property children are removed first, so a provider with no custom
        // properties ends up with none. The rebuilt children follow HashMap iteration order.
        for (Node node : dataProviderElem.selectNodes("Property")) {
          node.detach();
        }
        for (String customProperty : customProperties.keySet()) {
          Element property = dataProviderElem.addElement("Property");
          property.addAttribute("name", customProperty);
          property.addAttribute("value", customProperties.get(customProperty));
        }
      }
    }
  }

}
