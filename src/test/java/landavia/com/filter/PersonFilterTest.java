/*
 * Starts an embedded Jetty server that serves src/main/webapp, then sends it raw HTTP requests.
 * The tests check that PersonFilter redirects requests without a login to /login and lets the
 * login page and assets through. They also check that a POST to /login stores the name and sets a
 * session cookie. Further tests check that ending a session removes its entry from pUserSession,
 * and that concurrent writes to that static map lose no entries.
 */
package landavia.com.filter;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersonFilterTest {
	/**
	 * Port 0 lets the operating system pick a free port, and start() reads the chosen port back
	 * into base.
	 */
	private static Server server = new Server(0);
	private static WebAppContext context = new WebAppContext("src/main/webapp", "/");
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection open(String path, String cookie, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects stay unfollowed so assertRedirect can see the 302 and its Location header
		// itself.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			// Writing a body makes HttpURLConnection send a POST, and the request goes out when a
			// response field is first read.
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return c;
	}

	private static void assertRedirect(HttpURLConnection c, String to) throws IOException {
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith(to));
	}

	private static String login(String name) throws IOException {
		HttpURLConnection c = open("/login", null, "username=" + name);
		assertRedirect(c, "/index.html");
		// Keeps only the name=value pair before the first ';', so JSESSIONID=abc.node0;Path=/
		// becomes JSESSIONID=abc.node0, ready to send back as a Cookie header.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	@Test
	public void filterRedirectsAllButLoginAndNoFilter() throws IOException {
		assertRedirect(open("/index.html", null, null), "/login");
		assertEquals(200, open("/login", null, null).getResponseCode());
		// A 404 rather than a 302 shows that the filter passed these paths on instead of
		// redirecting them.
		assertEquals(404, open("/style.css", null, null).getResponseCode());
		assertEquals(404, open("/favicon.ico", null, null).getResponseCode());
		PersonFilter filter = new PersonFilter();
		// The last '/' in /a/b/c is at index 4, and a string with no '/' gives -1.
		assertEquals(4, filter.getCharacterPosition("/", "/a/b/c"));
		assertEquals(-1, filter.getCharacterPosition("/", "abc"));
	}

	@Test
	public void loginOpensProtectedPageUnlessNameIsEmpty() throws IOException {
		assertEquals(200, open("/index.html", login("ann"), null).getResponseCode());
		assertRedirect(open("/index.html", login(""), null), "/login");
	}

	@Test
	public void sessionEndForgetsUser() throws IOException {
		String cookie = login("bob");
		// Splitting on '=' or '.' drops the cookie name and the node suffix, so
		// JSESSIONID=abc.node0 yields abc, the bare session id used as the map key.
		String id = cookie.split("[=.]")[1];
		assertEquals("bob", PersonFilter.pUserSession.get(id));
		context.getSessionHandler().invalidate(id);
		assertFalse(PersonFilter.pUserSession.containsKey(id));
	}

	@Test
	public void concurrentLoginsKeepEveryUser() throws InterruptedException {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final String prefix = "t" + t + "-";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) PersonFilter.pUserSession.put(prefix + i, "u");
			});
			threads[t].start();
		}
		for (Thread thread : threads) thread.join();
		// Four threads times 20000 distinct keys gives 80000. Counting only keys that start with t
		// sets aside entries other tests left in the same static map.
		assertEquals(80000, PersonFilter.pUserSession.keySet().stream().filter(k -> k.startsWith("t")).count());
	}
}
