/*
 * Contract for a view instance that can reload itself in place.
 */
package org.zeroturnaround.javarebel.jboss7.base;

public interface JrViewInstance {

    void jrReload();

}
