/*
 * Checks the order in which both exception types build getMessage: display text first, then debug
 * text, then the cause's message.
 */
package com.eldanex.toolkit.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ToolkitExceptionTest {

    @Test
    public void messageIsDisplayThenDebugThenCauseThenFixedText() {
        Exception cause = new IllegalStateException("cause");
        assertEquals("display", new ToolkitException(cause, "display", "debug").getMessage());
        assertEquals("debug", new ToolkitException(cause, null, "debug").getMessage());
        assertEquals("cause", new ToolkitException(cause).getMessage());
        // The cause passed in is kept as the base exception.
        assertSame(cause, new ToolkitException(cause).getBaseException());
        // With a null cause, the checked type falls back to a fixed text, while the runtime type's
        // message is null.
        assertEquals("Unknow error", new ToolkitException((Exception) null).getMessage());

        assertEquals("display", new RuntimeToolkitException(cause, "display", "debug").getMessage());
        assertEquals("debug", new RuntimeToolkitException(cause, null, "debug").getMessage());
        assertEquals("cause", new RuntimeToolkitException(cause).getMessage());
        assertNull(new RuntimeToolkitException((Exception) null).getMessage());
    }
}
