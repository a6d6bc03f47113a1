/*
 * Checks Jboss7Util.callPostConstruct on a subclass overriding a non-public @PostConstruct method:
 * private Base.init runs, the overridden Base.start is skipped, and Bean.start runs once after it.
 * CALLS is static and never cleared, so another test here would see these entries.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.junit.Test;

/** The @PostConstruct calls made for a bean the container injected again. */
public class Jboss7UtilTest {
  static final List<String> CALLS = new ArrayList<String>();

  static class Base {
    @PostConstruct
    private void init() {
      CALLS.add("Base.init");
    }

    @PostConstruct
    protected void start() {
      CALLS.add("Base.start");
    }
  }

  static class Bean extends Base {
    @PostConstruct
    protected void start() {
      CALLS.add("Bean.start");
    }
  }

  @Test
  public void nonPublicMethodsAreCalledOnceInTheirMostDerivedDeclaration() {
    Jboss7Util.callPostConstruct(new Bean());
    assertEquals("[Base.init, Bean.start]", CALLS.toString());
  }
}
