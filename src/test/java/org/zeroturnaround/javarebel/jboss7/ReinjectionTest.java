package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jboss.as.ee.component.BasicComponent;
import org.jboss.as.ee.component.BasicComponentCreateService;
import org.jboss.as.ee.component.BasicComponentInstance;
import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.naming.ImmediateManagedReference;
import org.jboss.as.naming.ManagedReference;
import org.jboss.as.naming.ManagedReferenceFactory;
import org.jboss.invocation.InterceptorFactory;
import org.jboss.invocation.Interceptors;
import org.jboss.msc.value.ImmediateValue;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;

/**
 * After its class changes, an existing bean instance gets a newly injectable field on its next
 * call without being created again, and a field injected before keeps its value.
 */
@RunWith(ServerRunner.class)
public class ReinjectionTest {
  /** What the application's bindings give for each field now; null while a field has no binding. */
  static String name = "first";
  static String greeting;

  @Test
  public void existingInstanceGetsNewInjectionsAndKeepsOldOnes() throws Exception {
    ComponentConfiguration configuration = Deployments.bean(Deployments.unit("inject.jar"), "InjectedBean", "testapp.InjectedBean", false);
    Class<?> beanClass = configuration.getComponentClass();
    configuration.addPostConstructInterceptor(fieldInjection(beanClass.getDeclaredField("name")), 1);
    configuration.addPostConstructInterceptor(fieldInjection(beanClass.getDeclaredField("greeting")), 2);
    configuration.addPostConstructInterceptor(Interceptors.getTerminalInterceptorFactory(), 3);
    Method createComponent = BasicComponentCreateService.class.getDeclaredMethod("createComponent");
    createComponent.setAccessible(true);
    BasicComponent component = (BasicComponent) createComponent.invoke(new BasicComponentCreateService(configuration));
    component.start();

    Object bean = beanClass.newInstance();
    BasicComponentInstance instance = (BasicComponentInstance) component.createInstance(bean);
    Method greet = beanClass.getMethod("greet");
    assertEquals("null first", greet.invoke(bean));

    name = "second";
    greeting = "Hello";
    call(instance, greet);
    assertEquals("null first", greet.invoke(bean));

    TestServer.reloaded(beanClass);
    call(instance, greet);
    assertSame(bean, instance.getInstance());
    assertEquals("Hello first", greet.invoke(bean));
    assertEquals("{}", ServerRunner.loader().getFailures().toString());
  }

  /** The start of a call on the instance: the server asks it for the method's interceptor. */
  private static void call(BasicComponentInstance instance, Method method) {
    try {
      instance.getInterceptor(method);
    } catch (IllegalStateException e) {
      // the component has no interceptors of its own for the method
    }
  }

  /** The server's injection of a field from its binding, as the EE resource injection sets it up. */
  private static InterceptorFactory fieldInjection(final Field field) throws Exception {
    field.setAccessible(true);
    ManagedReferenceFactory binding = new ManagedReferenceFactory() {
      public ManagedReference getReference() {
        try {
          Field f = ReinjectionTest.class.getDeclaredField(field.getName());
          Object value = f.get(null);
          return value == null ? null : new ImmediateManagedReference(value);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    Constructor<?> ctor = Class.forName("org.jboss.as.ee.component.ManagedReferenceFieldInjectionInterceptorFactory").getDeclaredConstructors()[0];
    ctor.setAccessible(true);
    return (InterceptorFactory) ctor.newInstance(BasicComponentInstance.INSTANCE_KEY, field, new ImmediateValue<ManagedReferenceFactory>(binding), field, true);
  }
}
