/*
 * Contract for a component-creation service that can be told to reload.
 */
package org.zeroturnaround.javarebel.jboss7.base;

public interface JrEJBComponentCreateService {

    void reload();

}
