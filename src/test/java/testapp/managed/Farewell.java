package testapp.managed;

import javax.annotation.ManagedBean;

/** A managed bean that a test adds to a deployed application. */
@ManagedBean("farewell")
public class Farewell {
  public String bye() {
    return "bye";
  }
}
