package com.pelviza.dms;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The server properties of one device (name -> value), in the order they were set.
 */
public class SoftDeviceProperties {
  /**
   * Keeps names in the order first set. Setting a name again replaces its value but keeps its
   * place.
   */
  private LinkedHashMap properties = new LinkedHashMap();

  void setProperty(String name, String value) {
    // A value the host does not hold is given as empty text.
    properties.put(name, value == null ? "" : value);
  }

  public String getProperty(String name) {
    return (String) properties.get(name);
  }

  /**
   * Appends the names to the caller's list without clearing it first.
   */
  public void getPropertyNames(List names) {
    names.addAll(properties.keySet());
  }
}
