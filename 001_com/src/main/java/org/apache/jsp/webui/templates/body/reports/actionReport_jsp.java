/*
 * Renders the action report page body: it links the report stylesheets and script, puts the page
 * link and total count on a hidden element, prints a localized title and description, then shows
 * either an empty-list notice or a table of events, and ends by including the pager template.
 * _jspService writes the markup and calls one helper per tag, and each helper borrows a handler
 * from a per-tag pool that _jspInit creates and _jspDestroy releases. A helper returns true only
 * when its tag asked to skip the rest of the page, and every caller then returns at once. Values
 * such as themeUrl, link, totalCount, items and layout are read through EL from the page context,
 * and most text bound for HTML goes through the encoder functions mapped in the static
 * initializer. The expression factory and instance manager are created lazily, once per servlet
 * instance, and shared by all requests.
 */
package org.apache.jsp.webui.templates.body.reports;

import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.tagext.BodyTag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.owasp.encoder.Encode;
import org.springframework.web.servlet.tags.MessageTag;

public final class actionReport_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports,
                 org.apache.jasper.runtime.JspSourceDirectives {

    /**
     * Each mapper binds the EL function prefixes that one group of expressions calls, so an
     * expression is evaluated with the mapper that holds exactly the functions it names.
     */
    private static ProtectedFunctionMapper forHtmlAttributeFunctions;
    private static ProtectedFunctionMapper forHtmlFunctions;
    private static ProtectedFunctionMapper timestampFunctions;
    private static ProtectedFunctionMapper shortStringFunctions;

    static {
        // A single-function map is enough for expressions that call only e:forHtmlAttribute or
        // only e:forHtml.
        forHtmlAttributeFunctions = ProtectedFunctionMapper.getMapForFunction("e:forHtmlAttribute", Encode.class, "forHtmlAttribute", new Class[] {String.class});
        forHtmlFunctions = ProtectedFunctionMapper.getMapForFunction("e:forHtml", Encode.class, "forHtml", new Class[] {String.class});

        // The timestamp cell nests webui:formatTimestamp inside e:forHtml, so this mapper has to
        // hold both functions.
        timestampFunctions = ProtectedFunctionMapper.getInstance();
        timestampFunctions.mapFunction("e:forHtml", Encode.class, "forHtml", new Class[] {String.class});
        // formatTimestamp is bound with a long parameter, so EL coerces event.createdDate to a
        // number before the call.
        timestampFunctions.mapFunction("webui:formatTimestamp", WebuiTools.class, "formatTimestamp", new Class[] {long.class});

        // Used by the description cell, which shortens the text with getShortString and then
        // HTML-encodes the result.
        shortStringFunctions = ProtectedFunctionMapper.getInstance();
        shortStringFunctions.mapFunction("e:forHtml", Encode.class, "forHtml", new Class[] {String.class});
        shortStringFunctions.mapFunction("webui:getShortString", WebuiTools.class, "getShortString", new Class[] {String.class, int.class});
    }

    /**
     * Shared factory that hands out and takes back the per-request PageContext and supplies the
     * application context that holds the EL expression factory.
     */
    private static final jakarta.servlet.jsp.JspFactory _jspxFactory =
            jakarta.servlet.jsp.JspFactory.getDefaultFactory();

    /**
     * Tag library resources this page depends on, each with a timestamp, returned as is by
     * getDependants.
     */
    private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

    static {
        _jspx_dependants = new java.util.LinkedHashMap<>(2);
        _jspx_dependants.put("uri:jakarta.tags.core", Long.valueOf(1664453510000L));
        _jspx_dependants.put("uri:jakarta.tags.core!/META-INF/c.tld", Long.valueOf(1664446278000L));
    }

    /**
     * Package imports reported through getPackageImports; getClassImports reports null because no
     * single classes are listed.
     */
    private static final java.util.Set<java.lang.String> _jspx_imports_packages;

    private static final java.util.Set<java.lang.String> _jspx_imports_classes;

    static {
        _jspx_imports_packages = new java.util.LinkedHashSet<>(4);
        _jspx_imports_packages.add("jakarta.servlet");
        _jspx_imports_packages.add("jakarta.servlet.http");
        _jspx_imports_packages.add("jakarta.servlet.jsp");
        _jspx_imports_classes = null;
    }

    /**
     * Both fields are volatile so the double-checked locking in the getters below publishes a
     * fully built object to every request thread.
     */
    private volatile jakarta.el.ExpressionFactory _el_expressionfactory;
    private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

    public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
        return _jspx_dependants;
    }

    public java.util.Set<java.lang.String> getPackageImports() {
        return _jspx_imports_packages;
    }

    public java.util.Set<java.lang.String> getClassImports() {
        return _jspx_imports_classes;
    }

    /**
     * Returning false means an EL identifier that resolves to nothing is not treated as an error
     * while the page renders.
     */
    public boolean getErrorOnELNotFound() {
        return false;
    }

    /**
     * Lazy, thread-safe creation: the first null check skips the lock on every later call, and the
     * second check inside the lock stops two threads that both saw null from creating the factory
     * twice.
     */
    public jakarta.el.ExpressionFactory _jsp_getExpressionFactory() {
        if (_el_expressionfactory == null) {
            synchronized (this) {
                if (_el_expressionfactory == null) {
                    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
                }
            }
        }
        return _el_expressionfactory;
    }

    /**
     * Built the same way as the expression factory; every tag helper passes it to releaseTag,
     * which uses it to dispose of handlers that were not returned to their pool.
     */
    public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
        if (_jsp_instancemanager == null) {
            synchronized (this) {
                if (_jsp_instancemanager == null) {
                    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
                }
            }
        }
        return _jsp_instancemanager;
    }

    /**
     * One pool per tag and attribute combination; the MessageTag pool is shared by all seven
     * message helpers, which is safe because each handler goes back to the pool before the next
     * one is taken.
     */
    private TagHandlerPool _jspx_tagPool_spring_message_nobody;
    private TagHandlerPool _jspx_tagPool_c_choose;
    private TagHandlerPool _jspx_tagPool_c_when_test;
    private TagHandlerPool _jspx_tagPool_c_otherwise;
    private TagHandlerPool _jspx_tagPool_c_forEach_var_items;

    /**
     * The pools must exist before the first request, since every tag helper calls get on them
     * without checking for null.
     */
    public void _jspInit() {
        _jspx_tagPool_spring_message_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_otherwise = TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_c_forEach_var_items = TagHandlerPool.getTagHandlerPool(getServletConfig());
    }

    /**
     * Lets each pool release the handlers it still holds when the servlet is taken out of service.
     */
    public void _jspDestroy() {
        _jspx_tagPool_spring_message_nobody.release();
        _jspx_tagPool_c_choose.release();
        _jspx_tagPool_c_when_test.release();
        _jspx_tagPool_c_otherwise.release();
        _jspx_tagPool_c_forEach_var_items.release();
    }

    /**
     * Handles one request: checks the HTTP method, sets up the page context and writer, writes the
     * page in document order, then routes any failure to the page error handling and always gives
     * the page context back.
     */
    public void _jspService(final jakarta.servlet.http.HttpServletRequest request, final jakarta.servlet.http.HttpServletResponse response)
        throws java.io.IOException, jakarta.servlet.ServletException {

        // Error dispatches skip the method check, so an error forwarded from a request with any
        // method can still render this page.
        if (!jakarta.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
            final java.lang.String _jspx_method = request.getMethod();
            // OPTIONS gets only the Allow header with an empty body, and no page context is ever
            // created for it.
            if ("OPTIONS".equals(_jspx_method)) {
                response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
                return;
            }
            // Any method other than GET, POST or HEAD gets a 405 with the same Allow header, for
            // example a PUT or DELETE.
            if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
                response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
                return;
            }
        }

        jakarta.servlet.jsp.PageContext pageContext = null;
        jakarta.servlet.jsp.JspWriter out = null;
        jakarta.servlet.jsp.JspWriter _jspx_out = null;

        try {
            response.setContentType("text/html;charset=UTF-8");
            // No error page URL, a session is needed, a 102400-byte buffer and auto-flush on, so a
            // large table spills to the client in chunks instead of failing when the buffer fills.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 102400, true);
            final jakarta.servlet.ServletContext application = pageContext.getServletContext();
            final jakarta.servlet.ServletConfig config = pageContext.getServletConfig();
            final jakarta.servlet.http.HttpSession session = pageContext.getSession();
            out = pageContext.getOut();
            // Keeps the top-level writer so the catch block can clear or flush the real response
            // buffer even if a tag left a nested body writer active.
            _jspx_out = out;

            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n");
            out.write("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            // The stylesheet URLs are looked up by key in the themeUrl map and written without
            // encoding, unlike the script URL below.
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${themeUrl['/resources/css/reports.css']}", java.lang.String.class, pageContext, null));
            out.write("\">\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${themeUrl['/resources/css/actionReport.css']}", java.lang.String.class, pageContext, null));
            out.write("\">\n<div id=\"actionReportData\" hidden\n     data-page-link=\"");
            // Page link and total count go out as attribute-encoded data attributes on a hidden
            // element; nothing here reads them, they are only markup.
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link['actionReport'])}", java.lang.String.class, pageContext, forHtmlAttributeFunctions));
            out.write("\"\n     data-total-count=\"");
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(totalCount)}", java.lang.String.class, pageContext, forHtmlAttributeFunctions));
            out.write("\"></div>\n<script id=\"ActionReportScriptOne\" type=\"text/javascript\"\n        src=\"");
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/actionReport.js'])}", java.lang.String.class, pageContext, forHtmlAttributeFunctions));
            out.write("\" charset=\"");
            // The script charset comes from the 'dravanix.encoding.default' key of the config
            // attribute and is written without encoding.
            out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", java.lang.String.class, pageContext, null));
            out.write("\"></script>\n<h2>\n  <strong>\n    ");
            // A true result means a tag asked to skip the rest of the page; returning here still
            // runs the finally block that releases the page context.
            if (_jspx_meth_spring_message_0(pageContext)) {
                return;
            }
            out.write("\n  </strong>\n</h2>\n<p>\n  ");
            if (_jspx_meth_spring_message_1(pageContext)) {
                return;
            }
            out.write("\n</p>\n");
            // Writes either the empty-list notice or the event table, depending on totalCount.
            if (_jspx_meth_c_choose_0(pageContext)) {
                return;
            }
            out.write('\n');
            out.write('\n');
            // The pager template path comes from layout.includes and is included without flushing
            // first; it is written after both branches, so it appears even when the list is empty.
            org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, (String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${layout.includes['pagerTemplate']}", java.lang.String.class, pageContext, null), out, false);
            out.write('\n');
        } catch (java.lang.Throwable t) {
            if (!(t instanceof jakarta.servlet.jsp.SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    try {
                        if (response.isCommitted()) {
                            out.flush();
                        } else {
                            out.clearBuffer();
                        }
                    } catch (java.io.IOException e) {}
                // With a page context the failure goes to its page exception handling; if
                // getPageContext itself failed, pageContext is still null and the failure is
                // wrapped in a ServletException instead.
                if (pageContext != null) pageContext.handlePageException(t);
                else throw new ServletException(t);
            }
        } finally {
            // Runs on every path, including the early returns for a skipped page, so the page
            // context always goes back to the factory.
            _jspxFactory.releasePageContext(pageContext);
        }
    }

    /**
     * Prints the localized report title: it borrows a MessageTag, sets its code and parent, runs
     * start and end, and returns the handler to the pool only when the tag ends normally.
     */
    private boolean _jspx_meth_spring_message_0(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_0 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_0_reused = false;
        try {
            _jspx_th_spring_message_0.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_0.setParent(null);
            _jspx_th_spring_message_0.setCode("reports.global.action.report.title");
            // The push count stays zero because this tag has no body; the unwinding loop in the
            // catch block therefore pops nothing.
            final int[] _jspx_push_body_count_spring_message_0 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_0 = _jspx_th_spring_message_0.doStartTag();
                // Returning true here skips the reuse below, so releaseTag sees reused as false
                // and disposes of the handler instead of pooling it.
                if (_jspx_th_spring_message_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_0[0]-- > 0) out = _jspx_page_context.popBody();
                // The failure is handed to the tag's doCatch, and doFinally always runs afterward
                // so the tag can reset its state.
                _jspx_th_spring_message_0.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_0.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_0);
            _jspx_th_spring_message_0_reused = true;
        } finally {
            // Runs on every exit; a handler that reached reuse is left to the pool, any other is
            // disposed of through the instance manager.
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_0, _jsp_getInstanceManager(), _jspx_th_spring_message_0_reused);
        }
        return false;
    }

    /**
     * Same sequence as the title helper, printing the localized report description under the
     * heading.
     */
    private boolean _jspx_meth_spring_message_1(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_1 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_1_reused = false;
        try {
            _jspx_th_spring_message_1.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_1.setParent(null);
            _jspx_th_spring_message_1.setCode("reports.global.action.report.description");
            final int[] _jspx_push_body_count_spring_message_1 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_1 = _jspx_th_spring_message_1.doStartTag();
                if (_jspx_th_spring_message_1.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_1[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_1.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_1.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_1);
            _jspx_th_spring_message_1_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_1, _jsp_getInstanceManager(), _jspx_th_spring_message_1_reused);
        }
        return false;
    }

    /**
     * Runs the choose block whose body calls the when and otherwise helpers in order; the choose
     * tag records whether a when matched, which is how the otherwise branch knows to render
     * nothing after a match.
     */
    private boolean _jspx_meth_c_choose_0(
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        final jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
        boolean _jspx_th_c_choose_0_reused = false;
        try {
            _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
            _jspx_th_c_choose_0.setParent(null);
            int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
            // The body runs at most once here, because doAfterBody ends the loop unless it returns
            // EVAL_BODY_AGAIN.
            if (_jspx_eval_c_choose_0 != jakarta.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                    out.write("\n  ");
                    if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
                        return true;
                    out.write("\n  ");
                    if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context))
                        return true;
                    out.write('\n');
                    int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            if (_jspx_th_c_choose_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
            _jspx_th_c_choose_0_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_choose_0, _jsp_getInstanceManager(), _jspx_th_c_choose_0_reused);
        }
        return false;
    }

    /**
     * Renders the empty-list notice table only when totalCount equals 0.
     */
    private boolean _jspx_meth_c_when_0(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        final jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
        boolean _jspx_th_c_when_0_reused = false;
        try {
            _jspx_th_c_when_0.setPageContext(_jspx_page_context);
            // The when tag reaches its enclosing choose through the parent link, so this must be
            // the choose handler passed in by the caller.
            _jspx_th_c_when_0.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
            // Under EL equality rules a count of 0 or "0" is true, while a null totalCount
            // compares unequal to 0, so a missing count falls through to the event table.
            _jspx_th_c_when_0.setTest((boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${totalCount == 0}", boolean.class, _jspx_page_context, null));
            int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
            if (_jspx_eval_c_when_0 != jakarta.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                    out.write("\n    <table class=\"welcomeMessage pagingTable actionreport-text-align-center\">\n      <tr class=\"empty\">\n        <td>\n          ");
                    if (_jspx_meth_spring_message_2(_jspx_th_c_when_0, _jspx_page_context))
                        return true;
                    out.write("\n        </td>\n      </tr>\n    </table>\n  ");
                    int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            if (_jspx_th_c_when_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
            _jspx_th_c_when_0_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_when_0, _jsp_getInstanceManager(), _jspx_th_c_when_0_reused);
        }
        return false;
    }

    /**
     * Prints the localized empty-list text inside the notice cell; the when handler is its parent.
     */
    private boolean _jspx_meth_spring_message_2(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_when_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_2 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_2_reused = false;
        try {
            _jspx_th_spring_message_2.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_2.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_when_0);
            _jspx_th_spring_message_2.setCode("basic.msg.empty_list_row");
            final int[] _jspx_push_body_count_spring_message_2 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_2 = _jspx_th_spring_message_2.doStartTag();
                if (_jspx_th_spring_message_2.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_2[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_2.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_2.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_2);
            _jspx_th_spring_message_2_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_2, _jsp_getInstanceManager(), _jspx_th_spring_message_2_reused);
        }
        return false;
    }

    /**
     * Renders the event table when no when branch matched: four localized header cells, then one
     * row per item from the loop helper.
     */
    private boolean _jspx_meth_c_otherwise_0(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        final jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
        boolean _jspx_th_c_otherwise_0_reused = false;
        try {
            _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
            _jspx_th_c_otherwise_0.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
            int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
            if (_jspx_eval_c_otherwise_0 != jakarta.servlet.jsp.tagext.Tag.SKIP_BODY) {
                do {
                    // The column header ids are fixed strings, and the message text inside each
                    // header comes from the message helpers below.
                    out.write("\n    <table id=\"events\" class=\"table table-striped table-hover pagingTable\">\n      <thead>\n      <tr>\n        <th id=\"userAddress\">\n          ");
                    if (_jspx_meth_spring_message_3(_jspx_th_c_otherwise_0, _jspx_page_context))
                        return true;
                    out.write("\n        </th>\n        <th id=\"eventName\">\n          ");
                    if (_jspx_meth_spring_message_4(_jspx_th_c_otherwise_0, _jspx_page_context))
                        return true;
                    out.write("\n        </th>\n        <th id=\"createdDate\">\n          ");
                    if (_jspx_meth_spring_message_5(_jspx_th_c_otherwise_0, _jspx_page_context))
                        return true;
                    out.write("\n        </th>\n        <th id=\"description\">\n          ");
                    if (_jspx_meth_spring_message_6(_jspx_th_c_otherwise_0, _jspx_page_context))
                        return true;
                    out.write("\n        </th>\n      </tr>\n      </thead>\n      <tbody>\n      ");
                    if (_jspx_meth_c_forEach_0(_jspx_th_c_otherwise_0, _jspx_page_context))
                        return true;
                    out.write("\n      </tbody>\n    </table>\n  ");
                    int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
                    if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                        break;
                } while (true);
            }
            if (_jspx_th_c_otherwise_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
            _jspx_th_c_otherwise_0_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_otherwise_0, _jsp_getInstanceManager(), _jspx_th_c_otherwise_0_reused);
        }
        return false;
    }

    /**
     * Header label for the user address column, from message code username.
     */
    private boolean _jspx_meth_spring_message_3(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_3 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_3_reused = false;
        try {
            _jspx_th_spring_message_3.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_3.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
            _jspx_th_spring_message_3.setCode("username");
            final int[] _jspx_push_body_count_spring_message_3 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_3 = _jspx_th_spring_message_3.doStartTag();
                if (_jspx_th_spring_message_3.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_3[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_3.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_3.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_3);
            _jspx_th_spring_message_3_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_3, _jsp_getInstanceManager(), _jspx_th_spring_message_3_reused);
        }
        return false;
    }

    /**
     * Header label for the event name column, from message code eventName.
     */
    private boolean _jspx_meth_spring_message_4(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_4 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_4_reused = false;
        try {
            _jspx_th_spring_message_4.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_4.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
            _jspx_th_spring_message_4.setCode("eventName");
            final int[] _jspx_push_body_count_spring_message_4 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_4 = _jspx_th_spring_message_4.doStartTag();
                if (_jspx_th_spring_message_4.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_4[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_4.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_4.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_4);
            _jspx_th_spring_message_4_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_4, _jsp_getInstanceManager(), _jspx_th_spring_message_4_reused);
        }
        return false;
    }

    /**
     * Header label for the created date column, from message code creationDate.
     */
    private boolean _jspx_meth_spring_message_5(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_5 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_5_reused = false;
        try {
            _jspx_th_spring_message_5.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_5.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
            _jspx_th_spring_message_5.setCode("creationDate");
            final int[] _jspx_push_body_count_spring_message_5 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_5 = _jspx_th_spring_message_5.doStartTag();
                if (_jspx_th_spring_message_5.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_5[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_5.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_5.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_5);
            _jspx_th_spring_message_5_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_5, _jsp_getInstanceManager(), _jspx_th_spring_message_5_reused);
        }
        return false;
    }

    /**
     * Header label for the description column, from message code description.
     */
    private boolean _jspx_meth_spring_message_6(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        MessageTag _jspx_th_spring_message_6 = (MessageTag) _jspx_tagPool_spring_message_nobody.get(MessageTag.class);
        boolean _jspx_th_spring_message_6_reused = false;
        try {
            _jspx_th_spring_message_6.setPageContext(_jspx_page_context);
            _jspx_th_spring_message_6.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
            _jspx_th_spring_message_6.setCode("description");
            final int[] _jspx_push_body_count_spring_message_6 = new int[] { 0 };
            try {
                @SuppressWarnings("unused")
int _jspx_eval_spring_message_6 = _jspx_th_spring_message_6.doStartTag();
                if (_jspx_th_spring_message_6.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_spring_message_6[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_spring_message_6.doCatch(_jspx_exception);
            } finally {
                _jspx_th_spring_message_6.doFinally();
            }
            _jspx_tagPool_spring_message_nobody.reuse(_jspx_th_spring_message_6);
            _jspx_th_spring_message_6_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_6, _jsp_getInstanceManager(), _jspx_th_spring_message_6_reused);
        }
        return false;
    }

    /**
     * Writes one table row per element of items, exposing each element as event while the row is
     * written.
     */
    private boolean _jspx_meth_c_forEach_0(
            final jakarta.servlet.jsp.tagext.JspTag _jspx_th_c_otherwise_0,
            final jakarta.servlet.jsp.PageContext _jspx_page_context)
            throws java.lang.Throwable {
        jakarta.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
        ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
        boolean _jspx_th_c_forEach_0_reused = false;
        try {
            _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
            _jspx_th_c_forEach_0.setParent((jakarta.servlet.jsp.tagext.Tag) _jspx_th_c_otherwise_0);
            _jspx_th_c_forEach_0.setVar("event");
            // items is evaluated through a value expression whose first argument is a location
            // label used in EL error messages; the result is passed to the tag as a plain Object.
            _jspx_th_c_forEach_0.setItems(
                    new org.apache.jasper.el.JspValueExpression("/webui/templates/body/reports/actionReport.jsp(52,6) '${items}'",
                            _jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(), "${items}", java.lang.Object.class)).getValue(_jspx_page_context.getELContext()));
            final int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
            try {
                // An empty or null items collection makes the tag skip its body, so a nonzero
                // totalCount with no items yields an empty tbody.
                int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
                if (_jspx_eval_c_forEach_0 != jakarta.servlet.jsp.tagext.Tag.SKIP_BODY) {
                    do {
                        out.write("\n        <tr>\n          <td>\n            ");
                        // userAddress and eventName are HTML-encoded before writing, so markup in
                        // stored event data is shown as text.
                        out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtml(event.userAddress)}", java.lang.String.class, _jspx_page_context, forHtmlFunctions));
                        out.write("\n          </td>\n          <td>\n            ");
                        out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtml(event.eventName)}", java.lang.String.class, _jspx_page_context, forHtmlFunctions));
                        out.write("\n          </td>\n          <td>\n            ");
                        // The timestamp is formatted first and the formatted text is then encoded.
                        out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtml(webui:formatTimestamp(event.createdDate))}", java.lang.String.class, _jspx_page_context, timestampFunctions));
                        out.write("\n          </td>\n          <td id=\"description\">\n            ");
                        // The description is cut with getShortString to 250 first and encoded
                        // after, so the cut can never fall inside an escape sequence added by the
                        // encoder.
                        out.write((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtml(webui:getShortString(event.description, 250))}", java.lang.String.class, _jspx_page_context, shortStringFunctions));
                        out.write("\n          </td>\n        </tr>\n      ");
                        // doAfterBody moves to the next element and returns EVAL_BODY_AGAIN while
                        // elements remain; any other result ends the loop.
                        int evalDoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
                        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
                            break;
                    } while (true);
                }
                if (_jspx_th_c_forEach_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) return true;
            } catch (java.lang.Throwable _jspx_exception) {
                while (_jspx_push_body_count_c_forEach_0[0]-- > 0) out = _jspx_page_context.popBody();
                _jspx_th_c_forEach_0.doCatch(_jspx_exception);
            } finally {
                _jspx_th_c_forEach_0.doFinally();
            }
            // Only a loop that ended normally puts its handler back into the pool.
            _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
            _jspx_th_c_forEach_0_reused = true;
        } finally {
            org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_forEach_0, _jsp_getInstanceManager(), _jspx_th_c_forEach_0_reused);
        }
        return false;
    }
}
