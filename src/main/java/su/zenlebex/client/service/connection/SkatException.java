/*
 * Checked exception type carrying an optional message and nothing else.
 */
package su.zenlebex.client.service.connection;

public class SkatException extends Exception {
	
	public SkatException() {
		super();
	}
	
	public SkatException(String message) {
		super(message);
	}

}
