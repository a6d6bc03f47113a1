package testapp.bank;

/** An application class that appears in a rebel.xml source directory after deploy. */
public class Ledger {
}
