/*
 * Renders an HTTP 403 page telling the user they lack permission, with a heading, a description
 * and a logout button. `_jspService` first filters request methods, then sets the status and
 * writes fixed HTML around expression-language values. It calls three helpers that each render one
 * Spring `MessageTag` lookup from a handler pool. That pool is created in `_jspInit` and released
 * in `_jspDestroy`, so `_jspInit` must run before any request. A helper returning true means its
 * tag asked to skip the rest of the page, and `_jspService` then stops writing at once.
 */
package org.apache.jsp.webui.templates.body;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceDirectives;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.owasp.encoder.Encode;

/**
 * JSP to render when a user is trying to access a link without the proper
 * permissions.
 */
public final class accessDenied_jsp extends HttpJspBase implements JspSourceDependent, JspSourceImports,
        JspSourceDirectives {
    /**
     * Binds the expression-language function `e:forHtmlAttribute` to the OWASP
     * `Encode.forHtmlAttribute(String)` method. The script URL and base URL written below are
     * therefore encoded for use inside a double-quoted HTML attribute.
     */
    private static final ProtectedFunctionMapper forHtmlAttributeMapper = ProtectedFunctionMapper
            .getMapForFunction("e:forHtmlAttribute",
                    Encode.class, "forHtmlAttribute", new Class[] { java.lang.String.class });
    private static final jakarta.servlet.jsp.JspFactory jspFactory = jakarta.servlet.jsp.JspFactory.getDefaultFactory();
    /**
     * This field is not assigned anywhere in this class, so `getDependants` returns null.
     */
    private static java.util.Map<java.lang.String, java.lang.Long> dependants;
    /**
     * A `LinkedHashSet` keeps the three packages in insertion order; capacity 4 fits them without
     * resizing.
     */
    private static final java.util.Set<java.lang.String> importPackages = new java.util.LinkedHashSet<>(4);
    private static final java.util.Set<java.lang.String> importClasses;

    static {
        importPackages.add("jakarta.servlet");
        importPackages.add("jakarta.servlet.http");
        importPackages.add("jakarta.servlet.jsp");
        // Left null, so `getClassImports` reports null rather than an empty set.
        importClasses = null;
    }

    public java.util.Map<java.lang.String, java.lang.Long> getDependants() {
        return dependants;
    }

    public java.util.Set<java.lang.String> getPackageImports() {
        return importPackages;
    }

    public java.util.Set<java.lang.String> getClassImports() {
        return importClasses;
    }

    /**
     * False means an expression naming something that is not found is not an error. For example, a
     * missing `config` entry is coerced to an empty string in the charset attribute instead of
     * failing the page.
     */
    public boolean getErrorOnELNotFound() {
        return false;
    }

    /**
     * Declared `volatile` so the double-checked locking below never hands a thread a partly
     * published factory.
     */
    private volatile jakarta.el.ExpressionFactory expressionFactory;

    /**
     * Built lazily on first call: the outer null check skips the lock once the field is set. The
     * inner check stops two threads that both saw null from each fetching it.
     */
    public jakarta.el.ExpressionFactory _jsp_getExpressionFactory() {
        if (expressionFactory == null) {
            synchronized (this) {
                if (expressionFactory == null) {
                    expressionFactory = jspFactory.getJspApplicationContext(getServletConfig().getServletContext())
                            .getExpressionFactory();
                }
            }
        }
        return expressionFactory;
    }

    private volatile org.apache.tomcat.InstanceManager instanceManager;

    /**
     * Same double-checked pattern as the expression factory. This getter is called by every
     * helper's cleanup, so the first helper to finish triggers the lookup.
     */
    public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
        if (instanceManager == null) {
            synchronized (this) {
                if (instanceManager == null) {
                    instanceManager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
                }
            }
        }
        return instanceManager;
    }

    /**
     * Shared by all requests to this page and null until `_jspInit` runs; the three helpers borrow
     * from it and return handlers to it.
     */
    private org.apache.jasper.runtime.TagHandlerPool messageCodeTagPool;

    public void _jspInit() {
        messageCodeTagPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    public void _jspDestroy() {
        messageCodeTagPool.release();
    }

    public void _jspService(final jakarta.servlet.http.HttpServletRequest request,
                            final jakarta.servlet.http.HttpServletResponse response)
            throws java.io.IOException, jakarta.servlet.ServletException {

        // Error dispatches skip the method check, so a failed request forwarded here still renders
        // whatever its method. For example, a `PUT` routed to the error page is not turned into a
        // 405.
        if (!jakarta.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
            final java.lang.String _jspx_method = request.getMethod();
            // `OPTIONS` gets only the `Allow` header and an empty body, never the 403 page.
            if ("OPTIONS".equals(_jspx_method)) {
                response.setHeader("Allow", "GET, HEAD, POST, OPTIONS");
                return;
            }
            // Any other method, such as `DELETE`, gets 405 with the same `Allow` header and no
            // page output.
            if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
                response.setHeader("Allow", "GET, HEAD, POST, OPTIONS");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                        "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
                return;
            }
        }

        final jakarta.servlet.jsp.PageContext pageContext;
        jakarta.servlet.jsp.JspWriter out = null;
        jakarta.servlet.jsp.JspWriter _jspx_out = null;
        jakarta.servlet.jsp.PageContext _jspx_page_context = null;

        try {
            response.setContentType("text/html;charset=UTF-8");
            // Arguments: no error page URL, no session required, a 102400-byte buffer, and
            // autoflush on.
            pageContext = jspFactory.getPageContext(this, request, response,
                    null, false, 102400, true);
            _jspx_page_context = pageContext;
            pageContext.getServletContext();
            pageContext.getServletConfig();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\n\n\n\n");
            // Setting the status after a write still works because the text above sits in the 100
            // KB buffer and the response is not yet committed.
            response.setStatus(403);
            out.write("\n\n");
            out.write("<script id=\"AccessDeniedScriptOne\" type=\"text/javascript\"\n        src=\"");
            // `themeUrl` is looked up by resource path, and the result is attribute-encoded before
            // it lands in `src`.
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/accessDenied.js'])}", java.lang.String.class, (jakarta.servlet.jsp.PageContext) _jspx_page_context, forHtmlAttributeMapper));
            out.write("\" charset=\"");
            // The script's charset attribute comes from the `config` map entry
            // `dravanix.encoding.default`.
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", java.lang.String.class, (jakarta.servlet.jsp.PageContext) _jspx_page_context, null));
            out.write("\"></script>\n\n<div class=\"main-content-width-max\" align=\"center\">\n  <div class=\"main-content-width-fix\" align=\"left\">\n\n    <h1>");
            // A true result means skip the page: return without writing the closing markup, while
            // the `finally` block still releases the page context.
            if (this.renderAccessDeniedMessage(_jspx_page_context))
                return;
            out.write("</h1>\n    <div id=\"push\"></div>\n    ");
            if (this.renderDescriptionMessage(_jspx_page_context))
                return;
            out.write("<br/>\n    <div id=\"push\"></div>\n    <div class=\"row\" id=\"buttons\">\n      <div id=\"push\"></div>\n      <div class=\"offset-lg-5 col-lg-2\">\n        <a class=\"btn btn-primary btn-lg w-100\"\n           href=\"");
            out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(baseUrl)}", java.lang.String.class, (jakarta.servlet.jsp.PageContext) _jspx_page_context, forHtmlAttributeMapper));
            // The logout link is the encoded `baseUrl` followed by a fixed logout path.
            out.write("/j_spring_security_logout\">");
            if (this.renderLogoutMessage(_jspx_page_context))
                return;
            out.write("</a>\n      </div>\n    </div>\n\n  </div>\n</div>\n");
        } catch (java.lang.Throwable t) {
            // A `SkipPageException` ends the page quietly; every other throwable goes through the
            // cleanup below.
            if (!(t instanceof jakarta.servlet.jsp.SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    try {
                        // A committed response cannot be reset, so buffered output is flushed.
                        // Otherwise the partial HTML is discarded so error handling starts from an
                        // empty body.
                        if (response.isCommitted()) {
                            out.flush();
                        } else {
                            out.clearBuffer();
                        }
                    } catch (java.io.IOException ignored) {
                    }
                if (_jspx_page_context != null) {
                    _jspx_page_context.handlePageException(t);
                } else {
                    // Without a page context there is no page-level handler, so the throwable is
                    // wrapped and thrown to the container.
                    throw new ServletException(t);
                }
            }
        } finally {
            // Runs on every path, including the early returns after `SKIP_PAGE` and the
            // method-check exits before any page context exists.
            jspFactory.releasePageContext(_jspx_page_context);
        }
    }

    /**
     * Borrows a `MessageTag` from the pool, sets code `accessDenied` with no parent tag, and runs
     * its start and end phases, which write the resolved text to the current output. Returns true
     * only when `doEndTag` asks to skip the page.
     */
    private boolean renderAccessDeniedMessage(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {

        _jspx_page_context.getOut();
        final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_005f0 = (org.springframework.web.servlet.tags.MessageTag) messageCodeTagPool
                .get(org.springframework.web.servlet.tags.MessageTag.class);
        boolean _jspx_th_spring_message_005f0_reused = false;
        try {
            _jspx_th_spring_message_005f0.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_005f0.setParent(null);
            _jspx_th_spring_message_005f0.setCode("accessDenied");
            // Counts bodies pushed for this tag; the start and end calls here push none, so it
            // stays 0 and the catch loop pops nothing.
            final int[] _jspx_push_body_count_spring_005fmessage_005f0 = new int[]{0};
            try {
                _jspx_th_spring_message_005f0.doStartTag();
                if (_jspx_th_spring_message_005f0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                    return true;
                }
            } catch (final Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_005fmessage_005f0[0]-- > 0)
                    _jspx_page_context.popBody();
                // The exception is passed to the tag's `doCatch`, which decides whether to rethrow
                // it; `doFinally` then runs whether or not an exception occurred.
                _jspx_th_spring_message_005f0.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_005f0.doFinally();
            }
            // Only reached on normal completion. After a skip-page return or an exception, the
            // reused flag stays false, so the handler is released through the instance manager
            // instead of going back to the pool.
            messageCodeTagPool.reuse(_jspx_th_spring_message_005f0);
            _jspx_th_spring_message_005f0_reused = true;
        } finally {
            JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_005f0, _jsp_getInstanceManager(),
                    _jspx_th_spring_message_005f0_reused);
        }

        return false;
    }

    /**
     * Same borrow, run and release steps as `renderAccessDeniedMessage`, using message code
     * `accessDenied.description`. The text is written between the heading and the line break.
     */
    private boolean renderDescriptionMessage(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {

        _jspx_page_context.getOut();
        final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_005f1 = (org.springframework.web.servlet.tags.MessageTag) messageCodeTagPool
                .get(org.springframework.web.servlet.tags.MessageTag.class);
        boolean _jspx_th_spring_message_005f1_reused = false;
        try {
            _jspx_th_spring_message_005f1.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_005f1.setParent(null);
            _jspx_th_spring_message_005f1.setCode("accessDenied.description");
            final int[] _jspx_push_body_count_spring_005fmessage_005f1 = new int[]{0};
            try {
                _jspx_th_spring_message_005f1.doStartTag();
                if (_jspx_th_spring_message_005f1.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                    return true;
                }
            } catch (final Throwable _jspx_exception) {
                // Pops any bodies pushed during this tag's run so the writer is back at the page
                // level before `doCatch` runs.
                while (_jspx_push_body_count_spring_005fmessage_005f1[0]-- > 0)
                    _jspx_page_context.popBody();
                _jspx_th_spring_message_005f1.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_005f1.doFinally();
            }
            // Returns the handler to the pool only when it finished normally.
            messageCodeTagPool.reuse(_jspx_th_spring_message_005f1);
            _jspx_th_spring_message_005f1_reused = true;
        } finally {
            JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_005f1, _jsp_getInstanceManager(),
                    _jspx_th_spring_message_005f1_reused);
        }

        return false;
    }

    /**
     * Same steps again with message code `logout`, writing the button label inside the logout
     * link.
     */
    private boolean renderLogoutMessage(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {

        _jspx_page_context.getOut();
        final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_005f2 = (org.springframework.web.servlet.tags.MessageTag) messageCodeTagPool
                .get(org.springframework.web.servlet.tags.MessageTag.class);
        boolean _jspx_th_spring_message_005f2_reused = false;
        try {
            _jspx_th_spring_message_005f2.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_005f2.setParent(null);
            _jspx_th_spring_message_005f2.setCode("logout");
            final int[] _jspx_push_body_count_spring_005fmessage_005f2 = new int[]{0};
            try {
                _jspx_th_spring_message_005f2.doStartTag();
                // A skip-page result here ends output before the closing `</a>` and the container
                // markup are written.
                if (_jspx_th_spring_message_005f2.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                    return true;
                }
            } catch (final Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_005fmessage_005f2[0]-- > 0)
                    _jspx_page_context.popBody();
                _jspx_th_spring_message_005f2.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_005f2.doFinally();
            }
            messageCodeTagPool.reuse(_jspx_th_spring_message_005f2);
            _jspx_th_spring_message_005f2_reused = true;
        } finally {
            // Runs even after the early return, so the borrowed handler is always either pooled or
            // released.
            JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_005f2, _jsp_getInstanceManager(),
                    _jspx_th_spring_message_005f2_reused);
        }

        return false;
    }
}
