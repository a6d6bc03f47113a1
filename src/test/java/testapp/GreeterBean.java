package testapp;

/** A bean of the test application with one view, Greeter. */
public class GreeterBean implements Greeter {
  public String greet(String name) {
    return "Hello " + name;
  }
}
