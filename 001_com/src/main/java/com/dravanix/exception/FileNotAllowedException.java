/*
 * Checked: thrown when a file may not be registered in a folder, because its name matches a
 * pattern of the filename blacklist or no unique name can be found for it there.
 */
package com.dravanix.exception;

public class FileNotAllowedException extends RegistrationException {

    private static final long serialVersionUID = 1L;

    public FileNotAllowedException(String message) {
        super(message);
    }
}
