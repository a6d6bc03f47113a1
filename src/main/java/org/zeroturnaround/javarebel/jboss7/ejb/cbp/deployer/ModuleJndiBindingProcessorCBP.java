/*
 * Patches a deployment processor so that JNDI bindings are registered per component and can be
 * redone selectively during a reload. deploy is instrumented to remember the current component
 * class, taken from getComponentDescription or loaded from getClassName, and its addJndiBinding
 * calls are routed to __jrAddJndiBinding with that class appended. __jrAddJndiBinding logs errors
 * around jrAddJndiBinding, a copy of the original method with an extra Class parameter. That copy
 * collects services added with JrReRegister values and registers state cleaners for them after its
 * body returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ModuleJndiBindingProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.util");

        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        ctClass.addField(CtField.make("private final static Logger jrLog = LoggerFactory.getLogger(\"" + "JBoss7-EJB" + "\");", ctClass));
        // A missing class or dependency is logged and yields null rather than an exception, which
        // makes the addJndiBinding replacement fall back to the original call.
        ctClass.addMethod(CtNewMethod.make(
                "private static Class jrLoadClass(ClassLoader cl, String name) {" +
                "   try {" +
                "    return cl.loadClass(name);" +
                "  } catch (ClassNotFoundException e) {" +
                "  } catch (NoClassDefFoundError e) {" +
                "  }" +
                "  jrLog.info(\"Loading of {} failed in {}\", name, MiscUtil.identityToString(cl));" +
                "  return null;" +
                "}", ctClass));

        CtMethod addJndiBinding = ctClass.getDeclaredMethod("addJndiBinding");
        // The copy is taken before deploy or jrAddJndiBinding is instrumented, so it holds the
        // original body, and addParameter appends the Class as the last parameter.
        CtMethod jrAddJndiBinding = CtNewMethod.copy(addJndiBinding, "jrAddJndiBinding", ctClass, null);
        jrAddJndiBinding.addParameter(cp.get(Class.class.getName()));
        // Copied after the parameter was added, so it has the same signature as jrAddJndiBinding.
        // Its body is replaced below, so later edits to jrAddJndiBinding do not reach it.
        CtMethod newJrAddJndiBinding = CtNewMethod.copy(jrAddJndiBinding, "__jrAddJndiBinding", ctClass, null);
        ctClass.addMethod(jrAddJndiBinding);
        ctClass.addMethod(newJrAddJndiBinding);

        // $$ forwards all arguments, including the appended Class. A failing binding is logged
        // instead of propagating out of deploy.
        newJrAddJndiBinding.setBody(
                "try {" +
                "  jrLog.trace(\"registering JNDI component: {}\", $2.getName());" +
                "  jrAddJndiBinding($$);" +
                "} catch(Exception e) {" +
                "  jrLog.error(\"can't register JNDI component\", e);" +
                "}");

        CtMethod deploy = ctClass.getDeclaredMethod("deploy");
        deploy.addLocalVariable("jrComponentClass", cp.get(Class.class.getName()));
        // Reset on each deploy entry so that the addJndiBinding replacement sees null until a
        // component class has been captured.
        deploy.insertBefore("jrComponentClass = null;");
        deploy.instrument(new ExprEditor() {
            boolean first = true;
            public void edit(MethodCall m)
            throws CannotCompileException {
                // Captures the class from the receiver of getComponentDescription, not from the
                // returned description.
                if ("getComponentDescription".equals(m.getMethodName())) {
                    m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  jrComponentClass = $0.getComponentClass();" +
                            "}");
                // The first addJndiBinding call is only made when no reload is in progress.
                } else if(first && "addJndiBinding".equals(m.getMethodName())){
                    m.replace("if(!" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
                            "  $_ = $proceed($$);" +
                            "}");
                    // Only the first addJndiBinding call in bytecode order gets the plain reload
                    // guard. The flag makes every later call fall through to the final branch.
                    first = false;
                } else if ("getClassName".equals(m.getMethodName())) {
                    // The module local of deploy supplies the class loader, and the loaded class
                    // overwrites any class captured earlier.
                    m.replace("$_ = $proceed($$);" +
                            "jrComponentClass = jrLoadClass(module.getClassLoader(), $_);");
                } else if ("getClassByName".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            "if ($_ == null) {" +
                            "  jrLog.warn(\"ClassInfo missing for {}\", $1);" +
                            "}");
                } else if ("isConcreteClass".equals(m.getMethodName())) {
                         // A null ClassInfo, such as one getClassByName just warned about, is
                         // treated as not concrete instead of being passed on.
                         m.replace("if ($1 == null) {" +
                                "  $_ = false;" +
                                "} else {" +
                                "  $_ = $proceed($$);" +
                                "}");
                } else if ("hasConcreteSubclass".equals(m.getMethodName())) {
                    m.replace("if ($2 == null) {" +
                            "  $_ = false;" +
                            "} else {" +
                            "  $_ = $proceed($$);" +
                            "}");
                } else if ("addJndiBinding".equals(m.getMethodName())) {
                    // On a first deploy every component is bound. During a reload only components
                    // whose class name isComponentChanged reports are rebound. Without a class,
                    // the original call runs unchanged.
                    m.replace("if (jrComponentClass != null) {" +
                            "  if (!" + JBoss7Reloader.class.getName() + ".isReloadInProgress(phaseContext.getDeploymentUnit()) ||" +
                            "      " + JBoss7Reloader.class.getName() + ".isComponentChanged(phaseContext.getDeploymentUnit(), jrComponentClass.getName())) {" +
                            "    __jrAddJndiBinding($$, jrComponentClass);" +
                            "  }" +
                            "} else {" +
                            "  jrLog.warn(\"addJndiBinding target class missing for {}\", $2);" +
                            "  $_ = $proceed($$);" +
                            "}");
                }
            }
        });

        // Collects re-registerable services added by jrAddJndiBinding and registers state cleaners for them.
        jrAddJndiBinding.addLocalVariable("serv", cp.get(List.class.getName()));
        // The parameter index is computed from the copy's parameter count, so it always names the
        // appended Class; for example a four-parameter original gives "$5".
        jrAddJndiBinding.addLocalVariable("reloadAble", cp.get(Boolean.TYPE.getName()));
        jrAddJndiBinding.insertBefore("serv = new ArrayList();" +
             "reloadAble =  ReloaderFactory.getInstance().isReloadableClass($" + jrAddJndiBinding.getParameterTypes().length + ");");
        jrAddJndiBinding.instrument(new ExprEditor() {
            public void edit(MethodCall m)
                    throws CannotCompileException {
                if ("addService".equals(m.getMethodName())) {
                    // Each JrReRegister value is flagged for registration, but its service name is
                    // collected only when the component class is reloadable.
                    m.replace("if ($2 instanceof JrReRegister) {" +
                              "  if (reloadAble) {" +
                              "    serv.add($1);" +
                              "  }" +
                              "  ((JrReRegister)$2).setRegister(true);" +
                              "}" +
                            "$_ = $proceed($$);");
                }
            }
        });
        // Runs only when the body returns normally. The third parameter supplies the deployment
        // unit, whose registry resolves each collected name to its controller.
        jrAddJndiBinding.insertAfter("for (int i = 0; i < serv.size(); i++) {" +
                "  " + JBoss7Reloader.class.getName() + ".registerStateCleaner($3.getDeploymentUnit(), $" + jrAddJndiBinding.getParameterTypes().length + ", " +
                "     $3.getDeploymentUnit().getServiceRegistry().getService((ServiceName)serv.get(i)));" +
                "}");
    }
}
