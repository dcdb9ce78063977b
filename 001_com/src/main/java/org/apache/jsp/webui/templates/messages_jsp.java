/*
 * Renders a hidden div whose data attributes carry 25 localized, HTML-escaped message strings,
 * then a script tag that loads messages.js from the theme URL map with a charset taken from the
 * config map. _jspService first screens the HTTP method, then obtains a PageContext and writes the
 * static markup, calling one private helper per data attribute. Each helper borrows a MessageTag
 * from the shared tag pool, sets its message key and escaping, runs its lifecycle, and returns it
 * to the pool. If a helper returns true, the page stops at once. _jspInit must create the pool
 * before any request, and _jspDestroy releases it.
 */
package org.apache.jsp.webui.templates;

import jakarta.servlet.ServletException;

public final class messages_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports,
                 org.apache.jasper.runtime.JspSourceDirectives {

    /**
     * Binds the EL function name e:forHtmlAttribute to Encode.forHtmlAttribute(String). It is
     * passed only to the script src evaluation in _jspService; the charset expression uses no
     * function, so it gets a null mapper.
     */
    private static final org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0 = org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("e:forHtmlAttribute", org.owasp.encoder.Encode.class, "forHtmlAttribute", new Class[] {java.lang.String.class});

  /**
   * A single factory shared by every instance. It hands out and takes back page contexts and
   * supplies the application context that the lazy expression-factory getter reads.
   */
  private static final jakarta.servlet.jsp.JspFactory _jspxFactory = jakarta.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Holds the tag library resources this page depends on, keyed by URI or path. The Long values
   * are stored exactly as written in the static block. The field is not final but is assigned only
   * there.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package imports that the runtime is told about through getPackageImports; filled once in the
   * static block and never changed afterwards.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Set to null in the static block, so getClassImports reports null rather than an empty set;
   * callers must tolerate a null result.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // The capacity of 3 matches the three entries put below, and LinkedHashMap keeps them in
    // insertion order for anyone who iterates the map.
    _jspx_dependants = new java.util.LinkedHashMap<java.lang.String,java.lang.Long>(3);
    _jspx_dependants.put("uri:http://www.springframework.org/tags", Long.valueOf(1795096517000L));
    _jspx_dependants.put("uri:http://www.springframework.org/tags!/META-INF/spring.tld", Long.valueOf(318207600000L));
    _jspx_dependants.put("/WEB-INF/taglib/java-encoder.tld", Long.valueOf(1795789865421L));
    // The capacity of 4 leaves room for the three package names added next; insertion order is
    // preserved.
    _jspx_imports_packages = new java.util.LinkedHashSet<>(4);
    _jspx_imports_packages.add("jakarta.servlet");
    _jspx_imports_packages.add("jakarta.servlet.http");
    _jspx_imports_packages.add("jakarta.servlet.jsp");
    // Deliberately null rather than an empty set; see getClassImports.
    _jspx_imports_classes = null;
  }

  /**
   * One pool serves all 25 message tags, because each tag uses the same attribute set (code and
   * htmlEscape) and has no body. It is null until _jspInit runs, so a helper called earlier would
   * throw a NullPointerException at get().
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_spring_message_code_htmlEscape_nobody;
  /**
   * Volatile is required by the double-checked locking in _jsp_getExpressionFactory. Without it,
   * another thread could see a reference before the object is fully built.
   */
  private volatile jakarta.el.ExpressionFactory _el_expressionfactory;
  /**
   * Volatile for the same double-checked locking reason. It is read by every helper's outer
   * finally when it releases its tag.
   */
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the static map itself, so a caller that mutates it changes what every instance
   * reports.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Returns the shared static set filled in the static block, not a fresh copy.
   */
  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  /**
   * Always returns null, because the static block assigns null to this field.
   */
  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Returning false tells the runtime not to raise an error when an EL identifier such as themeUrl
   * or config cannot be resolved during the script tag evaluation.
   */
  public boolean getErrorOnELNotFound() {
    return false;
  }

  /**
   * Built lazily on first use. The outer null check skips locking once the factory exists, and the
   * inner check stops two threads that both saw null from each building one. The lock is the
   * servlet instance itself.
   */
  public jakarta.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          // Needs getServletConfig, so it is only meaningful after the servlet has been
          // initialized.
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Same lazy, double-checked pattern as the expression factory, locking on the same instance.
   * Each tag helper calls this in its outer finally, so the first request to reach that point
   * creates the manager.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          // Derived from the servlet config; the same manager is returned for the rest of the
          // instance's life.
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Must run once before any request: every helper calls get() on this pool, and the field is null
   * until this assignment.
   */
  public void _jspInit() {
    _jspx_tagPool_spring_message_code_htmlEscape_nobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  /**
   * Releases all pooled MessageTag handlers. It dereferences the pool without a null check, so it
   * relies on _jspInit having run first.
   */
  public void _jspDestroy() {
    _jspx_tagPool_spring_message_code_htmlEscape_nobody.release();
  }

  @Override
  public void _jspService(final jakarta.servlet.http.HttpServletRequest request, final jakarta.servlet.http.HttpServletResponse response)
      throws java.io.IOException, jakarta.servlet.ServletException {

    // The method check is skipped for ERROR dispatches. An error forwarded here from, say, a PUT
    // request therefore still renders instead of being rejected.
    if (!jakarta.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final java.lang.String _jspx_method = request.getMethod();
      // OPTIONS is answered with only an Allow header and an empty body; no page context is
      // created and nothing below runs.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // Any method other than GET, POST or HEAD, for example DELETE, gets a 405 with the same
      // Allow list. It returns before the try block, so no page context is obtained or released.
      if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        response.sendError(jakarta.servlet.http.HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
        return;
      }
    }

    // Declared outside the try block so that the catch and finally blocks can see them. They stay
    // null if getPageContext throws before they are assigned, which the catch block checks.
    final jakarta.servlet.jsp.PageContext pageContext;
    jakarta.servlet.jsp.JspWriter out = null;
    jakarta.servlet.jsp.JspWriter _jspx_out = null;
    jakarta.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type and charset are set before the page context and writer exist, so the
      // writer encodes output as UTF-8.
      response.setContentType("text/html;charset=UTF-8");
      // Passes no error page URL (null), no session (false), a buffer of 8192, and autoflush true.
      // Output stays in the buffer until it fills, which is what lets the catch block clear a
      // partial page that has not yet been committed.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      // Neither this result nor the servlet config on the next line is used; both calls are made
      // and their results discarded.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      // _jspx_out keeps its own copy of the writer so that the catch block can restore out even if
      // something reassigned it.
      out = pageContext.getOut();
      _jspx_out = out;

      // These five newlines and the leading newline of the next write come from the template text
      // before the div and always precede it.
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');

      // Each data attribute is opened here with a quote, and its value is written straight into
      // the same out by the helper called next. The quote-write, helper-call, quote-write order
      // must stay interleaved, or values land in the wrong attributes.
      out.write("\n<div id=\"webui-messages\" hidden\n     data-close=\"");
      // A true result means the tag's doEndTag asked to skip the page. Service returns at once,
      // leaving the div unfinished in the buffer, and the finally block still releases the page
      // context.
      if (_jspx_meth_spring_message_0(_jspx_page_context))
        return;
      out.write("\"\n     data-delete=\"");
      if (_jspx_meth_spring_message_1(_jspx_page_context))
        return;
      out.write("\"\n     data-error-connection-content=\"");
      if (_jspx_meth_spring_message_2(_jspx_page_context))
        return;
      out.write("\"\n     data-error-connection-title=\"");
      if (_jspx_meth_spring_message_3(_jspx_page_context))
        return;
      // The -content attribute reads key error.list.groups.updateRank, which has no content
      // suffix, while the -title attribute below reads the key ending in .title.
      out.write("\"\n     data-error-list-groups-update-rank-content=\"");
      if (_jspx_meth_spring_message_4(_jspx_page_context))
        return;
      out.write("\"\n     data-error-list-groups-update-rank-title=\"");
      if (_jspx_meth_spring_message_5(_jspx_page_context))
        return;
      out.write("\"\n     data-error-title=\"");
      if (_jspx_meth_spring_message_6(_jspx_page_context))
        return;
      out.write("\"\n     data-hint-changes-not-saved=\"");
      if (_jspx_meth_spring_message_7(_jspx_page_context))
        return;
      out.write("\"\n     data-modal-discard-changes=\"");
      if (_jspx_meth_spring_message_8(_jspx_page_context))
        return;
      // The attribute names are hyphenated while this key is camel case (newUserGroup); attribute
      // names and message keys are paired only through this call order, not by any computed rule.
      out.write("\"\n     data-new-user-group=\"");
      if (_jspx_meth_spring_message_9(_jspx_page_context))
        return;
      out.write("\"\n     data-ok=\"");
      if (_jspx_meth_spring_message_10(_jspx_page_context))
        return;
      out.write("\"\n     data-paging-loading-more=\"");
      if (_jspx_meth_spring_message_11(_jspx_page_context))
        return;
      out.write("\"\n     data-password-policy-not-satisfied=\"");
      if (_jspx_meth_spring_message_12(_jspx_page_context))
        return;
      out.write("\"\n     data-question-button-cancel=\"");
      if (_jspx_meth_spring_message_13(_jspx_page_context))
        return;
      out.write("\"\n     data-question-button-delete-user-group=\"");
      if (_jspx_meth_spring_message_14(_jspx_page_context))
        return;
      out.write("\"\n     data-question-delete-user-group-checkbox=\"");
      if (_jspx_meth_spring_message_15(_jspx_page_context))
        return;
      out.write("\"\n     data-roles-dependencies-enabled=\"");
      if (_jspx_meth_spring_message_16(_jspx_page_context))
        return;
      out.write("\"\n     data-roles-dependents-disabled=\"");
      if (_jspx_meth_spring_message_17(_jspx_page_context))
        return;
      out.write("\"\n     data-secupass-reset-confirm=\"");
      if (_jspx_meth_spring_message_18(_jspx_page_context))
        return;
      out.write("\"\n     data-tfa-app-reset-confirm=\"");
      if (_jspx_meth_spring_message_19(_jspx_page_context))
        return;
      out.write("\"\n     data-unsaved-changes-confirm=\"");
      if (_jspx_meth_spring_message_20(_jspx_page_context))
        return;
      out.write("\"\n     data-unsaved-changes-description=\"");
      if (_jspx_meth_spring_message_21(_jspx_page_context))
        return;
      out.write("\"\n     data-user-group-add-member-no-matches-description=\"");
      if (_jspx_meth_spring_message_22(_jspx_page_context))
        return;
      out.write("\"\n     data-user-group-add-member-no-matches-title=\"");
      if (_jspx_meth_spring_message_23(_jspx_page_context))
        return;
      out.write("\"\n     data-user-group-disabled-globally=\"");
      if (_jspx_meth_spring_message_24(_jspx_page_context))
        return;
      // Closes the div after its last attribute and starts the script tag, whose src and charset
      // are filled from EL rather than from message tags.
      out.write("\"></div>\n<script id=\"MessagesScriptOne\"\n        src=\"");
      // themeUrl is indexed by the path string, and the result passes through forHtmlAttribute
      // before it is written. A quote or angle bracket in the URL is therefore encoded instead of
      // ending the src attribute.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/messages.js'])}", java.lang.String.class, (jakarta.servlet.jsp.PageContext) _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n        charset=\"");
      // config is indexed by the key string, and the value is written as coerced to String. No
      // function mapper is passed because the expression calls no function.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", java.lang.String.class, (jakarta.servlet.jsp.PageContext) _jspx_page_context, null));
      out.write("\"></script>\n");
    } catch (final java.lang.Throwable t) {
      // SkipPageException means a component deliberately stopped the page. It is swallowed without
      // clearing output or invoking error handling.
      if (!(t instanceof jakarta.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // A buffer size of 0 means output was never buffered, so there is nothing to flush or
        // clear.
        if (out != null && out.getBufferSize() != 0)
          try {
            // Once the response is committed, headers and part of the body have already gone out
            // and cannot be withdrawn, so the rest is flushed. Otherwise the partial page is
            // cleared so error handling starts from an empty body.
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (final java.io.IOException e) {}
        // The page context is null only if getPageContext failed. The throwable is then wrapped in
        // a ServletException and thrown to the container.
        if (_jspx_page_context != null)
           _jspx_page_context.handlePageException(t);
        else
          throw new ServletException(t);
      }
    } finally {
      // Runs on normal completion, on an early return after a helper reports SKIP_PAGE, and after
      // exceptions, so each context obtained at the top is handed back once.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Fills data-close from key close. It returns true only when doEndTag yields SKIP_PAGE, which
   * makes _jspService stop; otherwise it returns false. The tag writes the resolved text to the
   * page's current writer. The other 24 helpers follow this exact flow with a different key.
   */
  private boolean _jspx_meth_spring_message_0(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    // The writer is fetched and discarded; the tag obtains its own writer through the page context
    // set below.
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_0 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    // Stays false unless the handler completes and is handed back with reuse(). The outer finally
    // passes this flag to releaseTag so it can tell a pooled handler from one that was not
    // returned.
    boolean _jspx_th_spring_message_0_reused = false;
    try {
      // The page context must be set before the tag runs, since it resolves the message and writes
      // through it. A null parent marks the tag as top level.
      _jspx_th_spring_message_0.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_0.setParent(null);
      _jspx_th_spring_message_0.setCode("close");
      // Escaping is on because the text lands inside a double-quoted attribute; a message
      // containing a quote is escaped rather than closing the attribute.
      _jspx_th_spring_message_0.setHtmlEscape(true);
      // Counts bodies pushed onto the page context so the catch block can pop them. The tag has no
      // body, so the count stays 0.
      final int[] _jspx_push_body_count_spring_message_0 = new int[] { 0 };
      try {
        // The doStartTag result is ignored because there is no body to evaluate; the message is
        // written at end-tag time.
        _jspx_th_spring_message_0.doStartTag();
        // On SKIP_PAGE the method returns before reuse(), so the handler is not pooled, but the
        // outer finally still releases it with the flag false.
        if (_jspx_th_spring_message_0.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        // With a count of 0 the test 0 > 0 fails at once (leaving -1), so nothing is popped for
        // this bodiless tag.
        while (_jspx_push_body_count_spring_message_0[0]-- > 0)
          _jspx_page_context.popBody();
        // Hands the failure to the tag. If doCatch rethrows, the throwable reaches _jspService's
        // catch. If it does not, execution continues to reuse() and the method returns false with
        // nothing written for this attribute.
        _jspx_th_spring_message_0.doCatch(_jspx_exception);
      } finally {
        // Runs after both success and failure, so the tag can clear per-use state before it is
        // pooled or released.
        _jspx_th_spring_message_0.doFinally();
      }
      // Reached only after normal completion or an exception that doCatch swallowed; only then is
      // the handler offered back to the shared pool.
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_0);
      _jspx_th_spring_message_0_reused = true;
    } finally {
      // Runs on every exit path, including the SKIP_PAGE return and a rethrow from doCatch, and
      // uses the lazily created instance manager.
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_0, _jsp_getInstanceManager(), _jspx_th_spring_message_0_reused);
    }
    // False tells _jspService to keep writing the next attribute.
    return false;
  }

  /**
   * Fills data-delete from key delete, using the same borrow, configure, run, return cycle as the
   * close helper.
   */
  private boolean _jspx_meth_spring_message_1(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_1 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_1_reused = false;
    try {
      _jspx_th_spring_message_1.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_1.setParent(null);
      // This key is the only thing distinguishing this helper from the close one; changing it
      // changes which text appears in data-delete.
      _jspx_th_spring_message_1.setCode("delete");
      _jspx_th_spring_message_1.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_1 = new int[] { 0 };
      try {
        _jspx_th_spring_message_1.doStartTag();
        if (_jspx_th_spring_message_1.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_1[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_1.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_1.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_1);
      _jspx_th_spring_message_1_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_1, _jsp_getInstanceManager(), _jspx_th_spring_message_1_reused);
    }
    return false;
  }

  /**
   * Fills data-error-connection-content from key error.connection.content. The hyphens in the
   * attribute name correspond to the dots in the key.
   */
  private boolean _jspx_meth_spring_message_2(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_2 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_2_reused = false;
    try {
      _jspx_th_spring_message_2.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_2.setParent(null);
      _jspx_th_spring_message_2.setCode("error.connection.content");
      _jspx_th_spring_message_2.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_2 = new int[] { 0 };
      try {
        _jspx_th_spring_message_2.doStartTag();
        // A true return from here ends the page after only the close and delete attributes and the
        // opening of this one have been written.
        if (_jspx_th_spring_message_2.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_2[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_2.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_2.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_2);
      _jspx_th_spring_message_2_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_2, _jsp_getInstanceManager(), _jspx_th_spring_message_2_reused);
    }
    return false;
  }

  /**
   * Fills data-error-connection-title from key error.connection.title, the companion of the
   * preceding content message.
   */
  private boolean _jspx_meth_spring_message_3(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_3 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_3_reused = false;
    try {
      _jspx_th_spring_message_3.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_3.setParent(null);
      _jspx_th_spring_message_3.setCode("error.connection.title");
      _jspx_th_spring_message_3.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_3 = new int[] { 0 };
      try {
        _jspx_th_spring_message_3.doStartTag();
        if (_jspx_th_spring_message_3.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_3[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_3.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_3.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_3);
      _jspx_th_spring_message_3_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_3, _jsp_getInstanceManager(), _jspx_th_spring_message_3_reused);
    }
    return false;
  }

  /**
   * Fills data-error-list-groups-update-rank-content from key error.list.groups.updateRank, a key
   * without a content suffix.
   */
  private boolean _jspx_meth_spring_message_4(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_4 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_4_reused = false;
    try {
      _jspx_th_spring_message_4.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_4.setParent(null);
      _jspx_th_spring_message_4.setCode("error.list.groups.updateRank");
      _jspx_th_spring_message_4.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_4 = new int[] { 0 };
      try {
        _jspx_th_spring_message_4.doStartTag();
        if (_jspx_th_spring_message_4.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_4[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_4.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_4.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_4);
      _jspx_th_spring_message_4_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_4, _jsp_getInstanceManager(), _jspx_th_spring_message_4_reused);
    }
    return false;
  }

  /**
   * Fills data-error-list-groups-update-rank-title from key error.list.groups.updateRank.title.
   */
  private boolean _jspx_meth_spring_message_5(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_5 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_5_reused = false;
    try {
      _jspx_th_spring_message_5.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_5.setParent(null);
      _jspx_th_spring_message_5.setCode("error.list.groups.updateRank.title");
      _jspx_th_spring_message_5.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_5 = new int[] { 0 };
      try {
        _jspx_th_spring_message_5.doStartTag();
        if (_jspx_th_spring_message_5.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_5[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_5.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_5.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_5);
      _jspx_th_spring_message_5_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_5, _jsp_getInstanceManager(), _jspx_th_spring_message_5_reused);
    }
    return false;
  }

  /**
   * Fills data-error-title from key error.title.
   */
  private boolean _jspx_meth_spring_message_6(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_6 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_6_reused = false;
    try {
      _jspx_th_spring_message_6.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_6.setParent(null);
      // The plain error.title key is distinct from the connection and update-rank title keys
      // above; each resolves separately.
      _jspx_th_spring_message_6.setCode("error.title");
      _jspx_th_spring_message_6.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_6 = new int[] { 0 };
      try {
        _jspx_th_spring_message_6.doStartTag();
        if (_jspx_th_spring_message_6.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_6[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_6.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_6.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_6);
      _jspx_th_spring_message_6_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_6, _jsp_getInstanceManager(), _jspx_th_spring_message_6_reused);
    }
    return false;
  }

  /**
   * Fills data-hint-changes-not-saved from key hint.changes.not.saved.
   */
  private boolean _jspx_meth_spring_message_7(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_7 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_7_reused = false;
    try {
      _jspx_th_spring_message_7.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_7.setParent(null);
      _jspx_th_spring_message_7.setCode("hint.changes.not.saved");
      _jspx_th_spring_message_7.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_7 = new int[] { 0 };
      try {
        _jspx_th_spring_message_7.doStartTag();
        if (_jspx_th_spring_message_7.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_7[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_7.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_7.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_7);
      _jspx_th_spring_message_7_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_7, _jsp_getInstanceManager(), _jspx_th_spring_message_7_reused);
    }
    return false;
  }

  /**
   * Fills data-modal-discard-changes from key modal.discard.changes.
   */
  private boolean _jspx_meth_spring_message_8(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_8 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_8_reused = false;
    try {
      _jspx_th_spring_message_8.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_8.setParent(null);
      _jspx_th_spring_message_8.setCode("modal.discard.changes");
      _jspx_th_spring_message_8.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_8 = new int[] { 0 };
      try {
        _jspx_th_spring_message_8.doStartTag();
        if (_jspx_th_spring_message_8.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_8[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_8.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_8.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_8);
      _jspx_th_spring_message_8_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_8, _jsp_getInstanceManager(), _jspx_th_spring_message_8_reused);
    }
    return false;
  }

  /**
   * Fills data-new-user-group from the camel-case key newUserGroup.
   */
  private boolean _jspx_meth_spring_message_9(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_9 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_9_reused = false;
    try {
      _jspx_th_spring_message_9.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_9.setParent(null);
      _jspx_th_spring_message_9.setCode("newUserGroup");
      _jspx_th_spring_message_9.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_9 = new int[] { 0 };
      try {
        _jspx_th_spring_message_9.doStartTag();
        if (_jspx_th_spring_message_9.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_9[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_9.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_9.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_9);
      _jspx_th_spring_message_9_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_9, _jsp_getInstanceManager(), _jspx_th_spring_message_9_reused);
    }
    return false;
  }

  /**
   * Fills data-ok from key ok.
   */
  private boolean _jspx_meth_spring_message_10(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_10 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_10_reused = false;
    try {
      _jspx_th_spring_message_10.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_10.setParent(null);
      // Short keys like ok and close are looked up exactly as written; no prefix is added here.
      _jspx_th_spring_message_10.setCode("ok");
      _jspx_th_spring_message_10.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_10 = new int[] { 0 };
      try {
        _jspx_th_spring_message_10.doStartTag();
        if (_jspx_th_spring_message_10.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_10[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_10.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_10.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_10);
      _jspx_th_spring_message_10_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_10, _jsp_getInstanceManager(), _jspx_th_spring_message_10_reused);
    }
    return false;
  }

  /**
   * Fills data-paging-loading-more from key paging.loadingMore.
   */
  private boolean _jspx_meth_spring_message_11(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_11 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_11_reused = false;
    try {
      _jspx_th_spring_message_11.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_11.setParent(null);
      _jspx_th_spring_message_11.setCode("paging.loadingMore");
      _jspx_th_spring_message_11.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_11 = new int[] { 0 };
      try {
        _jspx_th_spring_message_11.doStartTag();
        if (_jspx_th_spring_message_11.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_11[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_11.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_11.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_11);
      _jspx_th_spring_message_11_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_11, _jsp_getInstanceManager(), _jspx_th_spring_message_11_reused);
    }
    return false;
  }

  /**
   * Fills data-password-policy-not-satisfied from key password.policy.not.satisfied.
   */
  private boolean _jspx_meth_spring_message_12(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_12 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_12_reused = false;
    try {
      _jspx_th_spring_message_12.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_12.setParent(null);
      _jspx_th_spring_message_12.setCode("password.policy.not.satisfied");
      _jspx_th_spring_message_12.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_12 = new int[] { 0 };
      try {
        _jspx_th_spring_message_12.doStartTag();
        // A SKIP_PAGE here leaves the last twelve attributes and the script tag unwritten.
        if (_jspx_th_spring_message_12.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_12[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_12.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_12.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_12);
      _jspx_th_spring_message_12_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_12, _jsp_getInstanceManager(), _jspx_th_spring_message_12_reused);
    }
    return false;
  }

  /**
   * Fills data-question-button-cancel from key question.button.cancel.
   */
  private boolean _jspx_meth_spring_message_13(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_13 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_13_reused = false;
    try {
      _jspx_th_spring_message_13.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_13.setParent(null);
      _jspx_th_spring_message_13.setCode("question.button.cancel");
      _jspx_th_spring_message_13.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_13 = new int[] { 0 };
      try {
        _jspx_th_spring_message_13.doStartTag();
        if (_jspx_th_spring_message_13.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_13[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_13.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_13.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_13);
      _jspx_th_spring_message_13_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_13, _jsp_getInstanceManager(), _jspx_th_spring_message_13_reused);
    }
    return false;
  }

  /**
   * Fills data-question-button-delete-user-group from key question.button.deleteUserGroup.
   */
  private boolean _jspx_meth_spring_message_14(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_14 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_14_reused = false;
    try {
      _jspx_th_spring_message_14.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_14.setParent(null);
      _jspx_th_spring_message_14.setCode("question.button.deleteUserGroup");
      _jspx_th_spring_message_14.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_14 = new int[] { 0 };
      try {
        _jspx_th_spring_message_14.doStartTag();
        if (_jspx_th_spring_message_14.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_14[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_14.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_14.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_14);
      _jspx_th_spring_message_14_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_14, _jsp_getInstanceManager(), _jspx_th_spring_message_14_reused);
    }
    return false;
  }

  /**
   * Fills data-question-delete-user-group-checkbox from key question.deleteUserGroup.checkbox.
   */
  private boolean _jspx_meth_spring_message_15(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_15 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_15_reused = false;
    try {
      _jspx_th_spring_message_15.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_15.setParent(null);
      _jspx_th_spring_message_15.setCode("question.deleteUserGroup.checkbox");
      _jspx_th_spring_message_15.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_15 = new int[] { 0 };
      try {
        _jspx_th_spring_message_15.doStartTag();
        if (_jspx_th_spring_message_15.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_15[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_15.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_15.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_15);
      _jspx_th_spring_message_15_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_15, _jsp_getInstanceManager(), _jspx_th_spring_message_15_reused);
    }
    return false;
  }

  /**
   * Fills data-roles-dependencies-enabled from key roles.dependencies.enabled.
   */
  private boolean _jspx_meth_spring_message_16(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_16 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_16_reused = false;
    try {
      _jspx_th_spring_message_16.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_16.setParent(null);
      _jspx_th_spring_message_16.setCode("roles.dependencies.enabled");
      _jspx_th_spring_message_16.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_16 = new int[] { 0 };
      try {
        _jspx_th_spring_message_16.doStartTag();
        if (_jspx_th_spring_message_16.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_16[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_16.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_16.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_16);
      _jspx_th_spring_message_16_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_16, _jsp_getInstanceManager(), _jspx_th_spring_message_16_reused);
    }
    return false;
  }

  /**
   * Fills data-roles-dependents-disabled from key roles.dependents.disabled.
   */
  private boolean _jspx_meth_spring_message_17(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_17 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_17_reused = false;
    try {
      _jspx_th_spring_message_17.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_17.setParent(null);
      _jspx_th_spring_message_17.setCode("roles.dependents.disabled");
      _jspx_th_spring_message_17.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_17 = new int[] { 0 };
      try {
        _jspx_th_spring_message_17.doStartTag();
        if (_jspx_th_spring_message_17.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_17[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_17.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_17.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_17);
      _jspx_th_spring_message_17_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_17, _jsp_getInstanceManager(), _jspx_th_spring_message_17_reused);
    }
    return false;
  }

  /**
   * Fills data-secupass-reset-confirm from key secupass.reset.confirm.
   */
  private boolean _jspx_meth_spring_message_18(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_18 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_18_reused = false;
    try {
      _jspx_th_spring_message_18.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_18.setParent(null);
      _jspx_th_spring_message_18.setCode("secupass.reset.confirm");
      _jspx_th_spring_message_18.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_18 = new int[] { 0 };
      try {
        _jspx_th_spring_message_18.doStartTag();
        if (_jspx_th_spring_message_18.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_18[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_18.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_18.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_18);
      _jspx_th_spring_message_18_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_18, _jsp_getInstanceManager(), _jspx_th_spring_message_18_reused);
    }
    return false;
  }

  /**
   * Fills data-tfa-app-reset-confirm from key tfa.app.reset.confirm.
   */
  private boolean _jspx_meth_spring_message_19(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_19 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_19_reused = false;
    try {
      _jspx_th_spring_message_19.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_19.setParent(null);
      _jspx_th_spring_message_19.setCode("tfa.app.reset.confirm");
      _jspx_th_spring_message_19.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_19 = new int[] { 0 };
      try {
        _jspx_th_spring_message_19.doStartTag();
        if (_jspx_th_spring_message_19.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_19[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_19.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_19.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_19);
      _jspx_th_spring_message_19_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_19, _jsp_getInstanceManager(), _jspx_th_spring_message_19_reused);
    }
    return false;
  }

  /**
   * Fills data-unsaved-changes-confirm from key unsaved.changes.confirm.
   */
  private boolean _jspx_meth_spring_message_20(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_20 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_20_reused = false;
    try {
      _jspx_th_spring_message_20.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_20.setParent(null);
      _jspx_th_spring_message_20.setCode("unsaved.changes.confirm");
      _jspx_th_spring_message_20.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_20 = new int[] { 0 };
      try {
        _jspx_th_spring_message_20.doStartTag();
        if (_jspx_th_spring_message_20.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_20[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_20.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_20.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_20);
      _jspx_th_spring_message_20_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_20, _jsp_getInstanceManager(), _jspx_th_spring_message_20_reused);
    }
    return false;
  }

  /**
   * Fills data-unsaved-changes-description from key unsaved.changes.description.
   */
  private boolean _jspx_meth_spring_message_21(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_21 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_21_reused = false;
    try {
      _jspx_th_spring_message_21.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_21.setParent(null);
      _jspx_th_spring_message_21.setCode("unsaved.changes.description");
      _jspx_th_spring_message_21.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_21 = new int[] { 0 };
      try {
        _jspx_th_spring_message_21.doStartTag();
        if (_jspx_th_spring_message_21.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_21[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_21.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_21.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_21);
      _jspx_th_spring_message_21_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_21, _jsp_getInstanceManager(), _jspx_th_spring_message_21_reused);
    }
    return false;
  }

  /**
   * Fills data-user-group-add-member-no-matches-description from key
   * userGroup.add.member.noMatches.description.
   */
  private boolean _jspx_meth_spring_message_22(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_22 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_22_reused = false;
    try {
      _jspx_th_spring_message_22.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_22.setParent(null);
      _jspx_th_spring_message_22.setCode("userGroup.add.member.noMatches.description");
      _jspx_th_spring_message_22.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_22 = new int[] { 0 };
      try {
        _jspx_th_spring_message_22.doStartTag();
        if (_jspx_th_spring_message_22.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_22[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_22.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_22.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_22);
      _jspx_th_spring_message_22_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_22, _jsp_getInstanceManager(), _jspx_th_spring_message_22_reused);
    }
    return false;
  }

  /**
   * Fills data-user-group-add-member-no-matches-title from key
   * userGroup.add.member.noMatches.title.
   */
  private boolean _jspx_meth_spring_message_23(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_23 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_23_reused = false;
    try {
      _jspx_th_spring_message_23.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_23.setParent(null);
      _jspx_th_spring_message_23.setCode("userGroup.add.member.noMatches.title");
      _jspx_th_spring_message_23.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_23 = new int[] { 0 };
      try {
        _jspx_th_spring_message_23.doStartTag();
        if (_jspx_th_spring_message_23.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_23[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_23.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_23.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_23);
      _jspx_th_spring_message_23_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_23, _jsp_getInstanceManager(), _jspx_th_spring_message_23_reused);
    }
    return false;
  }

  /**
   * Fills data-user-group-disabled-globally from key userGroup.disabled.globally. It is the last
   * helper; when it returns false, _jspService closes the div and writes the script tag.
   */
  private boolean _jspx_meth_spring_message_24(final jakarta.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    _jspx_page_context.getOut();
    //  spring:message
    final org.springframework.web.servlet.tags.MessageTag _jspx_th_spring_message_24 = (org.springframework.web.servlet.tags.MessageTag) _jspx_tagPool_spring_message_code_htmlEscape_nobody.get(org.springframework.web.servlet.tags.MessageTag.class);
    boolean _jspx_th_spring_message_24_reused = false;
    try {
      _jspx_th_spring_message_24.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_24.setParent(null);
      _jspx_th_spring_message_24.setCode("userGroup.disabled.globally");
      _jspx_th_spring_message_24.setHtmlEscape(true);
      final int[] _jspx_push_body_count_spring_message_24 = new int[] { 0 };
      try {
        _jspx_th_spring_message_24.doStartTag();
        // SKIP_PAGE from this last tag still stops the page, leaving the div without its closing
        // quote and tag and omitting the script.
        if (_jspx_th_spring_message_24.doEndTag() == jakarta.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return true;
        }
      } catch (final java.lang.Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_24[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_24.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_24.doFinally();
      }
      _jspx_tagPool_spring_message_code_htmlEscape_nobody.reuse(_jspx_th_spring_message_24);
      _jspx_th_spring_message_24_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_24, _jsp_getInstanceManager(), _jspx_th_spring_message_24_reused);
    }
    return false;
  }
}
