/*
 * Declares one method through which implementing types report a set of classes.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.contracts;

import java.util.Set;

public interface JrModule {

    Set<Class<?>> jrGetClassloaderLoadedClasses() ;
}
