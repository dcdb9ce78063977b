/*
 * Points at a piece of content the server keeps, such as a log file, by its URI; a
 * ContentReferenceResolver turns it into something to read.
 */
package com.dravanix.content;

import java.net.URI;

public interface IContentReference {

    URI getUri();
}
