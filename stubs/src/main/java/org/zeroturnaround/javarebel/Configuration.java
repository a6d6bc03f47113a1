/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel;

/** The agent's settings: rebel.* keys read from system properties when asked. */
public class Configuration {
  public String getProperty(String key) {
    return System.getProperty(key);
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /** Milliseconds between checks for changes (rebel.check_interval, default 0: check every time). */
  public int getCheckInterval() {
    String value = getProperty("rebel.check_interval");
    return value == null ? 0 : Integer.parseInt(value.trim());
  }
}
