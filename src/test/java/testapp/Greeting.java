package testapp;

import javax.servlet.http.HttpServlet;

/** A servlet as deployed. */
public class Greeting extends HttpServlet {
}
