package org.zeroturnaround.javarebel.jboss7.ejb;

import org.apache.catalina.Context;

/**
 * Implemented on a JBoss internal class by a CBP.
 */
public interface JrJBossContextConfig {

  /**
   * Returns a Catalina Context from org.apache.catalina.
   */
  Context jrGetContext();

  Object jrGetAddedFilterAttachmentKey();
}
