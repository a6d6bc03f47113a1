/*
 * Declares a single wait on a controller typed as Object; failures surface as exceptions.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

public interface ServiceAwait {

  void jrWaitFor(Object controller) throws Exception;
}
