package testapp;

import javax.jws.WebService;

/** A JAX-WS POJO endpoint that stays as deployed. */
@WebService
public class CiaoWs {
  public String greet() {
    return "Ciao";
  }
}
