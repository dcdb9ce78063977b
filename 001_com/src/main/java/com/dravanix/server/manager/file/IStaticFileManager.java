/*
 * Loads, reads, saves and copies static files such as uploaded images.
 */
package com.dravanix.server.manager.file;

import com.dravanix.model.IStaticFile;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

public interface IStaticFileManager {

    /**
     * @param name of the file to load
     * @return the file or null if Not found
     */
    IStaticFile getStaticFileByName(String name);

    /**
     * Turns an uploaded multipart image into a static file; reading the upload can throw
     * IOException.
     */
    IStaticFile readImage(MultipartFile multipartFile) throws IOException;

    /**
     * Save file in storage and reference it in repo
     *
     * @return the saved file ref
     */
    IStaticFile save(IStaticFile staticFile);

    /**
     * Copy a file and set a new name for the copy
     * @param newFileName name of the copied file
     * @return the newly created file
     */
    IStaticFile copyFile(String newFileName);
}
