/*
 * Streams a delivery's files to a web browser: the request names the delivery, the response
 * carries a single file as it is or several files as one ZIP archive.
 */
package com.dravanix.server.manager.download;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public interface IWebDownloadManager {

    void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException;
}
