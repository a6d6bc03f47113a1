package testapp;

/** A business interface of the test application. */
public interface Greeter {
  String greet(String name);
}
