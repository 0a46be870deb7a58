/*
 * Serves a one-field login form on GET. On POST it stores the submitted username in
 * PersonFilter.pUserSession under the caller's session id, then redirects to
 * PersonFilter.loginOkRedirect.
 */
package landavia.com.filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	response.setContentType("text/html;charset=UTF-8");
    	response.getWriter().print("<form method=\"post\"><input type=\"text\" name=\"username\"><input type=\"submit\" value=\"Login\"></form>");
    }
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	// getSession() creates a session when there is none, so a first POST still gets an id, and
    	// its cookie is set on the redirect response.
    	PersonFilter.pUserSession.put(request.getSession().getId(), request.getParameter("username"));
    	response.sendRedirect(PersonFilter.loginOkRedirect);
    }
}
