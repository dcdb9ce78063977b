/*
 * One readable resource found by a resolver, for example a template file bundled on the classpath:
 * its file name, where it lives, and its content as a stream.
 */
package com.dravanix.resolver;

import java.io.IOException;
import java.io.InputStream;

public interface IResource {

    /**
     * The file name without any folder, for example 'LoginDisclaimer_en.txt'.
     */
    String getName();

    /**
     * The full location of the resource, for messages.
     */
    String getAbsolutePath();

    /**
     * A new stream over the content; the caller closes it.
     */
    InputStream openInputStream() throws IOException;
}
