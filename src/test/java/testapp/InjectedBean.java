package testapp;

/** A bean of the test application with an injected field, and one that a change adds an injection for. */
public class InjectedBean {
  String name;
  String greeting;

  public String greet() {
    return greeting + " " + name;
  }
}
