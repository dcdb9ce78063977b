/*
 * Tests build a CustomHandlerExceptionResolver by hand, with one JacksonJsonHttpMessageConverter
 * over the application's JsonMapper for JSON and HTML, and call resolveException directly with a
 * mock request. The REST case parses the written body. The browser case follows the redirect URL
 * into the message page, rendered through MessagePageTest.show on a logged-in MockMvc.
 */
package com.dravanix.server.spring.web.handler;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.server.manager.report.ReportBuildBusyException;
import com.dravanix.webui.controller.MessageController.MessageView;
import com.dravanix.webui.controller.MessagePageTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Exceptions thrown by MVC handlers, resolved by the resolver as the web configuration builds it
 * (one JSON converter over the managed mapper, for JSON and HTML): a REST call gets 400 with an
 * error body carrying the incident id, a browser call goes to the message page.
 */
class CustomHandlerExceptionResolverTest extends IntegrationTest {

    @Autowired
    private JsonMapper jsonMapper;

    @Autowired
    private WebApplicationContext context;

    private MockHttpServletResponse resolve(MockHttpServletRequest request, Exception exception) {
        // Built anew for each call, over the application's JsonMapper, so the body is written with
        // the same mapper the test uses to read it.
        var jsonConverter = new JacksonJsonHttpMessageConverter(jsonMapper);
        jsonConverter.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON, MediaType.TEXT_HTML));
        var resolver = new CustomHandlerExceptionResolver(new HttpMessageConverter<?>[] {jsonConverter});
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The handler is null, and a non-null result shows the resolver took the exception instead
        // of passing it on.
        assertThat(resolver.resolveException(request, response, null, exception)).isNotNull();
        return response;
    }

    @Test
    void aRestCallGetsTheErrorBodyWithTheIncidentId() throws Exception {
        MockHttpServletResponse response = resolve(new MockHttpServletRequest("GET", "/api/2/user"),
                new IllegalStateException("boom"));

        assertThat(response.getStatus()).isEqualTo(400);
        JsonNode error = jsonMapper.readTree(response.getContentAsString()).get("error");
        // The incident id has the 36-character shape of a lowercase UUID with dashes.
        assertThat(error.get("uuid").asString()).matches("[0-9a-f-]{36}");
        assertThat(error.get("error").asString()).isEqualTo("IllegalStateException");
        assertThat(error.get("message").asString()).isEqualTo("boom");
        assertThat(error.get("uri").asString()).isEqualTo("/api/2/user");
    }

    @Test
    void aBrowserCallIsSentToTheMessagePage() throws Exception {
        var mockMvc = LoggedIn.mockMvc(context);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/webui/admin/listConfig.html");
        // The Accept header that prefers text/html is what makes this a browser call.
        request.addHeader("Accept", "text/html,*/*;q=0.8");

        // The second message variable joins the incident id and the exception message, as in
        // "<uuid>: boom".
        MessageView error = MessagePageTest.show(mockMvc, resolve(request, new IllegalStateException("boom")).getRedirectedUrl());
        assertThat(error.getTitle()).isEqualTo("message.title.exception");
        assertThat(error.getMessageVars()).hasSize(2);
        assertThat(error.getMessageVars().get(1)).matches("[0-9a-f-]{36}: boom");

        // ReportBuildBusyException gets its own title and no message variables, unlike the generic
        // exception above.
        MessageView busy = MessagePageTest.show(mockMvc, resolve(request, new ReportBuildBusyException("busy")).getRedirectedUrl());
        assertThat(busy.getTitle()).isEqualTo("report.generation.busy.title");
        assertThat(busy.getMessageVars()).isEmpty();
    }
}
