/*
 * Checked exception offering the four standard constructors: empty, message, message with cause,
 * and cause alone.
 */
package com.renretec.web;

public class WebDesktopException extends Exception {

    public WebDesktopException() {
    }

    public WebDesktopException(String message) {
        super(message);
    }

    public WebDesktopException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebDesktopException(Throwable cause) {
        super(cause);
    }

}
