package com.eldanex.toolkit.exception;

/**
 * All purpose Toolkit Exception used to indicate a function has failed.  If we
 * originated from a java or system exception, we will hold the original exception as
 * the cause.  We provide two message strings (debug and display), indicating
 * if the method is caused by the error.  Note we will repackage an exception in a ToolkitException
 * in order to add our own message.
 *
 *
 */

public class ToolkitException extends Exception {

	private String _debug = null;
	private String _display = null;

	/**
	 * Creates a new <code>ToolkitException</code> instance
	 * with a debug message.
	 *
	 * @param debug a <code>String</code>
	 */
	public ToolkitException (String debug) {
		super();
		_debug = debug;
	}

	/** Creates a new <code>ToolkitException</code> instance
	 * with a base exception.  Without own messages, the base exception's
	 * message is used.
	 *
	 * @param e an <code>Exception</code>
	 */
	public ToolkitException (Exception e) {
		// super(e) records e as the cause. A null e leaves no cause, and getLocalizedMessage then
		// falls back to fixed text.
		super(e);
	}

	/**
	 * Constructor with a base exception and new debug and display strings.
	 *
	 * @param e an <code>Exception</code>
	 * @param msg the display <code>String</code>
	 * @param debug a <code>String</code>
	 */
	public ToolkitException (Exception e, String msg, String debug) {
		// Both messages are optional. Any that is null falls through to the next source in
		// getLocalizedMessage.
		super(e);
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
	public Exception getBaseException()  { return (Exception)super.getCause(); }

	/**
	 * Get the underlying debug message
	 *
	 * @return a <code>String</code>
	 */
	public String getDebugMessage() { return _debug; }


	/**
	 * Overridden so that callers of getMessage see the display or debug text rather than
	 * Throwable's own message built from the cause.
	 */
	public String getMessage() { return getLocalizedMessage(); }

	/**
	 * Get the Display message
	 *
	 * @return a <code>String</code>
	 */
	public String getLocalizedMessage() {
		// Order is display message, then debug message, then the cause's message. With no cause,
		// or a cause that is this exception, a fixed text is returned, so this never returns null
		// by itself.
		if (_display != null) { return _display; }
		else if (_debug != null) { return _debug; }
		else if  (super.getCause() == null || super.getCause() == this) { return "Unknow error"; }
		else { return super.getCause().getLocalizedMessage(); }
	}
}
