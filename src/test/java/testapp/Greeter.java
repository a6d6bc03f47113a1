package testapp;

import javax.annotation.ManagedBean;

/** A managed bean of the test deployments. */
@ManagedBean("greeter")
public class Greeter {
  public String greet() {
    return "hello";
  }
}
