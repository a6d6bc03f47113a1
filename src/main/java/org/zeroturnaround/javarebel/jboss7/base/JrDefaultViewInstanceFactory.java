/*
 * Contract for reloading the view instances tied to a given component class.
 */
package org.zeroturnaround.javarebel.jboss7.base;

public interface JrDefaultViewInstanceFactory {

    void jrReload(Class<?> componentClass);

}
