package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.List;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrStandardContext {

  /**
   * Filters are identified by name strings.
   */
  void jrStartAddedFilters(List<String> addedFiltersNames);
}
