/*
 * Gives REST upload managers the upload home directory, injected from the resource named
 * restUploadHome.
 */
package com.dravanix.server.manager.transfer;

import jakarta.annotation.Resource;

import java.nio.file.Path;

/**
 * Abstract super class of all REST upload managers.
 * 
 */
public abstract class AbstractRestUploadManager extends AbstractRestService {

    @Resource(name = "restUploadHome")
    protected Path restUploadHome;

}
