/*
 * Sends HTTP redirects to pages under the request's base URL, joining the parts with
 * PathUtil.mergePathParts. The message variant wraps a Message, its link url (also joined to the
 * base URL) and its parameters into a MessageView. It encodes that view with
 * MessageController.encode and redirects to /webui/message.html with the result in query parameter
 * m. Because sendRedirect is used, the response must not be committed yet, and an IOException
 * surfaces as IllegalArgumentException.
 */
package com.dravanix.webui.util;

import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.PathUtil;
import com.dravanix.webui.controller.MessageController;
import com.dravanix.webui.controller.MessageController.Message;
import com.dravanix.webui.controller.MessageController.MessageView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

@UtilityClass
@Log4j2
public class RedirectUtil {
    public static void redirectToMessagePage(HttpServletRequest request, HttpServletResponse response, Message message,
                                             String url) {
        // Delegates to the five-argument form with an empty, immutable parameter list.
        redirectToMessagePage(request, response, message, url, List.of());
    }

    public static void redirectToMessagePage(HttpServletRequest request, HttpServletResponse response, Message message,
                                             String url, List<String> parameters) {
        MessageView messageView = MessageView.from(message,
                PathUtil.mergePathParts(new String[]{RequestUtil.getBaseUrl(request), url}, false), parameters);

        redirectToPage(request, response, "/webui/message.html",
                Optional.of("%s=%s".formatted("m",
                        MessageController.encode(messageView))));
    }

    public static void redirectToPage(HttpServletRequest request, HttpServletResponse response, String targetSubPath,
                                      Optional<String> queryParameters) {
        String redirectUrl =
                PathUtil.mergePathParts(new String[]{RequestUtil.getBaseUrl(request), targetSubPath}, false);

        try {
            // The query string is appended after a single '?' exactly as given, with no encoding,
            // so Optional.of("m=abc") yields redirectUrl + "?m=abc". The debug log shows the URL
            // without the query.
            response.sendRedirect(queryParameters.map(q -> redirectUrl + "?" + q).orElse(redirectUrl));
            log.debug("Redirecting to '{}'", redirectUrl);
        } catch (IOException e) {
            // Wraps the checked IOException in an unchecked exception, so callers don't have to
            // declare it.
            throw new IllegalArgumentException("Could not send redirect to page ['" + redirectUrl + "']!", e);
        }
    }

    public static void redirectToPage(HttpServletRequest request, HttpServletResponse response, String targetSubPath) {
        redirectToPage(request, response, targetSubPath, Optional.empty());
    }
}
