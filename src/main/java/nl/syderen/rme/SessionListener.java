/*
 * Prints a line to standard output each time a session is created or destroyed.
 */
package nl.syderen.rme;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent evt) {
		System.out.println("SESSION CREATED");
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent evt) {
		System.out.println("SESSION DESTROYED");
	}

}
