package testapp;

import javax.jws.WebService;

/** A JAX-WS POJO endpoint that appears after deploy. */
@WebService
public class ByeWs {
  public String greet() {
    return "Bye";
  }
}
