/*
 * Checks the message page end to end. RedirectUtil builds a redirect whose query parameter m
 * carries a token. show takes that token out, requests the page with it, and reads the MessageView
 * the controller put in the model. A MockMvc is built through LoggedIn before each test, and the
 * user page tests also use show to read the message behind any redirect. A token with one altered
 * character, a properly encoded token whose link is a script URL, and text that is no token all
 * come back as the page-not-found message.
 */
package com.dravanix.webui.controller;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.dravanix.IntegrationTest;
import com.dravanix.webui.controller.MessageController.Message;
import com.dravanix.webui.controller.MessageController.MessageView;
import com.dravanix.webui.util.RedirectUtil;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The message page: a message sent there by RedirectUtil comes back through MessageController and
 * is framed by the main template; anything else shows the page-not-found message.
 */
public class MessagePageTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // Built from the shared web context through LoggedIn before each test, so every test
        // starts with its own MockMvc.
        mockMvc = LoggedIn.mockMvc(context);
    }

    /**
     * Follows a redirect to the message page and answers the message shown there.
     */
    public static MessageView show(MockMvc mockMvc, String redirectedUrl) throws Exception {
        // Only the m parameter is read from the redirect, so host and path don't matter; the
        // relative URLs built in the tampering test work as well.
        String token = UriComponentsBuilder.fromUriString(redirectedUrl).build().getQueryParams().getFirst("m");
        MvcResult result = mockMvc.perform(get("/webui/message.html").queryParam("m", token)).andReturn();
        // The page renders by forwarding to the main template, so the message is read from the
        // model and not from response content.
        assertThat(result.getResponse().getForwardedUrl()).isEqualTo("/webui/templates/main.jsp");
        // The model's message attribute holds the decoded MessageView, or the page-not-found view
        // when the token is refused, as the tampering test shows.
        return (MessageView) result.getModelAndView().getModel().get("message");
    }

    @Test
    void aMessageRedirectedToIsShownWithItsLinkAndVariables() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        RedirectUtil.redirectToMessagePage(new MockHttpServletRequest(), response, Message.SIGNUP_SUCCESSFUL, "/login",
                List.of("alice@example.org"));
        // The redirect is absolute, built on the mock request's host localhost, and the message
        // travels in it only as the token.
        assertThat(response.getRedirectedUrl()).startsWith("http://localhost/webui/message.html?m=");

        MessageView shown = show(mockMvc, response.getRedirectedUrl());

        assertThat(shown.getTitle()).isEqualTo("message.title.signUp.successful");
        assertThat(shown.getText()).isEqualTo("message.text.signUp.successful");
        assertThat(shown.getType()).isZero();
        // The relative link /login comes back made absolute against the same host.
        assertThat(shown.getOkLink()).isEqualTo("http://localhost/login");
        assertThat(shown.getMessageVars()).containsExactly("alice@example.org");
    }

    @Test
    void aTamperedTokenOrAScriptLinkShowsPageNotFound() throws Exception {
        String token = MessageController.encode(MessageView.from(Message.LOGOUT_SUCCESSFUL, "/login", List.of()));
        // a character inside the token (the last one may carry only unused bits)
        int at = token.length() / 2;
        // Putting B in place of an A, and A in place of anything else, always changes that
        // character, so the tampered token differs from the encoded one at exactly one position.
        String tampered = token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
        // Encoded by the controller itself, so only the link it carries, not the token's
        // integrity, can make it be refused.
        String scriptLink = MessageController.encode(MessageView.from(Message.LOGOUT_SUCCESSFUL, "javascript:alert(1)", List.of()));

        // The third value was never encoded, and all three must fall back to the same page.
        for (String m : List.of(tampered, scriptLink, "not-a-token")) {
            MessageView shown = show(mockMvc, "/webui/message.html?m=" + m);
            assertThat(shown.getTitle()).as(m).isEqualTo("message.title.404");
            // The fallback view links to the inbox instead of any link carried in the token.
            assertThat(shown.getOkLink()).isEqualTo("/secumails/inbox");
        }
    }

    @Test
    void comingFromTheMessagePageGoesToLogin() throws Exception {
        // With the message page itself as referer and no m parameter, the page is expected to
        // redirect instead of rendering.
        MvcResult result = mockMvc.perform(get("/webui/message.html").header("referer", "http://localhost/webui/message.html?m=x"))
                .andReturn();

        assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("http://localhost/login");
    }
}
