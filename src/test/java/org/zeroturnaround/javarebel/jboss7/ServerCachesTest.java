/*
 * Checks what a reloaded-class event, fired through TestServer.reloaded as the agent fires it,
 * removes from the server's caches. Each test builds its cache entries first, keeps the objects it
 * got, fires the event and compares the next lookup with them. assertNotSame shows that an entry
 * was dropped and rebuilt, and assertSame shows that it was kept. The last two tests drive
 * CleanupReflectionIndexProcessor and the EL factory cache directly, without a class event.
 */
package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.reflect.ClassIndex;
import org.jboss.as.server.deployment.reflect.ClassReflectionIndex;
import org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor;
import org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex;
import org.jboss.marshalling.reflect.SerializableClassRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;

import starter.ServerRunner;
import testapp.bank.Account;
import testapp.bank.Savings;

/**
 * A class event drops what WildFly 8.2.1 caches for the class: its reflection index (with the
 * same Method objects after the rebuild), ClassIndex methods (its own and its subclasses') and
 * marshalling data; the EL factory cache takes nothing more for a class loader the server has cleared.
 */
@RunWith(ServerRunner.class)
public class ServerCachesTest {
  /**
   * The (Class, DeploymentReflectionIndex) constructor is opened with getDeclaredConstructor and
   * setAccessible, so the call works whatever its access. Each call makes a new ClassIndex bound
   * to the given index, so a test can hold it and see whether its cached method set is replaced.
   */
  private static ClassIndex classIndex(Class<?> klass, DeploymentReflectionIndex index) throws Exception {
    Constructor<ClassIndex> classIndexOf = ClassIndex.class.getDeclaredConstructor(Class.class, DeploymentReflectionIndex.class);
    classIndexOf.setAccessible(true);
    return classIndexOf.newInstance(klass, index);
  }

  @Test
  public void classEventDropsTheCachedDataOfTheClass() throws Exception {
    // A new index for each test, so no entries from another test can affect the identity checks.
    DeploymentReflectionIndex index = DeploymentReflectionIndex.create();
    // Taken before the event, so that it can be compared with the entry the index builds
    // afterwards.
    ClassReflectionIndex<Account> reflection = index.getClassIndex(Account.class);
    ClassIndex classIndex = classIndex(Account.class, index);
    // Kept by reference: the later checks need the very set cached before the event.
    Set<Method> methods = classIndex.getClassMethods();
    // lookup can't run on Java 17 (SerializableClass needs sun.reflect.ReflectionFactory): its cache is filled as lookup does
    Map<ClassLoader, Map<Class<?>, Object>> marshalling = TestServer.field(SerializableClassRegistry.getInstance(), "registry");
    // An empty map under Account's loader is enough, because the final assertion only asks whether
    // the event removed that loader's key.
    marshalling.put(Account.class.getClassLoader(), new ConcurrentHashMap<Class<?>, Object>());

    TestServer.reloaded(Account.class);

    // A lookup after the event builds a new ClassReflectionIndex, because the old one was dropped.
    ClassReflectionIndex<Account> rebuilt = index.getClassIndex(Account.class);
    assertNotSame(reflection, rebuilt);
    // The rebuilt index is a new object, but it returns the same Method instance for deposit(int),
    // so Method objects held from before the event still match.
    assertSame(reflection.getMethod(void.class, "deposit", int.class), rebuilt.getMethod(void.class, "deposit", int.class));
    // The ClassIndex recomputed its method set: it is a new set, but the next assertion shows it
    // holds the same methods.
    assertNotSame(methods, classIndex.getClassMethods());
    assertEquals(methods, classIndex.getClassMethods());
    assertFalse(marshalling.containsKey(Account.class.getClassLoader()));
  }

  @Test
  public void superclassEventDropsTheClassIndexOfASubclassOnly() throws Exception {
    // Both ClassIndex objects share one reflection index, so only the class event decides which
    // cached method set is dropped.
    DeploymentReflectionIndex index = DeploymentReflectionIndex.create();
    ClassIndex account = classIndex(Account.class, index);
    ClassIndex savings = classIndex(Savings.class, index);
    Set<Method> accountMethods = account.getClassMethods();

    // The event for Savings, the subclass, must leave Account's cached set untouched, as the next
    // assertion checks.
    TestServer.reloaded(Savings.class);
    assertSame(accountMethods, account.getClassMethods());
    // Read after Savings' own event, so the comparison below reflects only the event for Account,
    // the superclass.
    Set<Method> savingsMethods = savings.getClassMethods();
    TestServer.reloaded(Account.class);
    // The superclass event dropped the subclass's set, so a new one was built.
    assertNotSame(savingsMethods, savings.getClassMethods());
  }

  @Test
  public void cleanupKeepsTheReflectionIndexForARerunButEmptiesIt() throws Exception {
    DeploymentUnit unit = Deployments.unit("bank.war");
    DeploymentReflectionIndex index = unit.getAttachment(Attachments.REFLECTION_INDEX);
    ClassReflectionIndex<Account> reflection = index.getClassIndex(Account.class);

    // Runs the cleanup step as at the end of deployment, with the unit's phase context.
    new CleanupReflectionIndexProcessor().deploy(Deployments.phaseContext(unit));

    // The same index object stays attached, so a rerun of the phases finds it.
    assertSame(index, unit.getAttachment(Attachments.REFLECTION_INDEX));
    // Its entries were emptied: the next lookup builds a new class index.
    assertNotSame(reflection, index.getClassIndex(Account.class));
  }

  @Test
  public void elFactoryCacheTakesNothingForAClearedClassLoader() throws Exception {
    // Loaded by name and called through reflection with a null target, as its methods are used
    // statically here.
    Class<?> cache = Class.forName("org.jboss.el.cache.FactoryFinderCache");
    Method add = cache.getMethod("addCacheEntry", ClassLoader.class, String.class, String.class);
    Method clear = cache.getMethod("clearClassLoader", ClassLoader.class);
    Method find = cache.getMethod("loadImplementationClassName", String.class, ClassLoader.class);
    // A loader with no URLs and no parent, unique to this test, so entries made for other loaders
    // cannot affect the lookups.
    ClassLoader app = new URLClassLoader(new URL[0], null);
    add.invoke(null, app, "javax.el.ExpressionFactory", "bank.OldFactory");
    // Before the loader is cleared, the cache stores the entry and returns it.
    assertEquals("bank.OldFactory", find.invoke(null, "javax.el.ExpressionFactory", app));

    // After clearClassLoader, the same add for that loader is not kept, so the lookup returns
    // null.
    clear.invoke(null, app);
    add.invoke(null, app, "javax.el.ExpressionFactory", "bank.OldFactory");
    assertNull(find.invoke(null, "javax.el.ExpressionFactory", app));
  }
}
