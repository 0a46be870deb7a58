/*
 * Servlet filter that passes a request on when its last path segment equals the configured login
 * name, matches an exempt entry, or its session id maps to a non-empty value in the shared static
 * map, and otherwise redirects to the configured error location. Settings are loaded once by init
 * from a classpath properties file into static fields, which doFilter relies on. As a session
 * listener it drops a session's map entry when that session ends; nothing in this class adds
 * entries.
 */
package landavia.com.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class PersonFilter implements Filter,HttpSessionListener {
	/**
	 * Keyed by session id; a missing or empty value means not logged in. The synchronized wrapper
	 * lets request threads and session events share it.
	 */
	public static Map<String,String> pUserSession = Collections.synchronizedMap(new HashMap<String,String>());
	private static String login = "";
	private static String loginErrorRedirect = ""; 
	public static String loginOkRedirect = "";
	private static List<String> noFilter = new ArrayList<String>();
    public void destroy() {
        
    }
    public void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain chain) throws IOException, ServletException {
        
    	HttpServletRequest servletRequest =(HttpServletRequest)request; 
    	HttpServletResponse servletResponse =(HttpServletResponse)response; 
    	// getSession() creates a session when none exists, so a first-time visitor gets a fresh id
    	// with no map entry.
    	String session = servletRequest.getSession().getId();
    	
    	String servletPath = servletRequest.getServletPath();
    	String pathInfo = servletRequest.getPathInfo();
    	String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
    	// Keeps the leading slash: "/app/index.jsp" gives index 4 and url "/index.jsp", so
    	// configured names must include the slash. A path with no slash gives -1, clamped to 0,
    	// which keeps the whole path.
    	int startIndex = Math.max(path.lastIndexOf("/"), 0);
    	String url = path.substring(startIndex , path.length());
    	
    	if(login.equals(url)){
    		chain.doFilter(request,response);
    	}else if(filterName(noFilter,url)){
    		chain.doFilter(request,response);
    	}else if(pUserSession.get(session) == null || "".equals(pUserSession.get(session)) ){
    		servletResponse.sendRedirect(loginErrorRedirect);
    	}else{
    		chain.doFilter(request,response);
    	}
    }
    public boolean filterName(List<String> noFilter, String fileName){
    	int size = noFilter.size();
    	String name;
    	for(int i = 0; i < size; i++){
    		name = noFilter.get(i);
    		if(name.contains("*.")){
    			// For "*.css" the split yields "" and "css", and element 1 is the extension to
    			// compare.
    			String patternExtension = name.split("\\*.")[1];
    			String fileExtension = "";
    			try{
    				// "/a.min.js" yields "js". A name without a dot yields the whole name.
    				String[] fileNames = fileName.split("\\.");
    				fileExtension = fileNames[fileNames.length - 1];
    			}catch(Exception e){
    				fileExtension = "";
				}
    			if(patternExtension.equals(fileExtension)){
    				return true;
    			}
    		}else{
    			if(name.equals(fileName)){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    public void init(FilterConfig fConfig) throws ServletException {
        //初始化过滤器。在web容器中，只会执行一次
    	InputStream in = PersonFilter.class.getClassLoader().getResourceAsStream("filter.properties");
        Properties props = new Properties();
        try {
			props.load(in);
			in.close();
			login = props.getProperty("login");
			String noFilterProperty = props.getProperty("noFilter");
			// Entries are comma-separated and not trimmed, so spaces become part of a name.
			String[] noFilters = noFilterProperty.split(",");
			for(int i = 0;i< noFilters.length;i++){
				noFilter.add(noFilters[i]);
			}
			loginErrorRedirect = props.getProperty("loginErrorRedirect");
			loginOkRedirect = props.getProperty("loginOkRedirect");
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    // Returns the start index of the last match of regex in input, or -1 if none.
    public int getCharacterPosition(String regex,String input){
    	Matcher matcher = Pattern.compile(regex).matcher(input);
        int lastStart = -1;
        while(matcher.find()) {
        	lastStart = matcher.start();
        }    
        return lastStart;

    }
	@Override
	public void sessionCreated(HttpSessionEvent arg0) {
		
	}
	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		if (pUserSession.containsKey(se.getSession().getId())) {
			pUserSession.remove(se.getSession().getId());
		}
	}
	
}
