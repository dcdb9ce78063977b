/*
 * Carries every failure the post-authentication checkers reported for one login, in checker
 * order, so the failure handler can answer all of them together.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.security.core.AuthenticationException;

@Getter
public class PostAuthenticationCollectionException extends AuthenticationException {

    private final List<PostAuthenticationCheckException> exceptions;

    public PostAuthenticationCollectionException(final List<PostAuthenticationCheckException> exceptions) {
        super("Post authentication checks failed: " + exceptions.stream()
                .map(e -> e.getClass().getSimpleName())
                .collect(Collectors.joining(", ")));
        this.exceptions = List.copyOf(exceptions);
    }
}
