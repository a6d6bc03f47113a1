package testapp.bank;

import java.io.Serializable;

/** An application class the tests "change" (fire class events for) and index. */
public class Account implements Serializable {
  private int balance;

  public void deposit(int amount) {
    balance += amount;
  }

  void init() {
  }
}
