/*
 * Declares one operation, `clean()`, with no arguments and no result.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

public interface JrStateCleaner {

  void clean();
}
