/*
 * Javassist processor for the EJB component class. It always adds code that passes the interceptor
 * factory context to each constructed instance. When EJB reloading is on, it also makes the
 * component return reloaded interceptor factories. processBase adapts to whichever
 * constructComponentInstance signature the class declares. For the signature that takes a Map, and
 * with the version checks passing, it also rebuilds interceptors lazily after the component class
 * reloads. processEjb gives the class a deployment unit and places reloader lookups in front of
 * the lifecycle and interceptor-map getters. The output depends on three flags, which also key the
 * bytecode cache.
 */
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class BasicComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Java source text of a logger lookup, pasted into generated code; it is an expression string,
     * not a logger.
     */
    private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

    public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        JBoss7VersionUtil.importEjbPluginPackages(cp);
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.jboss7.base");

        // processBase runs first and never relies on EJB reloading; the EJB changes are layered on
        // top only when the flag is set.
        processBase(cp, ctClass);
        if (Jboss7Plugin.EJB_RELOADING_ENABLED) {
            processEjb(cp, cl, ctClass);
        }
    }

    private void processBase(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // The four lookups are tried in the order below: the Map variant, then the
        // InterceptorFactoryContext variant, then either of the older ones. At least one must
        // succeed, because the chosen method is used without a null check after the chain.
        CtMethod constructComponentInstance = null, constructComponentInstance8 = JavassistUtil.getDeclaredMethod(ctClass,
                "constructComponentInstance", new String[] { "org.jboss.as.naming.ManagedReference", boolean.class.getName(),
                        Map.class.getName() }),
                constructComponentInstance711 = JavassistUtil.getDeclaredMethod(ctClass, "constructComponentInstance", new String[] {
                        "org.jboss.as.naming.ManagedReference", boolean.class.getName(),
                        "org.jboss.invocation.InterceptorFactoryContext" }),
                constructComponentInstance710cr1b = JavassistUtil.getDeclaredMethod(ctClass, "constructComponentInstance", new String[] {
                        "org.jboss.as.naming.ManagedReference", boolean.class.getName() }),
                constructComponentInstance702 = JavassistUtil.getDeclaredMethod(ctClass, "constructComponentInstance",
                        new String[] { "org.jboss.as.naming.ManagedReference" });

        // capture the interceptor factory context so it can be handed to the constructed instance
        if (constructComponentInstance8 != null) {
            constructComponentInstance = constructComponentInstance8;
            // This variant has no context parameter, so the context is saved into a new field each
            // time createInterceptors runs. The field holds its first argument. It stays null
            // until createInterceptors has run.
            ctClass.addField(new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass));
            ctClass.getDeclaredMethod("createInterceptors").insertAfter("__initialContext = $1;");
        } else if (constructComponentInstance711 != null) {
            constructComponentInstance = constructComponentInstance711;
            // Makes the third parameter reachable under the name __initialContext, which the
            // after-code at the end of processBase uses.
            JavassistUtil.addLocalForParameter(constructComponentInstance711, 3, "__initialContext");
        } else if (constructComponentInstance702 != null || constructComponentInstance710cr1b != null) {
            constructComponentInstance = constructComponentInstance702 != null ? constructComponentInstance702 : constructComponentInstance710cr1b;
            constructComponentInstance.addLocalVariable("__initialContext", cp.get(Object.class.getName()));
            // The local starts as null. Each SimpleInterceptorFactoryContext built inside the
            // method overwrites it, so the last one created wins. If none is built, null is handed
            // to the instance.
            constructComponentInstance.insertBefore("__initialContext = null;");
            constructComponentInstance.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
                        e.replace("$_ = $proceed($$);__initialContext = $_;");
                    }
                }
            });
        }

        // The constructed instance must implement JrInitialContextHolder at run time, or the cast
        // in the inserted code throws ClassCastException.
        constructComponentInstance.insertAfter("JrInitialContextHolder instance = (JrInitialContextHolder) $_;instance.jrSetInitialContext(__initialContext);");

        // The remaining steps use the __initialContext field and the createInterceptors(context)
        // call, which only the Map variant set up.
        if (constructComponentInstance8 == null) {
            return;
        }

        // make sure getPostConstruct() exists even without ejb reloading
        if (!Jboss7Plugin.EJB_RELOADING_ENABLED) {
            // When reloading is on, processEjb adds the same getter instead, so it is added here
            // only for the other case.
            cp.importPackage("org.jboss.invocation.InterceptorFactory");
            try {
                ctClass.getDeclaredMethod("getPostConstruct");
            } catch (NotFoundException e) {
                ctClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() { " +
                        " return postConstruct;}", ctClass));
            }
        }

        // recreate the interceptors before the next start wait once the component class has been reloaded
        if (JBoss7VersionUtil.isWildFly8orNewer(cp) || JBoss7VersionUtil.isJboss630e(cp)) {
            // Any class event marks the component dirty; eventType is ignored. The first public
            // constructor registers a weakly referenced listener for the component class. The next
            // waitForComponentStart then rebuilds the interceptors from the saved context and
            // clears the flag, so one rebuild serves any number of events.
            ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
            ctClass.addMethod(CtNewMethod.make("public int priority() {  return 0;}", ctClass));
            ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));
            ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
                    "  __dirty = true;}", ctClass));
            ctClass.getConstructors()[0].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getComponentClass(), WeakUtil.weakCEL(this));");
            final CtMethod waitForStart = ctClass.getDeclaredMethod("waitForComponentStart");
            waitForStart.insertBefore("if (__dirty) {  __dirty = false;  createInterceptors(__initialContext);}");
        }
    }

    /**
     * The component's first declared constructor must receive, as its first argument, an object
     * that implements JrDeploymentUnitHolder. Its unit is copied over after construction. If
     * getPreDestroy or getInterceptorFactoryMap is absent, getDeclaredMethod throws
     * NotFoundException and processing fails. If createInterceptors is absent, the step that uses
     * it is skipped.
     */
    public void processEjb(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.invocation");
        cp.importPackage("org.jboss.as.server.deployment");
        cp.importPackage("org.jboss.as.ee.component");

        // This must run before the constructor edit below, because the inserted code calls the
        // setDeploymentUnit method that IMPLEMENT adds.
        JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
        ctClass.getDeclaredConstructors()[0].insertAfter("setDeploymentUnit(((JrDeploymentUnitHolder) $1).getDeploymentUnit());");

        try {
            ctClass.getDeclaredMethod("getPostConstruct");
        } catch (NotFoundException e) {
            ctClass.addMethod(CtNewMethod.make("public InterceptorFactory getPostConstruct() { " +
                " return postConstruct;}", ctClass));
        }

        // prefer the reloaded interceptors when the reloader has them
        ctClass.getDeclaredMethod("getPostConstruct").insertBefore(
            "InterceptorFactory newPostConstruct = (InterceptorFactory) " +
            JBoss7Reloader.class.getName() + ".getEjbPostConstructInterceptors(" +
            "getDeploymentUnit(), componentName, componentClass);" +
            "if (newPostConstruct != null) { " +
            " if(" + LOG_EJB + ".isTraceEnabled()) " +
            "   " + LOG_EJB + ".trace(\"redefined postConstruct {}  interceptors\", MiscUtil.identityToString(componentClass));" +
            "  return newPostConstruct;" +
            "}");
        // route direct reads of the postConstruct field through getPostConstruct()
        try {
            // Without this step, createInterceptors would read the field directly and bypass the
            // reloader override added to getPostConstruct.
            ctClass.getDeclaredMethod("createInterceptors").instrument(new ExprEditor() {
                @Override
                public void edit(FieldAccess f) throws CannotCompileException {
                    if ("postConstruct".equals(f.getFieldName())) {
                        f.replace("$_ = getPostConstruct();");
                    }
                }
            });
        } catch (NotFoundException e) {
            // no createInterceptors method to instrument
        }

        // Same pattern as getPostConstruct. The reloader is asked by deployment unit, component
        // name and class, and a null answer falls through to the original body.
        ctClass.getDeclaredMethod("getPreDestroy").insertBefore(
            "InterceptorFactory newPreDestroy = (InterceptorFactory) " +
            JBoss7Reloader.class.getName() + ".getEjbPreDestroyInterceptors(" +
            "getDeploymentUnit(), componentName, componentClass);" +
            "if (newPreDestroy != null) { " +
            " if(" + LOG_EJB + ".isTraceEnabled()) " +
            "   " + LOG_EJB + ".trace(\"redefined preDestroy {} interceptors\", MiscUtil.identityToString(componentClass));" +
            "  return newPreDestroy;" +
            "}");

        // Returns the reloader's map only when it is non-null. Otherwise the class's own map is
        // returned unchanged.
        ctClass.getDeclaredMethod("getInterceptorFactoryMap").insertBefore(
            "Map newinterceptorFactoryMap = (Map) " +
            JBoss7Reloader.class.getName() + ".getEjbComponentInterceptors(" +
            "getDeploymentUnit(), componentName, componentClass);" +
            "if (newinterceptorFactoryMap != null) { " +
            " if(" + LOG_EJB + ".isTraceEnabled()) " +
            "   " + LOG_EJB + ".trace(\"redefined interceptorFactoryMap {}\", MiscUtil.identityToString(componentClass));" +
            "  return newinterceptorFactoryMap;" +
            "}");

    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp) {
        // The three flags select different generated code, so cached bytecode is reused only when
        // all three match. For example, output built with reloading off is not reused when
        // reloading is on.
        return CachingPolicy.keyOnFlags(new boolean[] { Jboss7Plugin.EJB_RELOADING_ENABLED,
                JBoss7VersionUtil.isWildFly8orNewer(cp), JBoss7VersionUtil.isJboss630e(cp) });
    }
}
