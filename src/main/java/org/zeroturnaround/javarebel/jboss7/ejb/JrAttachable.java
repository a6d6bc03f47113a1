package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Implemented on JBoss internal classes by CBPs.
 */
public interface JrAttachable {

  /**
   * Key and return value are untyped Object, so callers must cast.
   */
  Object removeAttachment(Object removeKey);
}
