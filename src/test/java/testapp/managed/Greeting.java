package testapp.managed;

import javax.annotation.ManagedBean;

/** A managed bean of the test deployments. */
@ManagedBean("greeting")
public class Greeting {
  public String greet() {
    return "hello";
  }
}
