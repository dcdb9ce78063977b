/*
 * Holds form state for editing one property group: current values by key, the group's definition,
 * UI groupings, and read-only keys, which default to none.
 */
package com.dravanix.webui.config.form;

import com.dravanix.config.model.IPropertyGroupDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ConfigForm {

  private Map<String, Serializable> values;
  private IPropertyGroupDefinition groupDef;
  private Map<String, List<String>> uiGroups;
  private Set<String> readOnlyProperties = Set.of();


}
