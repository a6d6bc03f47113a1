/*
 * Rewrites the bytecode of the service container class with Javassist so that each constructor
 * that calls super registers the new container with ServiceContainersLogger, and so that install
 * carries dependencies over from a previous service instance. Inside install, two added locals are
 * filled when getDependencies is called. Dependencies of the previous instance that the new
 * builder lacks go to jrExtraDep, and optional ones it already has go to jrOptionalReplace. The
 * Dependency array is then allocated larger by jrExtraDep's size, and the extras are copied into
 * its tail just before the controller is constructed. Optional dependency construction reuses the
 * stored old object. These edits only take effect when getDependencies runs before the array and
 * controller are created in install.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.service;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewArray;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.service.ServiceContainersLogger;

/**
 * Registers service containers and, on install, carries the dependencies of a
 * previous service instance over to its restarted replacement.
 */
public class ServiceContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Holds Java source text, not a logger; it is spliced into injected code so the logger is looked
   * up at run time inside the instrumented class, e.g. the text for
   * LoggerFactory.getLogger("JBoss7-EJB").
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports let the injected source below use simple names such as ArrayList, Dependency and
    // JrServiceRegistration.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.inject");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");

    // The presence of OptionalDependencyImpl selects the variant: it decides the optional
    // dependency class name and whether getDependencyController or getInstance is used to check a
    // registration's controller.
    boolean isWildfly12 = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");

    String optionalDepFQCN = "org.jboss.msc.service.OptionalDependency" + (isWildfly12 ? "Impl" : "" );

    CtConstructor cs[] = ctClass.getDeclaredConstructors();
    for (CtConstructor c : cs) {
      // Only constructors that call super are patched, not ones that delegate to this(...), so a
      // chain of constructors registers the object once.
      if (c.callsSuper()) {
        c.insertAfter( "" + ServiceContainersLogger.class.getName() + ".registerServiceContainer($0);" );
      }
    }

    CtMethod install = ctClass.getDeclaredMethod("install");
    // Both locals are reset to fresh collections at the start of every install call, so collected
    // extras never leak from one install into the next.
    install.addLocalVariable("jrExtraDep", cp.get(List.class.getName()));
    install.addLocalVariable("jrOptionalReplace", cp.get(Map.class.getName()));
    install.insertBefore("jrExtraDep = new ArrayList();" +
                         "jrOptionalReplace = new HashMap();");

    // All three editors run in one pass over install, and each replacement refers to the added
    // locals by name.
    install.instrument(new ExprEditor() {
      @Override
      public void edit(NewArray newArray) throws CannotCompileException {
        try {
          if ("org.jboss.msc.service.Dependency".equals(newArray.getComponentType().getName())) {
            // note changed dependencies array length.
            newArray.replace( "if (jrExtraDep.size() > 0) {" +
									"  " + LOG + ".info(\"Increase dependencys by \" + jrExtraDep.size() + \" in {}\", serviceBuilder.getName());" +
									"  $1 = $1 + jrExtraDep.size();" +
                                  "}" +
                                  "$_ = $proceed($$);" );
          }
        } catch (NotFoundException e) {
          // getComponentType can throw NotFoundException, but edit may only throw
          // CannotCompileException, so it is wrapped.
          throw new CannotCompileException(e);
        }
      }

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Extras go at index i + dependencyMap.size(): with 3 mapped dependencies and 2 extras the
        // array was allocated with length 5, and the extras land at 3 and 4. For an optional
        // dependency whose name is in jrOptionalReplace, construction is skipped and the old
        // object is reused.
        if ("org.jboss.msc.service.ServiceControllerImpl".equals(e.getClassName())) {
          // at this point we have all deps except new ext one.
          e.replace( "for (int i = 0; i < jrExtraDep.size(); i++){" +
						 "  dependencies[i + dependencyMap.size()] = (Dependency)jrExtraDep.get(i);" +
                     "}" +
                     "$_ = $proceed($$);" );
        } else if (optionalDepFQCN.equals(e.getClassName())) {
          // if we have old replace with older
          e.replace( "if (jrOptionalReplace.get($1.getName()) != null) {" +
						 "  $_ = (" + optionalDepFQCN + ")jrOptionalReplace.get($1.getName());" +
                     "} else {" +
					 "  $_ = $proceed($$);" +
                     "}" );
        }
      }

      // For getDependencies, the original map is returned unchanged, and the previous instance's
      // dependencies are scanned as a side effect. A name the map lacks is added to jrExtraDep,
      // unless its registration has no current controller but has a previous instance. An optional
      // dependency whose name is already present is recorded in jrOptionalReplace. Any Throwable
      // is logged and swallowed, so install continues without extras.
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // rollbackInstallation is only logged and then proceeds unchanged.
        if ("rollbackInstallation".equals(m.getMethodName())) {
          m.replace( LOG + ".info(\"rollbackInstallation for \"+$0);" +
                     "$_ = $proceed($$);" );
        } else if ("getDependencies".equals(m.getMethodName())) {
          // register extra deps
          m.replace( "$_ = $proceed($$);" +
                     "try {" +
					 "  JrServiceRegistration registration = (JrServiceRegistration)this.registry.get($0.getName());" +
					 "  JrServiceController old = (JrServiceController)registration.jrGetPreviousInstance();" +
                     "  if (old != null) {" +
					 "    Dependency[] deps = (Dependency[])old.jrGetDependencies();" +
                     "    for (int i = 0; i < deps.length; i++) {" +
					 "      if (deps[i] != null && !$_.containsKey(deps[i].getName())) {" +
					 "        Object extraRegistration = this.registry.get(deps[i].getName());" +
                     "        if (extraRegistration != null && ((ServiceRegistrationImpl)extraRegistration)." + (isWildfly12 ? "getDependencyController" : "getInstance" ) + "() == null && ((JrServiceRegistration)extraRegistration).jrGetPreviousInstance() != null) {" +
                     "          " + LOG + ".info(\"Skip add extra service {} for restarted service {}\", deps[i].getName(), $0.getName());" +
                     "        } else {" +
					 "          " + LOG + ".info(\"Add extra service {} for restarted service {}\", deps[i].getName(), $0.getName());" +
					 "          jrExtraDep.add(deps[i]);" +
					 "        }" +
					 "      } else if (deps[i] instanceof " + optionalDepFQCN + ") {" +
					 "        jrOptionalReplace.put(deps[i].getName(), deps[i]);" +
                     "      }" +
					 "    }" +
					 "  }" +
                     "} catch (Throwable t) {" +
					 "  " + LOG + ".error(\"Mayor issue in: \" + $0.getName(), t);" +
                     "}" );
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    // Cached bytecode is keyed on whether OptionalDependencyImpl exists, since that choice changes
    // both a class name and a method name in the generated code.
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.jboss.msc.service.OptionalDependencyImpl"} );
  }
}
