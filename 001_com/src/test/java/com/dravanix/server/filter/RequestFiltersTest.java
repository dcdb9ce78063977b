/*
 * Unit tests that build three servlet filters by hand, with no Spring context, and run mock
 * requests through them. handle() puts a filter in front of an anonymous HttpServlet inside a
 * MockFilterChain; the servlet records the parameter map it receives in seenParameters, so a test
 * can see both what the filter changed and whether the request got through at all. The XSS filter
 * gets a whitelist of parameters and a blacklist of name characters, the redirect filter gets a
 * map from legacy paths to new ones, and the body-limit filter gets its release flag from a
 * MockEnvironment.
 */
package com.dravanix.server.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.server.filter.xss.XssFilter;
import com.dravanix.server.util.xss.XssProtector;
import com.dravanix.webui.filter.RedirectFilter;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The XSS, redirect and body-limit filters, built with the settings the filter chain proxy and the
 * filter configuration give them.
 */
class RequestFiltersTest {

    /**
     * Holds the parameter map the servlet last received; it stays null while no request has
     * reached the servlet. The servlet is an anonymous class, so it writes through this reference.
     */
    private final AtomicReference<Map<String, String[]>> seenParameters = new AtomicReference<>();

    private MockHttpServletResponse handle(Filter filter, MockHttpServletRequest request) throws Exception {
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                seenParameters.set(req.getParameterMap());
            }
        };
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain passes the request to the filter first and reaches the servlet only if the
        // filter calls on.
        new MockFilterChain(servlet, filter).doFilter(request, response);
        return response;
    }

    private static XssFilter xssFilter() {
        // "message" is the one parameter left unescaped; a parameter name that contains any of the
        // blacklisted strings is refused.
        return new XssFilter("xssFilter", new XssProtector(), Set.of("message"),
                Set.of("\"", ",", "'", "<![CDATA[<]]>", "<![CDATA[>]]>"));
    }

    @Test
    void xssFilterEscapesMarkupOutsideTheWhitelistAndRefusesBlacklistedNames() throws Exception {
        MockHttpServletRequest clean = new MockHttpServletRequest("POST", "/webui/form.html");
        clean.addParameter("name", "<script>alert('x')</script> & co");
        clean.addParameter("message", "<b>hi</b>");
        assertThat(handle(xssFilter(), clean).getStatus()).isEqualTo(200);
        // For example, <, > and ' become &lt;, &gt; and &#39;, while the ampersand is left as it
        // is.
        assertThat(seenParameters.get().get("name")).containsExactly("&lt;script&gt;alert(&#39;x&#39;)&lt;/script&gt; & co");
        assertThat(seenParameters.get().get("message")).containsExactly("<b>hi</b>");

        // Reset so that a null afterwards proves the refused request never reached the servlet.
        seenParameters.set(null);
        MockHttpServletRequest blacklisted = new MockHttpServletRequest("POST", "/webui/form.html");
        // The name contains a single quote, one of the blacklisted strings, so the request is
        // refused with 400.
        blacklisted.addParameter("a'b", "1");
        MockHttpServletResponse response = handle(xssFilter(), blacklisted);
        assertThat(response.getStatus()).isEqualTo(400);
        assertThat(response.getErrorMessage()).isEqualTo("Invalid parameter name");
        assertThat(seenParameters.get()).isNull();
    }

    private MockHttpServletResponse redirect(String path, String query) throws Exception {
        RedirectFilter filter = new RedirectFilter("redirectFilter");
        // A "*" in a key matches one path segment, and {1} and {2} in the target take the first
        // and second matched segments.
        filter.setRedirectMap(Map.of(
                "/webui/login.html", "/login",
                "/webui/inbox.html", "/secumails/inbox",
                "/download/*", "/secumails/download?deliveryUuid={1}",
                "/download/*/*", "/secumails/download?deliveryUuid={1}&signupToken={2}"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setQueryString(query);
        return handle(filter, request);
    }

    @Test
    void legacyPathsAreRedirectedToTheirNewPages() throws Exception {
        assertThat(redirect("/webui/login.html", null).getRedirectedUrl()).isEqualTo("http://localhost/login");
        assertThat(redirect("/webui/inbox.html", "folder=2").getRedirectedUrl())
                .isEqualTo("http://localhost/secumails/inbox?folder=2");
        assertThat(redirect("/download/d-1", null).getRedirectedUrl())
                .isEqualTo("http://localhost/secumails/download?deliveryUuid=d-1");
        // For example, /download/d-1/t-2 with the query lang=de keeps the incoming query first and
        // then fills in the placeholders, giving lang=de&deliveryUuid=d-1&signupToken=t-2.
        assertThat(redirect("/download/d-1/t-2", "lang=de").getRedirectedUrl())
                .isEqualTo("http://localhost/secumails/download?lang=de&deliveryUuid=d-1&signupToken=t-2");

        // A path that is not in the map is not redirected and passes on to the servlet.
        MockHttpServletResponse other = redirect("/secumails/inbox", null);
        assertThat(other.getRedirectedUrl()).isNull();
        assertThat(seenParameters.get()).isNotNull();
    }

    private static MockHttpServletResponse limited(boolean enabled, String path, String contentType, long length,
            String transferEncoding) throws Exception {
        // The filter's on/off switch is the release flag, read from the mock environment under
        // RELEASE_FLAG.
        var filter = new RequestBodyLimitFilter(new ReleaseFlagResolver(
                new MockEnvironment().withProperty(RequestBodyLimitFilter.RELEASE_FLAG, String.valueOf(enabled))));
        // The anonymous subclass reports the given content length without any body being sent; -1
        // stands for an unknown length.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path) {
            @Override
            public long getContentLengthLong() {
                return length;
            }
        };
        request.setContentType(contentType);
        if (transferEncoding != null) {
            request.addHeader("Transfer-Encoding", transferEncoding);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // Returns null when the request was passed on to the chain, and the response only when the
        // filter answered it itself.
        return chain.getRequest() == null ? response : null;
    }

    @Test
    void requestBodiesAreLimitedByPathAndFraming() throws Exception {
        long mib = 1_048_576L;
        // For /api/2/mail, 21 MiB is refused with 413 while exactly 20 MiB passes, so 20 MiB is
        // the largest body allowed on that path.
        assertThat(limited(true, "/api/2/mail", "application/json", 21 * mib, null).getStatus()).isEqualTo(413);
        // A chunked body with no declared length is refused with 411.
        assertThat(limited(true, "/api/2/mail", "application/json", -1, "chunked").getStatus()).isEqualTo(411);
        // On this path, a multipart body of only 10 bytes is still refused with 415.
        assertThat(limited(true, "/webui/other.html", "multipart/form-data; boundary=x", 10, null).getStatus())
                .isEqualTo(415);
        // The content type is matched regardless of case ("Multipart"), and for this static-file
        // path 6 MiB is already over the limit.
        assertThat(limited(true, "/api/2/secuform/7/staticfile/background", "Multipart/form-data", 6 * mib, null)
                .getStatus()).isEqualTo(413);
        // passed on: a streamed upload of any size, a small body, and everything while the flag is off
        assertThat(limited(true, "/datarooms/upload/file", "multipart/form-data", 500 * mib, null)).isNull();
        // 20 MiB on the same mail path, which passes.
        assertThat(limited(true, "/api/2/mail", "application/json", 20 * mib, null)).isNull();
        // With the flag off, even a 500 MiB multipart body on the path that refused multipart
        // above is passed on.
        assertThat(limited(false, "/webui/other.html", "multipart/form-data", 500 * mib, null)).isNull();
    }
}
