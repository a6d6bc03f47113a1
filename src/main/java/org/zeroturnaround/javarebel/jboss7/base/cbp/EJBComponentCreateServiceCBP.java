/*
 * Rewrites the EJB component create service class with Javassist so that each instance keeps its
 * ComponentConfiguration, listens for class changes on its view and component classes, and can
 * rebuild transaction attributes when asked. The patched constructor stores the configuration,
 * registers one listener for every view class hierarchy and for the component class hierarchy, and
 * registers the service with JBoss7Reloader. onClassEvent collects changed classes in a shared
 * set. reload first calls checkAndReload, then, if that set is not empty, clears txAttrs,
 * reprocesses the matching views and the bean methods, and removes only the classes it handled.
 * The caching policy keys on the same EJBComponent check that decides whether jrUpdate is
 * generated.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.base.Jboss7Util;
import org.zeroturnaround.javarebel.jboss7.base.JrEJBComponentCreateService;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Lets the EJB component create service track changes of its component and view classes
 * and reprocess their transaction attributes on reload.
 */
public class EJBComponentCreateServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("JBoss");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use short names such as List,
    // ViewConfiguration, WeakUtil and ReloaderFactory, so they must come before any CtField.make
    // or CtMethod.make call that compiles those strings.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JBoss7Reloader.class.getName());

    // The class must be a ClassEventListener because the constructor code passes this to
    // WeakUtil.weakCEL and onClassEvent, added below, implements the interface.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrEJBComponentCreateService.class.getName()));
    // Stays null until the patched constructor has finished, and every generated method reads it
    // without a null check.
    ctClass.addField(CtField.make("public org.jboss.as.ee.component.ComponentConfiguration __compConf = null;", ctClass));
    // A LinkedHashSet keeps the order of first arrival and drops duplicates. The synchronized
    // wrapper lets onClassEvent add entries while reload copies and removes them.
    ctClass.addField(CtField.make("private final Set changedClasses = Collections.synchronizedSet(new LinkedHashSet());", ctClass));

    // The constructor taking EjbJarConfiguration is tried first and the one taking
    // ApplicationExceptions second. If neither exists, process logs and returns before adding any
    // of the methods below.
    CtConstructor c = null;
    try {
      c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.EjbJarConfiguration" }));
    } catch (NotFoundException e) { }
    if (c == null)
      try {
        c = ctClass.getDeclaredConstructor(cp.get(new String[] { "org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.ApplicationExceptions" }));
      } catch (NotFoundException e) { }
    if (c == null) {
      logger.error("Constructor not found. Is new Jboss version?");
      return;
    }
    // Runs after the original constructor body, where $1 is its ComponentConfiguration argument.
    // One listener from WeakUtil.weakCEL is shared by all registrations. The class loader
    // expression is spliced in from getModuleClassLoader.
    c.insertAfter(
      "{" +
      "  __compConf = $1;" +
      "  List views = __compConf.getViews();" +
      "  ClassEventListener cel = WeakUtil.weakCEL(this);" +
      "  if (views != null) {" +
      "    for (Iterator i = views.iterator(); i.hasNext(); ) {" +
      "      ViewConfiguration vc = (ViewConfiguration) i.next();" +
      "      ReloaderFactory.getInstance().addHierarchyReloadListener(vc.getViewClass(), cel);" +
      "    }" +
      "  }" +
      "  ReloaderFactory.getInstance().addHierarchyReloadListener(__compConf.getComponentClass(), cel);" +
      "  JBoss7Reloader.registerEJBComponentCreateService(" + getModuleClassLoader(cp) + ", this);" +
      "}"
    );

    ctClass.addMethod(
      CtNewMethod.make("""
        public ComponentConfiguration getComponentConfiguration() {
          return __compConf;
        }""", ctClass));

    ctClass.addMethod(
      CtNewMethod.make("""
        public int priority() {
          return 0;
        }""", ctClass));

    // Asks ReloaderUtil to check each view class hierarchy and then the component class hierarchy.
    // This runs before reload reads changedClasses, so changes found here can reach onClassEvent
    // through the listeners registered in the constructor.
    ctClass.addMethod(
      CtMethod.make("""
        private void checkAndReload() {
          List views = __compConf.getViews();
          if (views != null) {
            for (Iterator i = views.iterator(); i.hasNext(); ) {
              ViewConfiguration vc = (ViewConfiguration) i.next();
              ReloaderUtil.checkAndReloadHierarchy(vc.getViewClass());
            }
          }
          ReloaderUtil.checkAndReloadHierarchy(__compConf.getComponentClass());
        }""", ctClass));
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.as.ejb3.component");
    CtClass basicCreatorClass = cp.get("org.jboss.as.ee.component.BasicComponentCreateService");
    // no-op base for the super.reload() call in the generated reload()
    basicCreatorClass.addMethod(
      CtNewMethod.make(
        "protected void reload() {}", basicCreatorClass));

    // Only views whose view class is the very same Class object as clazz are handled. For each
    // public method cached by the view's proxy factory, the component method with the same name
    // and parameter types is preferred. The view's own method is used only when getComponentMethod
    // returns null.
    ctClass.addMethod(
      CtNewMethod.make("""
        public void reprocess(EJBComponentDescription desc, Class clazz) {
          List views = __compConf.getViews();
          if (views != null) {
            for (Iterator i = views.iterator(); i.hasNext(); ) {
              ViewConfiguration view = (ViewConfiguration) i.next();
              if (view.getViewClass() != clazz) continue;
              EJBViewConfiguration ejbView = (EJBViewConfiguration)view;
              MethodIntf viewType = ejbView.getMethodIntf();
              Method[] methods = """ + Jboss7Util.class.getName() + """
          .toMethodArray(view.getProxyFactory().getCachedMethods());
              for (int j = 0; j < methods.length; j++) {
                Method method = methods[j];
                if (!Modifier.isPublic(method.getModifiers())) continue;
                Method componentMethod = getComponentMethod(__compConf, method.getName(), method.getParameterTypes());
                if (componentMethod != null) processTxAttr(desc, viewType, componentMethod);
                else processTxAttr(desc, viewType, method);
              }
            }
          }
        }""", ctClass));

    // If nothing changed, reload returns before touching txAttrs. Otherwise it works on a
    // snapshot, so classes added during processing survive removeAll and are handled on the next
    // reload. For example, with changedClasses {ViewA, Bean}, reprocess runs for both: ViewA
    // matches its view, while Bean matches none unless it is also a view class. All public methods
    // of the component class are then reprocessed as MethodIntf.BEAN.
    ctClass.addMethod(
      CtNewMethod.make("""
        public void reload() {
          checkAndReload();
          if (changedClasses.isEmpty()) {
            return;
          }
          Logger log = LoggerFactory.getInstance().productPrefix("JBoss");
          if (log.isEnabled()) log.info("Refresh component create service. {}", changedClasses);
          super.reload();
          if (txAttrs != null) txAttrs.clear();
          EJBComponentDescription ejbComponentDescription = (EJBComponentDescription)__compConf.getComponentDescription();
          List reprocessed = new ArrayList(changedClasses);
          for (Iterator it = reprocessed.iterator(); it.hasNext(); ) {
            Class clazz = (Class)it.next();
            reprocess(ejbComponentDescription, clazz);
          }
          Method[] methods = __compConf.getComponentClass().getMethods();
          for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            processTxAttr(ejbComponentDescription, MethodIntf.BEAN, method);
          }
          changedClasses.removeAll(reprocessed);
        }""",
      ctClass));

    // eventType is ignored, so every event adds the class, and repeated events for one class leave
    // a single entry.
    ctClass.addMethod(
      CtNewMethod.make("""
        public void onClassEvent(int eventType, Class clazz) {
          changedClasses.add(clazz);
        }""",
      ctClass));

    CtClass ejbComponent = cp.get("org.jboss.as.ejb3.component.EJBComponent");
    // This branch applies only when EJBComponent declares neither start nor init. In that case an
    // empty setJrTxAttrs is added to EJBComponent, and jrUpdate passes this service's txAttrs to a
    // component through it.
    if (!JavassistUtil.hasDeclaredMethod(ejbComponent, "start") && !JavassistUtil.hasDeclaredMethod(ejbComponent, "init")) {
      ejbComponent.addMethod(CtNewMethod.make("public void setJrTxAttrs(Map txAttrs) {}", ejbComponent));

      ctClass.addMethod(
          CtNewMethod.make("""
        public void jrUpdate(Object component) {
          EJBComponent e = (EJBComponent)component;
          e.setJrTxAttrs(txAttrs);
        }""", ctClass));
    }
  }

  /**
   * Returns a source fragment, not a class loader. Its $1 resolves to the constructor's first
   * argument because the fragment is spliced into the insertAfter string. When neither getter
   * exists, the component class's own loader is used.
   */
  private String getModuleClassLoader(ClassPool cp) throws NotFoundException {
    // the module class loader getter is named differently across versions
    CtClass componentConfiguration = cp.get("org.jboss.as.ee.component.ComponentConfiguration");
    if (JavassistUtil.hasDeclaredMethod(componentConfiguration, "getModuleClassLoder")) {
      return "$1.getModuleClassLoder()";
    } else if (JavassistUtil.hasDeclaredMethod(componentConfiguration, "getModuleClassLoader")) {
      return "$1.getModuleClassLoader()";
    } else {
      return "$1.getComponentClass().getClassLoader()";
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    try {
      CtClass ejbComponent = cp.get("org.jboss.as.ejb3.component.EJBComponent");
      // The two flags match the check that selects the jrUpdate branch in process, so cached
      // bytecode is reused only where the same branch applies. If EJBComponent cannot be found,
      // nothing is cached.
      return CachingPolicy.keyOnFlags(new boolean[] { JavassistUtil.hasDeclaredMethod(ejbComponent, "start"), JavassistUtil.hasDeclaredMethod(ejbComponent, "init") });
    } catch (NotFoundException e) {
      return CachingPolicy.NEVER;
    }
  }
}
