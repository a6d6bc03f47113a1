package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.ViewUtils;
import org.zeroturnaround.javarebel.jboss7.ejb.JrComponentView;

/**
 * Patches ViewService$View. The patch is chosen by checking whether the class declares
 * initializeInterceptors().
 */
public class ViewCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    // log
    ctClass.addField(CtField.make("private final static Logger jrLog = LoggerFactory.getLogger(\"JBoss\");", ctClass));

    // On 7.1 or later with EJB reloading disabled, only the logger field is added.
    if (isJBoss71OrNewer(ctClass)) {
      if (Jboss7Plugin.EJB_RELOADING_ENABLED) {
        patchJboss71AndLater(cp, ctClass);
      }
    } else {
      patchJboss70(cp, ctClass);
    }
  }

  /**
   * <pre>
   * Adds an empty jrSetViewFactoryContext(SimpleInterceptorFactoryContext) method to
   * ViewService$View$ViewInstance.
   *
   * In createInstance(Map) the created SimpleInterceptorFactoryContext is remembered in a
   * local variable and passed to every newly created ViewInstance via jrSetViewFactoryContext().
   * </pre>
   */
  public void patchJboss70(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // ViewInstance is changed in the same pool while View is processed. The added method is empty,
    // so the context is passed to it but not stored.
    CtClass ctViewInstanceClass = cp.get("org.jboss.as.ee.component.ViewService$View$ViewInstance");
    ctViewInstanceClass.addMethod(CtNewMethod.make(
      "public void jrSetViewFactoryContext(org.jboss.invocation.SimpleInterceptorFactoryContext factoryContext) {}",
      ctViewInstanceClass));

    CtMethod ctMethod = ctClass.getDeclaredMethod("createInstance", cp.get(new String[] {"java.util.Map"}));
    // The local stays null until the factory context is constructed, so a ViewInstance created
    // earlier receives null.
    ctMethod.addLocalVariable("_factoryContext", cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"));
    ctMethod.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
          e.replace("{" +
            "  $_ = $proceed($$);" +
            "  _factoryContext = $_;" +
            "}");
        } else if ("org.jboss.as.ee.component.ViewService$View$ViewInstance".equals(e.getClassName())) {
          e.replace("{" +
            "  $_ = $proceed($$);" +
            "  $_.jrSetViewFactoryContext(_factoryContext);" +
            "}");
        }
      }
    });
  }

  /**
   * <pre>
   * <b>Change #1</b>
   *
   * Adds a method to update interceptors under the JR_LOCK lock:
   *
   *   public void updateInterceptors(ViewService service) {
   *     synchronized (JR_LOCK) {
   *       ViewUtils.updateInterceptors(this, service);
   *     }
   *   }
   *
   * <b>Change #2</b>
   *
   * At the start of invoke() the viewInterceptors map is copied under the lock into a local
   * IdentityHashMap, and every get() call in invoke() is redirected to that copy, so the map can
   * be changed while an invocation is in progress.
   *
   * <b>Change #3</b>
   *
   * In initializeInterceptors() the created SimpleInterceptorFactoryContext and the read
   * viewInterceptors map are remembered in local variables.
   *
   * <b>Change #4</b>
   *
   * Adds a method to reinitialize the view interceptors:
   *
   *   public void reload() {
   *     synchronized (JR_LOCK) {
   *       jrLog.info("Refresh view '{}'.", MiscUtil.identityToString(getViewClass()));
   *       viewInterceptors.clear();
   *       methods.clear();
   *       initializeInterceptors();
   *     }
   *   }
   * </pre>
   */
  public void patchJboss71AndLater(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers.ejb");

    // Per-view lock shared by updateInterceptors, the snapshot taken in invoke and reload.
    ctClass.addField(CtField.make("private final Object JR_LOCK = new Object();", ctClass));
    ctClass.addInterface(cp.get(JrComponentView.class.getName()));

    ctClass.addMethod(CtMethod.make(
        "public void updateInterceptors(ViewService service) {" +
        "  synchronized (JR_LOCK) {" +
        "    " + ViewUtils.class.getName() + ".updateInterceptors(this, service);" +
        "  }" +
        "}",
        ctClass));

    CtMethod invoke = ctClass.getDeclaredMethod("invoke");
    invoke.addLocalVariable("_interceptors", cp.get(Map.class.getName()));
    // The copy is taken under the lock so that reload() clearing and rebuilding viewInterceptors
    // cannot affect an invocation that is already running.
    invoke.insertBefore("synchronized (JR_LOCK) {" +
      "  _interceptors = new IdentityHashMap(viewInterceptors);" +
      "}");
    invoke.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches every call named get in invoke, whatever its receiver. Any such call is
        // redirected to the snapshot and its result is cast to Interceptor.
        if (m.getMethodName().equals("get")) {
          m.replace("$_ = (org.jboss.invocation.Interceptor)_interceptors.get($1);");
        }
      }
    });

    CtMethod m = ctClass.getDeclaredMethod("initializeInterceptors");
    m.addLocalVariable("_factoryContext", cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"));
    m.addLocalVariable("_interceptors", cp.get("java.util.Map"));

    m.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
          e.replace("{" +
            "  $_ = $proceed($$);" +
            "  _factoryContext = $_;" +
            "}");
        }
      }

      public void edit(FieldAccess f) throws CannotCompileException {
        // Only reads are captured; writes to viewInterceptors are left as they are.
        if ("viewInterceptors".equals(f.getFieldName()) && f.isReader()) {
          f.replace("{" +
            "  $_ = $proceed($$);" +
            "  _interceptors = $_;" +
            "}");
        }
      }
    });

    // initializeInterceptors() runs while JR_LOCK is held, so concurrent invoke calls wait at the
    // snapshot until the map has been rebuilt.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void reload() {" +
          "  synchronized (JR_LOCK) {" +
          "    jrLog.info(\"Refresh view '{}'.\", MiscUtil.identityToString(getViewClass()));" +
          "    viewInterceptors.clear();" +
          "    methods.clear();" +
          "    initializeInterceptors();" +
          "  }" +
          "}",
        ctClass)
    );
  }

  /**
   * The version is detected from the presence of a method rather than from a version string.
   */
  private boolean isJBoss71OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "initializeInterceptors");
  }

  /**
   * The patch for JBoss 7.1 and later is applied only when EJB reloading is enabled, so the cache is keyed on that flag.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnFlags(Jboss7Plugin.EJB_RELOADING_ENABLED);
  }
}
