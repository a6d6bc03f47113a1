package testapp.bank;

/** An application class that inherits its methods from Account. */
public class Savings extends Account {
}
