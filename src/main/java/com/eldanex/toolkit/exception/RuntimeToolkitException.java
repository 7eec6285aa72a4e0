package com.eldanex.toolkit.exception;

/**
 * A Toolkit exception within the runtime environment.
 *
 * A RuntimeToolkitException can either occur as an Exception
 * or can occur on its own - therefore we will allow you to set
 * a debug and display String.
 *
 */

public class RuntimeToolkitException extends RuntimeException {

	/**
	 * The base exception is kept only here. super() gets no cause, so getCause() does not report
	 * it.
	 */
	private Exception _exception = null;
	private String _debug = null;
	private String _display = null;

	/**
	 * Creates a new <code>RuntimeToolkitException</code> instance
	 * with a debug message.
	 *
	 * @param debug a <code>String</code>
	 */
	public RuntimeToolkitException (String debug) {
		super();
		_debug = debug;
	}

	/** Creates a new <code>RuntimeToolkitException</code> instance
	 * with a base exception.  Without own messages, the base exception's
	 * message is used.
	 *
	 * @param e an <code>Exception</code>
	 */
	public RuntimeToolkitException (Exception e) {
		super();
		_exception = e;
	}

	/**
	 * Constructor with a base exception and new debug and display strings.
	 *
	 * @param e an <code>Exception</code>
	 * @param msg the display <code>String</code>
	 * @param debug a <code>String</code>
	 */
	public RuntimeToolkitException (Exception e, String msg, String debug) {
		super();
		_exception = e;
		_debug = debug;
		_display = msg;
	}

	/**
	 * Set the debug message for this exception.
	 *
	 * @param debug a <code>String</code>
	 */
	public void setDebugMessage(String debug) { _debug = debug; }

	/**
	 * Set the display message for this exception.
	 *
	 * @param display a <code>String</code>
	 */
	public void setDisplayMessage(String display) { _display = display; }

	/**
	 * Return the base exception if there is one
	 *
	 * @return an <code>Exception</code>
	 */
	public Exception getBaseException() { return _exception; }

	/**
	 * Get the underlying debug message
	 *
	 * @return a <code>String</code>
	 */
	public String getDebugMessage() { return _debug; }


	/**
	 * Both getMessage and getLocalizedMessage use the same order: display message, then debug
	 * message, then the base exception's message, then null.
	 */
	public String getMessage() { return getLocalizedMessage(); }

	/**
	 * Get the Display message
	 *
	 * @return a <code>String</code>
	 */
	public String getLocalizedMessage() {
		if (_display != null) { return _display; }
		else if (_debug != null) { return _debug; }
		else if (_exception != null) {
			// Null is possible here too when the base exception has no message.
			return _exception.getLocalizedMessage();
		}
		else return null;
	}

	
}
