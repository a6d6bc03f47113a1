/*
 * Rewrites the service controller class with Javassist so that each controller records its
 * deployment unit, registers with JBoss7Reloader and exposes hooks used when services are
 * reloaded. The deployment unit holder and the JrServiceController interface are always added;
 * everything else is skipped unless Jboss7Plugin.EJB_RELOADING_ENABLED is set. With reloading on,
 * guards make some callbacks return early when their counter is already zero. Reads of children go
 * through getChildren, which strips old instances via the primary registration, and transition
 * also removes and unlinks those old instances. Field and method names are probed to fit each
 * container version, and getCachingPolicy keys cached bytecode on the reloading flag, the
 * OptionalDependencyImpl check and the EJB trace level.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.service;

import java.lang.reflect.Modifier;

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
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitService;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleanerProvider;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ServiceControllerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source text spliced into injected code, so the "JBoss7-Service" logger is resolved at run
   * time inside the instrumented class.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-Service" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports let injected source use simple names such as ImmediateValue, Dependency and
    // MiscUtil; importEjbPluginPackages adds the plugin's own packages.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.service");
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    // Runs before the early return, so the deployment unit field and getDeploymentUnit exist even
    // with reloading disabled.
    implementDeploymentUnitHolder(cp, ctClass);
    ctClass.addInterface(cp.get(JrServiceController.class.getName()));

    if (!Jboss7Plugin.EJB_RELOADING_ENABLED) {
      return;
    }

    boolean isWildfly12 = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");

    String optionalDepFQCN = "org.jboss.msc.service.OptionalDependency" + (isWildfly12 ? "Impl" : "" );

    // The counter name is probed: stoppingDependencies if declared, otherwise downDependencies,
    // and the result is spliced into the guards and debug output below.
    String stoppingDepsFieldName = "stoppingDependencies";
    if ( !JavassistUtil.hasDeclaredField(ctClass, "stoppingDependencies" ) ) {
      stoppingDepsFieldName = "downDependencies";
    }

    // Defaults to a source-level string literal so the spliced expressions in jrDebug and the boot
    // log still compile when neither unstartedDependencies nor upperCount is declared.
    String unstartedDepsFieldName = "\"\"";
    if ( JavassistUtil.hasDeclaredField(ctClass, "unstartedDependencies" ) ) {
      unstartedDepsFieldName = "unstartedDependencies";
    } else if ( JavassistUtil.hasDeclaredField(ctClass, "upperCount" ) ) {
      unstartedDepsFieldName = "upperCount";
    }

    // for traces
    ctClass.addField(CtField.make("private final String jrProcessorId;", ctClass));
    // Yields "processor: " plus the id JBoss7Reloader reports, or, when that is null, "value: "
    // plus the identity string of the Value's content; used only in trace output.
    ctClass.addMethod(CtNewMethod.make(
      "private static String getInitiatorId(Value value) {" +
	    "  String id = " + JBoss7Reloader.class.getName() + ".getDeploymentUnitProcessorId();" +
      "  if (id == null) {" +
	  "    id = \"value: \" + MiscUtil.identityToString(value.getValue());" +
      "  } else {" +
	  "    id = \"processor: \" + id;" +
      "  }" +
      "  return id;" +
      "}", ctClass));
    // jrProcessorId is final, so it can only be set here in the constructors; $1 is the
    // constructor's first argument, used as a Value. registerServiceController reads
    // getDeploymentUnit(), which the earlier insertion has already set.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
		"" + JBoss7Reloader.class.getName() + ".registerServiceController(getDeploymentUnit(), this);" +
        "jrProcessorId = getInitiatorId($1);");

    // Each execute call in doExecute gets a trace line naming the caller and argument, and a
    // RuntimeException is logged and rethrown unchanged.
    ctClass.getDeclaredMethod("doExecute").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("execute".equals(m.getMethodName())) {
          m.replace( "try {" +
                     "  " + LOG + ".trace(\"{} is running {}\", MiscUtil.identityToString($0), MiscUtil.identityToString($1));" +
                     "  $_ = $proceed($$);" +
                     "} catch (RuntimeException e) {" +
                     "  " + LOG + ".trace(\"Execute failed with: \" + e, e);" +
                     "  throw e;" +
                     "}" );
        }
      }
    });

    // tells whether the service value belongs to a reload
    ctClass.addMethod(CtMethod.make(
      "public boolean isReload() {" +
      "  Object value = serviceValue;" +
      "  if (value instanceof ImmediateValue){" +
      "    value = ((ImmediateValue)value).getValue();" +
      "  }" +
      "  if (value instanceof JrDeploymentUnitHolder)" +
      "    return ((JrDeploymentUnitHolder)value).isReload();" +
      "  return false;" +
      "}",
      ctClass));

    // Older versions have immediateDependencyUp and newer ones dependencyUp. Whichever exists
    // returns immediately when the stopping or down counter is already 0, which the log treats as
    // an old service.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "immediateDependencyUp")) {
      ctClass.getDeclaredMethod("immediateDependencyUp").insertBefore( "" +
		      "if (" + stoppingDepsFieldName + " == 0) {" +
          "  " + LOG + ".trace(\"skip immediateDependencyUp on '{}' probably an old service\",this);" +
		      "  return;" +
		      "}" );
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "dependencyUp")) {
      // newer
      ctClass.getDeclaredMethod("dependencyUp").insertBefore( "" +
		      "if (" + stoppingDepsFieldName + " == 0) {" +
          "  " + LOG + ".trace(\"skip dependencyUp on '{}' probably an old service\",this);" +
		      "  return;" +
		      "}" );
    }

    // When runningDependents is already 0 the body is skipped; the fresh RuntimeException is only
    // there to put the caller's stack trace in the warning.
    ctClass.getDeclaredMethod("dependentStopped").insertBefore( "" +
        "if (runningDependents == 0) {" +
        "  " + LOG + ".warn(\"dependent stop skipped for '\" + this + \"'\", new RuntimeException());" +
        "  return;" +
        "}" );

    // Replacing every read of $assertionsDisabled with true makes each assert in the edited method
    // skip its check, even when assertions are enabled on the JVM.
    final ExprEditor assertionExprEditor = new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("$assertionsDisabled".equals(f.getFieldName())) {
          // true here is identical to disabled, we skip any assert
          f.replace("$_ = true;");
        }
      }
    };
    // Only one of the two names is instrumented, the older one first, matching the version probing
    // above.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "immediateDependencyAvailable")) {
      // assertion error can happen do to old services.
      ctClass.getDeclaredMethod("immediateDependencyAvailable").instrument(assertionExprEditor);
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "dependencyAvailable")) {
      // newer
      ctClass.getDeclaredMethod("dependencyAvailable").instrument(assertionExprEditor);
    }

    // Skips the body when transitiveUnavailableDepCount is already 0, the same pattern as the
    // dependencyUp guard.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "transitiveDependencyAvailable")) {
      // skip calls on old services
      ctClass.getDeclaredMethod("transitiveDependencyAvailable").insertBefore( "" +
          "if (transitiveUnavailableDepCount == 0) {" +
          "  " + LOG + ".trace(\"skip transitiveDependencyAvailable on '{}' probably an old service\",this);" +
          "  return;" +
          "}" );
    }

    // replace all children field access with method call, where method replaces children to our instances
    CtMethod ms[] = ctClass.getDeclaredMethods();
    // getChildren is skipped because rewriting its own read would make it call itself. Static
    // methods are skipped because getChildren() needs an instance, and addChild and removeChild
    // keep their direct access.
    for (CtMethod m : ms) {
      if ("getChildren".equals(m.getName()) ||
          "addChild".equals(m.getName()) ||
          "removeChild".equals(m.getName()) ||
          Modifier.isStatic(m.getModifiers())) {
        continue;
      }
      m.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          // Only reads are redirected; writes to children still hit the field directly.
          if ("children".equals(f.getFieldName()) && f.isReader()) {
            f.replace( "$_ = getChildren();" );
          }
        }
      });
    }

    // The returned collection is passed to jrRemoveOldInstances under this controller's monitor
    // before it reaches the caller; the same object is still returned.
    ctClass.getDeclaredMethod("getChildren").insertAfter(
      "synchronized (this) {" +
      "  ((JrServiceRegistration)primaryRegistration).jrRemoveOldInstances($_);" +
      "}");

    // After each removeControllerNoCallback call in transition, the monitor also removes every
    // non-null old instance held by the primary registration.
    ctClass.getDeclaredMethod("transition").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeControllerNoCallback".equals(m.getMethodName())) {
          m.replace( "$_ = $proceed($$);" +
                     "for (Iterator i = ((JrServiceRegistration)primaryRegistration).jrOldInstances().iterator(); i.hasNext(); ) {" +
					 "  ServiceControllerImpl sc = (ServiceControllerImpl) i.next();" +
                     "  if (sc != null) {" +
					 "    monitor.removeControllerNoCallback(sc);" +
                     "  }" +
                     "}" );
        }
      }

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // The optional dependency class name depends on the version check, and null entries in an
        // old instance's dependencies array are skipped.
        if (e.getClassName().endsWith("$RemoveTask")) {
          // also unlink the old instances from their non-optional dependencies
          e.replace( "$_ = $proceed($$);" +
                     "for (Iterator i = ((JrServiceRegistration)primaryRegistration).jrOldInstances().iterator(); i.hasNext(); ) {" +
					 "  ServiceControllerImpl sc = (ServiceControllerImpl) i.next();" +
                     "  if (sc != null) {" +
					 "    for (int j = 0; j < sc.dependencies.length; j++) {" +
					 "      Dependency dependency = sc.dependencies[j];" +
                     "      if (dependency != null && !(dependency instanceof " + optionalDepFQCN + ")) {" +
					 "        dependency.removeDependent(sc);" +
                     "      }" +
					 "    }" +
                     "  }" +
                     "}" );
        }
      }
    });

    // The state cleaner handed out is the primary registration itself, cast to JrStateCleaner.
    ctClass.addInterface(cp.get(JrStateCleanerProvider.class.getName()));
    ctClass.addMethod(CtMethod.make(
      "public JrStateCleaner getJrStateCleaner() {" +
      "  return (JrStateCleaner)primaryRegistration;" +
      "}", ctClass));

    // jrDebug is added whenever reloading is on; the boot log needs EJB_BOOT_LOG, and EJB tagging
    // needs trace logging on JBoss7-EJB.
    implementJrDebug(ctClass, isWildfly12, stoppingDepsFieldName, unstartedDepsFieldName);

    // inspect states
    if (Jboss7Plugin.EJB_BOOT_LOG) {
      implementBootLog(ctClass, isWildfly12, stoppingDepsFieldName, unstartedDepsFieldName);
    }

    // The level is read once, at instrumentation time, so changing it later does not change
    // already-processed bytecode; the caching key includes it for that reason.
    if (LoggerFactory.getLogger("JBoss7-EJB").isTraceEnabled()) {
      implementEJBTagging(ctClass);
    }


    // Returns false only when this controller has a previous instance while the target's
    // registration, which is the Dependency itself or the controller's primaryRegistration, is a
    // JrServiceRegistration without one. Otherwise it returns true, and any Throwable is logged
    // and also yields true. Example: a restarted service whose newly added dependency was never
    // restarted gets false and a "dependentStarted skipped" line.
    ctClass.addMethod(CtMethod.make(
      "public boolean jrShouldStartDependency(Object target) {" +
        "try {" +
          "Dependency jrDependency = null;" +
          "if (target instanceof Dependency) {" +
            "jrDependency = (Dependency)target;" +
          "} else {" +
            "jrDependency = ((ServiceControllerImpl)target).primaryRegistration;" +
          "}" +
          "Object thisOld = ((JrServiceRegistration)primaryRegistration).jrGetPreviousInstance();" +
          "if (thisOld == null) {" +
            "return true;" +
          "}" +
          // if parents of us have no old instance then dont start deps.
          "if (!(jrDependency instanceof JrServiceRegistration)){" +
            "return true;" +
          "}" +
		  "Object old = ((JrServiceRegistration)jrDependency).jrGetPreviousInstance();" +
          "if (old == null) {" +
            "if (jrDependency instanceof ServiceRegistrationImpl){" +
          "      " + LOG + ".info(\"dependentStarted skipped for {} -> {}\", ((JrServiceRegistration)jrDependency).jrGetInstance(), $0);" +
            "} else {" +
          "      " + LOG + ".info(\"dependentStarted skipped for {} -> {}\", jrDependency, $0);" +
          "    }" +
          "  return false;" +
          "}" +
          "return true;" +
      "} catch (Throwable t) {" +
        "  " + LOG + ".error(\"Major issue in: \" + $0, t);" +
      "  return true;" +
      "}" +
      "}",
      ctClass));

    // Exposes the raw dependencies array as Object; the install code injected by
    // ServiceContainerImplCBP reads a previous instance's dependencies through it.
    ctClass.addMethod(CtMethod.make(
      "public Object jrGetDependencies() { " +
      " return dependencies; " +
     "}",
    ctClass));
  }

  /**
   * getValue's original body is kept as __getValue. The new body delegates to it and logs an
   * IllegalStateException before rethrowing it.
   */
  private void implementEJBTagging(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod getValue = ctClass.getDeclaredMethod("getValue");
    // keep the original body as __getValue
    ctClass.addMethod(CtNewMethod.copy(getValue, "__" + getValue.getName(), ctClass, null));
    getValue.setBody(
		      "{" +
          "  try {" +
          "    return __" + getValue.getName() + "($$);" +
          "  } catch(IllegalStateException e) {" +
          "    " + LOG + ".error(\"Nothing to inject in: \" + this, e);" +
          "    throw e;" +
          "  }" +
          "}" );
    // The lookup comes before addField, so when updateStabilityState is missing the
    // NotFoundException skips both the jrStuck field and the editing.
    try {
      // inspect unstable services
      CtMethod updateStabilityState = ctClass.getDeclaredMethod("updateStabilityState");
      ctClass.addField(CtField.make("private static Map jrStuck = " + JBoss7Reloader.class.getName() + ".getStuckMonitor();", ctClass));
      updateStabilityState.instrument(new ExprEditor() {
        // The flags limit the rewrite to the first increment and first decrement call site:
        // increment puts this controller into jrStuck, and decrement removes it.
        boolean inc = true;
        boolean dec = true;

        public void edit(MethodCall m) throws CannotCompileException {
          if (inc && "incrementUnstableServices".equals(m.getMethodName())) {
            inc = false;
            m.replace( "{jrStuck.put(this, Boolean.TRUE);" +
                       "$_ = $proceed($$);}" );
          } else if (dec && "decrementUnstableServices".equals(m.getMethodName())) {
            dec = false;
            m.replace( "{jrStuck.remove(this);" +
                       "$_ = $proceed($$);}" );
          }
        }
      });
    } catch (NotFoundException e1) {
      // nothing to track wrt stuck.
    }
  }

  /**
   * Logs each controller's creation with a stack trace and, after every getTransition, its
   * counters, mode, state and result. The two branches differ only in the unavailable-dependency
   * fields each version declares.
   */
  private void implementBootLog(CtClass ctClass, boolean isWildfly12, String stoppingDepsFieldName, String unstartedDepsFieldName) throws CannotCompileException, NotFoundException {
    // Only the first declared constructor gets the creation log.
    ctClass.getDeclaredConstructors()[0].insertAfter(
      LOG + ".info(\"new ServiceControllerImpl '\" + this + \"'\", new RuntimeException());");

    CtMethod getTransition = ctClass.getDeclaredMethod("getTransition");
    // The WildFly 12 variant reads unavailableDependencies and has no
    // transitiveUnavailableDepCount; the other reads immediateUnavailableDependencies and the
    // transitive count.
    if (isWildfly12) {
    	getTransition.insertAfter(
    					"boolean se = (startException == null);" +
    					LOG + ".info(\"getTransition for '{}' service '{}' {} {} {} {} {} {} {} {} {} {} {}\", " +
    					"    new Object[] { " +
    					"      jrProcessorId, " +
    					"     this, " +
    					"      String.valueOf(" + unstartedDepsFieldName + "), " +
    					"      String.valueOf(" + stoppingDepsFieldName + "), " +
    					"      String.valueOf(runningDependents), " +
    					"      String.valueOf(unavailableDependencies.isEmpty()), " +
    					"      String.valueOf(failCount), " +
    					"      String.valueOf(demandedByCount)," +
    					"     String.valueOf(se), " +
    					"      mode, " +
    					"      state, " +
    					"      $_" +
    					"    }" +
    					" );" +
    					"if (startException != null) " +
    					"  " + LOG + ".info(\"startException for '\" + this + \" is: \" + startException, startException);" );
    } else {
      getTransition.insertAfter("boolean se = (startException == null);" +
        LOG + ".info(\"getTransition for '{}' service '{}' {} {} {} {} {} {} {} {} {} {} {}\", " +
        "    new Object[] { " +
        "      jrProcessorId, " +
        "     this, " +
        "      String.valueOf(" + unstartedDepsFieldName + "), " +
        "      String.valueOf(" + stoppingDepsFieldName + "), " +
        "      String.valueOf(runningDependents), " +
        "      String.valueOf(immediateUnavailableDependencies.isEmpty()), " +
        "      String.valueOf(transitiveUnavailableDepCount), " +
        "      String.valueOf(failCount), " +
        "      String.valueOf(demandedByCount)," +
        "     String.valueOf(se), " +
        "      mode, " +
        "      state, " +
        "      $_" +
        "    }" +
        " );" +
        "if (startException != null) " +
        "  " + LOG + ".info(\"startException for '\" + this + \" is: \" + startException, startException);"
        );
    }
  }

  /**
   * Builds a multi-line summary of this controller's counters and state; the probed field names
   * are spliced in, so jrDebug compiles against either field set.
   */
  private void implementJrDebug(CtClass ctClass, boolean isWildfly12, String stoppingDepsFieldName, String unstartedDepsFieldName) throws CannotCompileException {
    // use like: ((ServiceControllerImpl)sc).jrDebug()
    if (!isWildfly12) {
      ctClass.addMethod(CtMethod.make(
        "public String jrDebug() {" +
        "  return \"Service by \" + jrProcessorId + \"\\n \" +" +
        "    \" name: '\" + this + \"'\\n \" +" +
        "    \" primary registration: \" + primaryRegistration + \"\\n \" +" +
        "    \" unstartedDependencies: \" + " + unstartedDepsFieldName + " + \"\\n \" +" +
        "    \" stoppingDependencies: \" + " + stoppingDepsFieldName + " + \"\\n \" +" +
        "    \" runningDependents: \" + runningDependents + \"\\n \" +" +
        "    \" dependencies: \" + Arrays.toString(dependencies) + \"\\n \" +" +
        "    \" immediateUnavailableDependencies.isEmpty(): \" + immediateUnavailableDependencies.isEmpty() + \"\\n \" +" +
        "    \" transitiveUnavailableDepCount: \" + transitiveUnavailableDepCount + \"\\n \" +" +
        "    \" failCount: \" + failCount + \"\\n \" +" +
        "    \" demandedByCount: \" + demandedByCount + \"\\n \" +" +
        "    \" mode: \" + mode + \"\\n \" +" +
        "    \" state: \" + state + \"\\n \" +" +
        "    immediateUnavailableDependencies;" +
        " }",
        ctClass));
    } else {
      // Wildfly 12
      ctClass.addMethod(CtMethod.make(
        "public String jrDebug() {" +
        "  return \"Service by \" + jrProcessorId + \"\\n \" +" +
        "    \" name: '\" + this + \"'\\n \" +" +
        "    \" primary registration: \" + primaryRegistration + \"\\n \" +" +
        "    \" unstartedDependencies: \" + " + unstartedDepsFieldName + " + \"\\n \" +" +
        "    \" runningDependents: \" + runningDependents + \"\\n \" +" +
        "    \" dependencies: \" + Arrays.toString(dependencies) + \"\\n \" +" +
        "    \" unavailableDependencies.isEmpty(): \" + unavailableDependencies.isEmpty() + \"\\n \" +" +
        "    \" failCount: \" + failCount + \"\\n \" +" +
        "    \" demandedByCount: \" + demandedByCount + \"\\n \" +" +
        "    \" mode: \" + mode + \"\\n \" +" +
        "    \" state: \" + state + \"\\n \" +" +
        "    unavailableDependencies;" +
        " }",
        ctClass));
    }
  }

  /**
   * findDeploymentUnit walks up the parent chain to the first controller whose service is a
   * JrDeploymentUnitService and returns that controller's value, or null if none is found.
   */
  private void implementDeploymentUnitHolder(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    ctClass.addField(
      CtField.make("private final Object deploymentUnit;", ctClass));
    ctClass.addMethod(CtMethod.make(
      "private Object findDeploymentUnit() {" +
      "  ServiceController ctl = this;" +
      "  while (ctl != null) {" +
      "    if (ctl.getService() instanceof " + JrDeploymentUnitService.class.getName() + ") {" +
            // we dont need them reloaded, though we need their values as value holder.
      "      return ctl.getValue();" +
      "    }" +
      "    ctl = ctl.getParent();" +
      "  }" +
      "  return null;" +
      "}",
      ctClass));
    // Returns the value captured once in the constructor; it is not looked up again.
    ctClass.addMethod(CtMethod.make(
      "public Object getDeploymentUnit() {" +
      "  return deploymentUnit;" +
      "}",
      ctClass));

    // it must run before any other inserted constructor code
     CBPs.process(cp, ctClass)
             .insertAfterLeafCtors("this.deploymentUnit = findDeploymentUnit();");
  }

  /**
   * Caching is keyed on three flags that change the generated code: reloading enabled,
   * OptionalDependencyImpl present, and JBoss7-EJB trace enabled.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnFlags(new boolean[]{
      Jboss7Plugin.EJB_RELOADING_ENABLED,
      JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl"),
      LoggerFactory.getLogger("JBoss7-EJB").isTraceEnabled()
    });
  }
}
