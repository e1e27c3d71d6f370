/*
 * A subclass supplies onResult. params is a raw List, so receivers cast its elements themselves.
 */
package app.support;

import java.util.List;

/**
 * Receives the server's reply to one numbered request: the result, or an error name with its
 * parameters.
 */
public abstract class CommandCallback {

	public abstract void onResult(String result, String error, List params);
}
