package testapp;

import javax.servlet.http.HttpServlet;

/** A servlet declared after deploy. */
public class Hi extends HttpServlet {
}
