/*
 * Renders the web UI's main HTML shell for each GET, POST or HEAD request. The head gets language,
 * favicon, title, scripts and styles, then a configuration meta element whose data attributes pass
 * config values, release flags, user details and the CSRF token to the client scripts. The body
 * gets an optional header, a function bar, the content area, a footer and the included design,
 * body and modal fragments. The private render helpers each drive one pooled tag handler. Many of
 * them store page-scoped variables that later expressions read, so the order of the calls in
 * _jspService matters. A helper returns true when its tag asks to skip the rest of the page, and
 * every caller then returns at once.
 */
package org.apache.jsp.webui.templates;

import com.dravanix.model.IUser;
import com.dravanix.server.taglib.CurrentLanguageTag;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.webui.util.WebuiTools;

import jakarta.el.ExpressionFactory;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspFactory;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.SkipPageException;
import jakarta.servlet.jsp.tagext.JspTag;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.jasper.el.ELContextWrapper;
import org.apache.jasper.el.JspValueExpression;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceDirectives;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.ForEachTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;
import org.apache.tomcat.InstanceManager;
import org.owasp.encoder.Encode;
import org.springframework.web.servlet.tags.MessageTag;

/**
 * The WebUI's main template.
 */
public final class main_jsp extends HttpJspBase
    implements JspSourceDependent,
                 JspSourceImports,
                 JspSourceDirectives {

  /**
   * These five mappers link the EL function names used on this page to static Java methods. Each
   * expression that calls a function must be evaluated with the matching mapper, or the
   * prefix:name cannot be resolved. Every forHtmlAttribute call in the page shares _jspx_fnmap_0.
   */
  private static ProtectedFunctionMapper _jspx_fnmap_0;
  private static ProtectedFunctionMapper _jspx_fnmap_1;
  private static ProtectedFunctionMapper _jspx_fnmap_2;
  private static ProtectedFunctionMapper _jspx_fnmap_3;
  private static ProtectedFunctionMapper _jspx_fnmap_4;

  static {
    // Maps e:forHtmlAttribute to the encoder's one-String method. EL first coerces the argument to
    // String, so booleans such as the result of an eq comparison arrive as "true" or "false", and
    // a null arrives as an empty string, before being encoded for a double-quoted attribute.
    _jspx_fnmap_0 = ProtectedFunctionMapper.getMapForFunction("e:forHtmlAttribute", Encode.class, "forHtmlAttribute", new Class[] {String.class});
    // The parameter is declared as Object, so the favIcon value reaches the method unconverted,
    // whatever type the config map yields. This mapper is used only by renderFavIconVersionSet,
    // which wraps its EL context with it.
    _jspx_fnmap_1 = ProtectedFunctionMapper.getMapForFunction("webui:getFavIconVersion", WebuiTools.class, "getFavIconVersion", new Class[] {Object.class});
    // Maps e:forHtml, the element-content encoder. It is used for the configured title text and
    // for the selected navigation entry's title.
    _jspx_fnmap_2 = ProtectedFunctionMapper.getMapForFunction("e:forHtml", Encode.class, "forHtml", new Class[] {String.class});
    // Receives the servlet request itself, passed from EL as pageContext.request. The result is
    // stored once in the page variable notifications and is then iterated by two separate loops.
    _jspx_fnmap_3 = ProtectedFunctionMapper.getMapForFunction("webui:getNotificationBarMessage", WebuiTools.class, "getNotificationBarMessage", new Class[] {HttpServletRequest.class});
    // Takes a user object and a role string. It is used only to decide whether the keep-alive
    // configuration meta element is written.
    _jspx_fnmap_4 = ProtectedFunctionMapper.getMapForFunction("webui:hasPermission", WebuiTools.class, "hasPermission", new Class[] {IUser.class, String.class});
  }

  /**
   * Shared factory that hands out and takes back the per-request PageContext. It also supplies the
   * application context from which the expression factory is taken.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Nothing in this class assigns this field, so getDependants always returns null.
   */
  private static Map<String,Long> _jspx_dependants;

  /**
   * Package and class imports are reported to the container through getPackageImports and
   * getClassImports. The EL import handler uses them, so an expression can name an imported class
   * by its simple name. renderPipEnabledSet relies on this when it calls BrowserUtil in EL.
   */
  private static final Set<String> _jspx_imports_packages;

  private static final Set<String> _jspx_imports_classes;

  static {
    // LinkedHashSet keeps the insertion order of the imports. The constructor arguments are only
    // initial capacities, not limits.
    _jspx_imports_packages = new LinkedHashSet<>(4);
    _jspx_imports_packages.add("jakarta.servlet");
    _jspx_imports_packages.add("jakarta.servlet.http");
    _jspx_imports_packages.add("jakarta.servlet.jsp");
    _jspx_imports_classes = new LinkedHashSet<>(3);
    // RequestUtil is also imported as Java, because the CSRF set tag body calls
    // RequestUtil.getCsrfToken directly rather than through EL.
    _jspx_imports_classes.add("com.dravanix.server.util.RequestUtil");
    _jspx_imports_classes.add("com.dravanix.server.util.BrowserUtil");
  }

  /**
   * Both fields are filled lazily by double-checked locking. volatile makes a value assigned
   * inside the synchronized block visible to threads that read the field without taking the lock.
   */
  private volatile InstanceManager _jsp_instancemanager;
  private volatile ExpressionFactory _el_expressionfactory;

  public Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  public Set<String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public Set<String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Returning false means an EL identifier that resolves to nothing evaluates to null instead of
   * raising an error. Expressions such as isEnterpriseUiEnabled || false and not empty
   * loginPageInfo depend on absent variables quietly becoming null.
   */
  @Override
  public boolean getErrorOnELNotFound() {
    return false;
  }

  /**
   * The first null check avoids locking on every call. The second, made inside synchronized, stops
   * two threads that both saw null from each building and assigning a factory.
   */
  public ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          // The factory comes from the application context tied to the servlet context. All
          // expressions on this page are therefore built by the same factory for the life of the
          // servlet.
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Getter method for the JSP instance manager
   *
   * @return the instance manager in use for this JSP
   */
  public InstanceManager _jsp_getInstanceManager() {
    // The same lazy, double-checked scheme as the expression factory. Every releaseTag call in the
    // finally blocks fetches this manager, so it is created on the first release at the latest.
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * There is one pool per tag kind and attribute combination. Set tags with a body use c_set_var,
   * set tags with a value attribute use c_set_var_value, and message tags are split by whether
   * arguments are set. Every helper gives a handler back to the pool it took it from.
   */
  private TagHandlerPool _jspx_tagPool_webui_selectedLanguage;
  private TagHandlerPool _jspx_tagPool_c_set_var_value;
  private TagHandlerPool _jspx_tagPool_c_set_var;
  private TagHandlerPool _jspx_tagPool_spring_message_code;
  private TagHandlerPool _jspx_tagPool_c_if_test;
  private TagHandlerPool _jspx_tagPool_c_forEach_var_items;
  private TagHandlerPool _jspx_tagPool_spring_message_arguments_code;
  private TagHandlerPool _jspx_tagPool_c_choose;
  private TagHandlerPool _jspx_tagPool_c_when_test;
  private TagHandlerPool _jspx_tagPool_c_otherwise;

  /**
   * The container calls this once before the first request. All ten pools must exist here, because
   * every render helper calls get on one of them without a null check.
   */
  public void _jspInit() {
    _jspx_tagPool_webui_selectedLanguage = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_set_var_value = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_set_var = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_spring_message_code = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_if_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_forEach_var_items = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_spring_message_arguments_code = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_choose = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_when_test = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_otherwise = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  /**
   * Releases the handlers held in every pool when the servlet is taken out of service. It mirrors
   * _jspInit one for one.
   */
  public void _jspDestroy() {
    _jspx_tagPool_webui_selectedLanguage.release();
    _jspx_tagPool_c_set_var_value.release();
    _jspx_tagPool_c_set_var.release();
    _jspx_tagPool_spring_message_code.release();
    _jspx_tagPool_c_if_test.release();
    _jspx_tagPool_c_forEach_var_items.release();
    _jspx_tagPool_spring_message_arguments_code.release();
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when_test.release();
    _jspx_tagPool_c_otherwise.release();
  }

  /**
   * Checks the HTTP method, opens a page context, and writes the page in document order. It
   * delegates each tag to a render helper and stops early whenever a helper returns true or a tag
   * returns SKIP_PAGE. Any throwable is turned into error handling in the catch block, and the
   * page context is always released.
   */
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {

    // The method check is skipped for error dispatches. This lets the page render as an error page
    // even when the failing request used a method such as PUT.
    if (!DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final String _jspx_method = request.getMethod();
      // An OPTIONS request gets only the Allow header and an empty body. No page context is
      // created and nothing is rendered.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // For any other method, for example DELETE, the response is a 405 error carrying the same
      // Allow header, and rendering stops.
      if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
        return;
      }
    }

    // out can be redirected to a buffered tag body during a set tag. _jspx_out keeps the page's
    // original writer, so the catch block always works on the real response buffer.
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;
    try {
      // The content type and UTF-8 charset are set before the page context is created, so the
      // writer obtained from it encodes with UTF-8.
      response.setContentType("text/html;charset=UTF-8");
      // No error page URL is given, no session is requested, autoflush is on, and the buffer is
      // 100 * 1024 = 102400 bytes. Up to that much output can therefore still be discarded if an
      // error occurs before the first flush.
      final PageContext pageContext = _jspxFactory.getPageContext(this, request, response,
                null, false, 100 * 1024, true);
      _jspx_page_context = pageContext;
      out = pageContext.getOut();
      _jspx_out = out;
      out.write("\n");
      out.write("<!DOCTYPE HTML>\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("\n");
      out.write("<html lang=\"");
      // The text written by CurrentLanguageTag lands between the quotes of the lang attribute.
      // renderSelectedLanguageSet later captures the output of the same tag into selectedLanguage,
      // so lang and data-language agree.
      if (renderHtmlLangLanguage(_jspx_page_context)) return;
      out.write("\">\n");
      out.write("<head>\n");
      out.write("\n");
      out.write("  <meta http-equiv=\"content-language\" content=\"");
      // A second, separate CurrentLanguageTag call fills the content-language meta element with
      // the same language output.
      if (renderContentLanguage(_jspx_page_context)) return;
      out.write("\"/>\n");
      out.write("  <meta name=\"robots\" content=\"noindex,nofollow,noai,noimageai\"/>\n");
      out.write("  <meta name=\"pageId\"\n        content=\"");
      // If navi or its selected entry is absent, EL yields null, which is coerced to an empty
      // string. The pageId attribute is then written as an empty value rather than failing.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(navi.selectedEntry.id)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"/>\n");
      out.write("\n");
      out.write("  <!-- Mobile viewport tag, defines default scale and appearance on mobile -->\n");
      out.write("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
      out.write("\n");
      out.write("  <meta name=\"author\" content=\"Example Vendor Inc.\">\n");
      out.write("\n");
      out.write("  ");
      // These three calls must stay in this order. favIcon is read by the version lookup, and
      // favIconVersion is read when building faviconUrl. All three are page-scoped variables.
      if (renderFavIconSet(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      if (renderFavIconVersionSet(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      if (renderFaviconUrlSet(_jspx_page_context)) return;
      out.write("\n");
      out.write("  <link rel=\"icon\"\n");
      out.write("        href=\"");
      // faviconUrl was built from the theme URL and the version by renderFaviconUrlSet just above.
      // It is encoded here as an attribute value.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(faviconUrl)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        type=\"image/x-icon\"/>\n");
      out.write("  <title>");
      // The title is the configured title, encoded for HTML, followed by " | " and then the
      // localized name of the selected navigation entry.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtml(config['dravanix.layout.webui.title'])}", String.class, _jspx_page_context, _jspx_fnmap_2));
      out.write(" | ");
      // spMsgCode must be stored before renderTitleMessage runs, because that helper reads it as
      // the message code to look up.
      if (renderSpMsgCodeSet(_jspx_page_context)) return;
      out.write(" ");
      if (renderTitleMessage(_jspx_page_context)) return;
      out.write("</title>\n");
      out.write("\n");
      out.write("  ");
      // Writes a noscript refresh only when the request does not already carry
      // javaScriptDisabled=true. This keeps a browser without scripts from refreshing to the same
      // URL again and again.
      if (renderNoScriptIf(_jspx_page_context)) return;
      out.write("\n");
      out.write("\n");
      out.write("  ");
      // pipEnabledForClient is computed once here and is read later by both renderPipScriptsIf and
      // renderPipMetaIf.
      if (renderPipEnabledSet(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      if (renderPipScriptsIf(_jspx_page_context)) return;
      out.write("\n");
      out.write("\n");
      out.write("  ");
      // needsRestart is first reset to "false". The notification loop that follows may overwrite
      // it with "true". The final value is written into data-show-restart-notification.
      if (renderNeedsRestartSet(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // The notification list is fetched once and stored, then read both by the restart check loop
      // below and by renderNotificationBarIf.
      if (renderNotificationsSet(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      if (renderNotificationsForEach(_jspx_page_context)) return;
      out.write("\n");
      out.write("\n");
      out.write("  <script\n");
      out.write("          id=\"VueCustomElementsLoadingScript\"\n");
      out.write("          type=\"module\"\n");
      out.write("          src=\"");
      // The component script is loaded as a module and its URL comes from the themeUrl map. The
      // charset attribute is filled from the default-encoding config entry.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/dravanix-components.js'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("          charset=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", String.class, _jspx_page_context, null));
      out.write("\"></script>\n");
      out.write("\n");
      out.write("  <link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${themeUrl['/variables.css']}", String.class, _jspx_page_context, null));
      out.write("\">\n");
      out.write("  ");
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // Includes the design fragment whose path comes from layout.includes. The false argument
      // means the buffer is not flushed first, so earlier output can still be cleared if the
      // include fails.
      JspRuntimeLibrary.include(request, response, (String) PageContextImpl.proprietaryEvaluate("${layout.includes['design']}", String.class, _jspx_page_context, null), out, false);
      out.write('\n');
      out.write(' ');
      out.write(' ');
      out.write("\n");
      out.write("  <link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${themeUrl['/resources/css/bootstrap.css']}", String.class, _jspx_page_context, null));
      out.write("\">\n");
      out.write("  <link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${themeUrl['/resources/css/main.css']}", String.class, _jspx_page_context, null));
      out.write("\">\n");
      out.write("  <link rel=\"stylesheet\" type=\"text/css\"\n");
      out.write("        href=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/css/shell.css'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\">\n");
      out.write("\n");
      out.write("  ");
      // csrfToken is set from the tag body, which prints the request's CSRF token
      final SetTag _jspx_th_c_set_0 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
      // The flag starts false and turns true only after the handler goes back to its pool. The
      // finally block uses it to choose between pooling and full release.
      boolean _jspx_th_c_set_0_reused = false;
      try {
        _jspx_th_c_set_0.setPageContext(_jspx_page_context);
        _jspx_th_c_set_0.setParent(null);
        _jspx_th_c_set_0.setVar("csrfToken");
        final int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
        // When doStartTag returns EVAL_BODY_BUFFERED, a body content is pushed and out is
        // redirected to it. The token printed below is then captured as the value of csrfToken
        // instead of reaching the page.
        if (_jspx_eval_c_set_0 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_set_0 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_0);
          }
          do {
            // Printed into the set tag's body, not into the response. Later data-csrf-token reads
            // it back through ${csrfToken}.
            out.print(RequestUtil.getCsrfToken(request));
            final int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
            if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
              break;
            }
          } while (true);
          if (_jspx_eval_c_set_0 != Tag.EVAL_BODY_INCLUDE) {
            // popBody returns the enclosing writer, and out must be reassigned to it. Otherwise
            // all markup written after this tag would go into the discarded body content.
            out = _jspx_page_context.popBody();
          }
        }
        // On SKIP_PAGE the method returns. The finally blocks still release this handler, since
        // reused is false, and release the page context.
        if (_jspx_th_c_set_0.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
        _jspx_th_c_set_0_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_set_0, _jsp_getInstanceManager(), _jspx_th_c_set_0_reused);
      }
      out.write("\n");
      out.write(' ');
      out.write(' ');
      // selectedLanguage is needed by data-language below. It is set here, after csrfToken and
      // before the configuration meta element that reads both.
      if (renderSelectedLanguageSet(_jspx_page_context)) return;
      out.write("\n");
      // Every attribute of this element goes through forHtmlAttribute. Client scripts can
      // therefore read plain string values such as "true", "false", URLs or ids from its data
      // attributes.
      out.write("  <meta id=\"webui-main-configuration\"\n");
      out.write("        name=\"webui-main-configuration\"\n");
      out.write("        data-javascript-disabled=\"");
      // eq is a case-sensitive string comparison. javaScriptDisabled=true gives "true", while
      // javaScriptDisabled=TRUE or a missing parameter gives "false".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(param.javaScriptDisabled eq 'true')}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-redirect-url=\"");
      // The link map is indexed by the selected entry's id. The same URL feeds metaRefreshContent
      // and the reload link in the noscript warning.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link[navi.selectedEntry.id])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-customer-id=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(pipConfig.customerId)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-user-uuid=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(loggedInUser.uuid)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-username=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(loggedInUser.username)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-authenticated=\"");
      // Compares the username with anonymoususerName using EL equality. If both are missing, null
      // equals null, so the attribute reads "false".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(loggedInUser.username != anonymoususerName)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-language=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(selectedLanguage)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-e2e-enabled=\"");
      // EL coerces each operand of || to Boolean, with null becoming false. The attribute
      // therefore always reads "true" or "false". For example, a null e2eEnabled gives "false".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(loggedInUser.e2eEnabled || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-dataroom-api-enabled=\"");
      // If the config map returns a string, it is coerced as Boolean.valueOf would: "true" in any
      // case gives true, while "yes" or "1" give false.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.dataroom.api.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-can-view-global-reports=\"");
      // This expression has no || false, unlike its neighbours. An unset canViewGlobalReports
      // becomes null and is written as an empty attribute, not as "false".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(canViewGlobalReports)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-enterprise-ui-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(isEnterpriseUiEnabled || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-product-help-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.productHelp.global.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-product-help-endpoint=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.productHelp.config.endpoint'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-product-help-workspace-code=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.productHelp.config.workspaceCode'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-support-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.support.url'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-privacy-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.privacy.url'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-sitenotice-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.sitenotice.url'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-base-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.base.url'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-legacy-base-url=\"");
      // data-legacy-base-url reads the page variable baseUrl. The config-based base URL goes into
      // data-base-url just above.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(baseUrl)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-download-protocol-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.delivery.protocol.download.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-apps-and-integrations-enabled=\"");
      // Each release flag is looked up in the releaseFlags map by its full key, and || false makes
      // a missing key come out as "false".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.webui.appsAndIntegrations.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-reports-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.webui.reports.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-secuflows-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.webui.secuFlows.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-oauth2-capabilities-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.oauth2.capabilities.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-otl-addin-settings-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.otlAddinSettings.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-iee-settings-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.ieeSettings.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-purview-integration-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.integrations.microsoft.purview.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-scim-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.scim.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-trust-networks-registry-sync-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.trustNetworks.syncWithRegistry.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-trust-networks-peer-communication-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.trustNetworks.peerCommunication.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-public-link-sharing-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.dataroom.publicLinkSharing.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-new-config-form-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.newConfigForm'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-audit-search-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.audit.search.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-unified-frontend-enabled=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(releaseFlags['dravanix.releaseFlags.unifiedFrontend.enabled'] || false)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-layout-start-page=\"");
      // The configured start page is passed through as an encoded string. When the key is absent
      // it becomes an empty attribute.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.layout.startPage'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-show-restart-notification=\"");
      // Writes the string stored by renderNeedsRestartSet or renderNeedsRestartTrueSet. Both store
      // literal strings, so the attribute reads "false" or "true".
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(needsRestart)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-show-app-navigation=\"");
      // The result is true only when showMenu is 'true', a user is present, and the second
      // breadcrumb has children. With a one-element breadcrumb, breadCrumb[1] is null in EL, so
      // the gt comparison is false.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(layout.properties['showMenu'] eq 'true' and not empty loggedInUser and navi.breadCrumb[1].numberOfChildren gt 0)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-hide-notification-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link['hideNotificationBar'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-csrf-token=\"");
      // csrfToken was captured from RequestUtil.getCsrfToken by the set tag above. It is emitted
      // here for client requests to send back.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(csrfToken)}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-my-settings-url=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link['mySettings'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("        data-login-or-sign-up-page=\"");
      // This is true if loginPageInfo is set, or if isSignUpPage is set and coerces to true. For
      // example, isSignUpPage "false" is not empty but coerces to false.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(not empty loginPageInfo or (not empty isSignUpPage and isSignUpPage))}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"/>\n");
      out.write("  ");
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // The PIP meta element is written only when pipEnabledForClient holds, and it appears after
      // the main configuration element.
      if (renderPipMetaIf(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // The keep-alive settings are emitted only for users that hasPermission accepts with the
      // role 'ROLE_UI_USER'.
      if (renderKeepAliveIf(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // Writes one webui-user-role meta element for each entry in loggedInUser.roles.
      if (renderRolesForEach(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      // Writes one meta element per notification, but only if the list is not empty and the layout
      // enables the notification bar.
      if (renderNotificationBarIf(_jspx_page_context)) return;
      out.write('\n');
      out.write(' ');
      out.write(' ');
      out.write("\n");
      // The base URL is also placed in a JSON script element, so scripts can read it by parsing
      // the element's text.
      out.write("  <script id=\"secutransfer-configuration\" type=\"application/json\">{\n");
      out.write("    \"dravanix.base.url\": \"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${config['dravanix.base.url']}", String.class, _jspx_page_context, null));
      out.write("\"\n");
      out.write("  }\n");
      out.write("  </script>\n");
      out.write("  <script id=\"WebuiMainScript\"\n");
      out.write("          src=\"");
      // The main script is placed after every meta element. Since it has no defer or async
      // attribute, it runs during parsing, when all those elements already exist in the document.
      out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/webui-main.js'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
      out.write("\"\n");
      out.write("          charset=\"");
      out.write((String) PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", String.class, _jspx_page_context, null));
      out.write("\"></script>\n");
      out.write("\n");
      out.write("</head>\n");
      out.write("\n");
      out.write("<body class=\"font-sans\" id=\"main-body\">\n");
      out.write("\n");
      out.write("<!-- Unified Navigation -->\n");
      out.write("<div id=\"unified-navigation\"></div>\n");
      out.write("\n");
      out.write("<!-- HEADER -->\n");
      out.write("\n");
      out.write("<div class=\"dravanix-bs\">\n");
      // The header markup, which includes licenseInfo.jsp, is written only when the layout's
      // showHeader property coerces to true.
      if (renderHeaderIf(_jspx_page_context)) return;
      out.write("\n");
      out.write("</div>\n");
      out.write("<div class=\"relative flex flex-1 justify-between print:overflow-visible overflow-hidden\">\n");
      out.write("  <div id=\"admin-navigation\"></div>\n");
      out.write("\n");
      out.write("<!-- Main Body -->\n");
      out.write("<div class=\"dravanix-bs\">\n");
      out.write("<div class=\"container-lg main-body\">\n");
      out.write("  ");
      // Writes either the upper function bar with optional search, or spacer divs of matching
      // height. The choice depends on the menu setting and the logged-in user.
      if (renderMainChoose(_jspx_page_context)) return;
      out.write("\n");
      out.write("\n");
      out.write("  <div class=\"tabbable main-table-padding-bottom\" id=\"main-table\">\n");
      out.write("    <!-- CONTENT -->\n");
      out.write("    ");
      // An empty action-bar container is emitted only when the layout's showActionBar property is
      // true.
      if (renderActionBarIf(_jspx_page_context)) return;
      out.write("\n");
      out.write("    <div class=\"tab-content\">\n");
      out.write("      ");
      // Writes either the no-JavaScript warning or the included body fragment, depending on the
      // javaScriptDisabled parameter.
      if (renderBodyChoose(_jspx_page_context)) return;
      out.write("\n");
      out.write("    </div>\n");
      out.write("    <!-- END: CONTENT -->\n");
      out.write("  </div>\n");
      out.write("  <div id=\"contentFooterWrapper\"></div>\n");
      out.write("</div>\n");
      out.write("</div>\n");
      out.write("\n");
      out.write("</div>\n");
      out.write("<div class=\"dravanix-bs\">\n");
      out.write("<footer class=\"navbar fixed-bottom\" id=\"main-footer\">\n");
      out.write("  <div class=\"container\"></div>\n");
      out.write("</footer>\n");
      out.write("</div>\n");
      out.write("\n");
      out.write("\n");
      out.write("<div id=\"bs-overlay-root\" class=\"dravanix-bs\">\n");
      out.write("  ");
      // The modal fragment's path comes from layout.includes. It is included without flushing,
      // inside the overlay root div.
      JspRuntimeLibrary.include(request, response, (String) PageContextImpl.proprietaryEvaluate("${layout.includes['modal']}", String.class, _jspx_page_context, null), out, false);
      out.write("\n");
      out.write("</div>\n");
      out.write("\n");
      out.write("</body>\n");
      out.write("</html>\n");
    } catch (Throwable t) {
      // SkipPageException means a tag deliberately ended the page, so it is swallowed with no
      // error handling.
      if (!(t instanceof SkipPageException)){
        // out may still point at a tag's body content if a set tag failed mid-body. Handling
        // therefore goes back to the original page writer.
        out = _jspx_out;
        // A buffer size of 0 means the writer is unbuffered. There is then nothing held back to
        // flush or clear.
        if (out != null && out.getBufferSize() != 0) {
          try {
            // Once the response is committed, the partial page is flushed as is. Otherwise the
            // buffered markup is cleared, so error output is not appended to half a page.
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (IOException ie0) {/*ignore*/}
        }
        // If the page context exists, the throwable is passed to its exception handling. If
        // getPageContext itself failed, the throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including early returns after SKIP_PAGE, so the page context always
      // goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Writes the current language into the html lang attribute using a body-less CurrentLanguageTag.
   * Like every render helper, it returns true only if doEndTag asks to skip the rest of the page.
   */
  private boolean renderHtmlLangLanguage(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_webui_selectedLanguage_0_reused = false;
    final CurrentLanguageTag _jspx_th_webui_selectedLanguage_0 = (CurrentLanguageTag) _jspx_tagPool_webui_selectedLanguage.get(CurrentLanguageTag.class);
    try {
      _jspx_th_webui_selectedLanguage_0.setPageContext(_jspx_page_context);
      _jspx_th_webui_selectedLanguage_0.setParent(null);
      _jspx_th_webui_selectedLanguage_0.doStartTag();
      // On SKIP_PAGE the handler is not pooled. reused stays false, so the finally block releases
      // it through the instance manager.
      if (_jspx_th_webui_selectedLanguage_0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_webui_selectedLanguage.reuse(_jspx_th_webui_selectedLanguage_0);
        _jspx_th_webui_selectedLanguage_0_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_webui_selectedLanguage_0, _jsp_getInstanceManager(), _jspx_th_webui_selectedLanguage_0_reused);
    }
    return false;
  }

  /**
   * Same steps as renderHtmlLangLanguage, with its own handler from the same pool. The
   * content-language meta element gets the same output.
   */
  private boolean renderContentLanguage(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_webui_selectedLanguage_1_reused = false;
    final CurrentLanguageTag _jspx_th_webui_selectedLanguage_1 = (CurrentLanguageTag) _jspx_tagPool_webui_selectedLanguage.get(CurrentLanguageTag.class);
    try {
      _jspx_th_webui_selectedLanguage_1.setPageContext(_jspx_page_context);
      _jspx_th_webui_selectedLanguage_1.setParent(null);
      _jspx_th_webui_selectedLanguage_1.doStartTag();
      if (_jspx_th_webui_selectedLanguage_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_webui_selectedLanguage.reuse(_jspx_th_webui_selectedLanguage_1);
        _jspx_th_webui_selectedLanguage_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_webui_selectedLanguage_1, _jsp_getInstanceManager(), _jspx_th_webui_selectedLanguage_1_reused);
    }
    return false;
  }

  /**
   * Stores the configured favorite-logo value in the page variable favIcon. The value is evaluated
   * right away with the page's plain EL context, because the expression calls no function.
   */
  private boolean renderFavIconSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_1_reused = false;
    final SetTag _jspx_th_c_set_1 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_1.setPageContext(_jspx_page_context);
      _jspx_th_c_set_1.setParent(null);
      _jspx_th_c_set_1.setVar("favIcon");
      // The first JspValueExpression argument is a label naming the template location and the
      // expression text, used to describe the expression. getValue is called immediately, so the
      // tag receives a value, not a deferred expression.
      _jspx_th_c_set_1.setValue(new JspValueExpression("/webui/templates/main.jsp(24,2) '${config['dravanix.layout.logos.favLogo']}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${config['dravanix.layout.logos.favLogo']}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_1.doStartTag();
      if (_jspx_th_c_set_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_1);
        _jspx_th_c_set_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_1, _jsp_getInstanceManager(), _jspx_th_c_set_1_reused);
    }
    return false;
  }

  /**
   * Stores getFavIconVersion(favIcon) in favIconVersion. It reads the variable that
   * renderFavIconSet must already have set.
   */
  private boolean renderFavIconVersionSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_2_reused = false;
    final SetTag _jspx_th_c_set_2 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_2.setPageContext(_jspx_page_context);
      _jspx_th_c_set_2.setParent(null);
      _jspx_th_c_set_2.setVar("favIconVersion");
      // The EL context is wrapped with _jspx_fnmap_1 so the webui: prefix resolves while the
      // expression is built. The value is then read using the page's own context.
      _jspx_th_c_set_2.setValue(new JspValueExpression("/webui/templates/main.jsp(25,2) '${webui:getFavIconVersion(favIcon)}'",_jsp_getExpressionFactory().createValueExpression(new ELContextWrapper(_jspx_page_context.getELContext(),_jspx_fnmap_1),"${webui:getFavIconVersion(favIcon)}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_2.doStartTag();
      if (_jspx_th_c_set_2.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_2);
        _jspx_th_c_set_2_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_2, _jsp_getInstanceManager(), _jspx_th_c_set_2_reused);
    }
    return false;
  }

  /**
   * Builds faviconUrl from a tag body, as the theme's favicon URL, a '?', and favIconVersion. For
   * example, /theme/favicon.ico and 42 give /theme/favicon.ico?42.
   */
  private boolean renderFaviconUrlSet(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_set_3_reused = false;
    final SetTag _jspx_th_c_set_3 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
    try {
      _jspx_th_c_set_3.setPageContext(_jspx_page_context);
      _jspx_th_c_set_3.setParent(null);
      _jspx_th_c_set_3.setVar("faviconUrl");
      final int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
      if (_jspx_eval_c_set_3 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_3 != Tag.EVAL_BODY_INCLUDE) {
          // The body text is captured only when doStartTag asks for buffering. out is redirected
          // here and restored by popBody below.
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_3);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${themeUrl['/favicon.ico']}", String.class, _jspx_page_context, null));
          // The '?' turns the version into a query string. A new version gives a different URL, so
          // a cached icon is not reused.
          out.write('?');
          out.write((String) PageContextImpl.proprietaryEvaluate("${favIconVersion}", String.class, _jspx_page_context, null));
          final int evalDoAfterBody = _jspx_th_c_set_3.doAfterBody();
          if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_c_set_3 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_set_3.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_3);
        _jspx_th_c_set_3_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_3, _jsp_getInstanceManager(), _jspx_th_c_set_3_reused);
    }
    return false;
  }

  /**
   * Captures the selected entry's HTML-encoded title, with the surrounding newline and indent from
   * the body, as spMsgCode. renderTitleMessage then uses it as a message code.
   */
  private boolean renderSpMsgCodeSet(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_set_4_reused = false;
    final SetTag _jspx_th_c_set_4 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
    try {
      _jspx_th_c_set_4.setPageContext(_jspx_page_context);
      _jspx_th_c_set_4.setParent(null);
      _jspx_th_c_set_4.setVar("spMsgCode");
      final int _jspx_eval_c_set_4 = _jspx_th_c_set_4.doStartTag();
      if (_jspx_eval_c_set_4 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_4 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_4);
        }
        do {
          out.write("\n    ");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtml(navi.selectedEntry.title)}", String.class, _jspx_page_context, _jspx_fnmap_2));
          out.write("\n");
          out.write("  ");
          final int evalDoAfterBody = _jspx_th_c_set_4.doAfterBody();
          if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_c_set_4 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_set_4.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_4);
        _jspx_th_c_set_4_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_4, _jsp_getInstanceManager(), _jspx_th_c_set_4_reused);
    }
    return false;
  }

  /**
   * Writes the localized text for spMsgCode into the title element through a Spring message tag,
   * which has no body.
   */
  private boolean renderTitleMessage(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_spring_message_0_reused = false;
    final MessageTag _jspx_th_spring_message_0 = (MessageTag) _jspx_tagPool_spring_message_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_0.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_0.setParent(null);
      // The code is read from the page variable spMsgCode as a String. This helper must therefore
      // run after renderSpMsgCodeSet.
      _jspx_th_spring_message_0.setCode((String) PageContextImpl.proprietaryEvaluate("${spMsgCode}", String.class, _jspx_page_context, null));
      // The counter records bodies pushed inside this tag. This tag has no body content of its
      // own, so the unwinding loop in the catch block only pops what was recorded.
      final int[] _jspx_push_body_count_spring_message_0 = new int[] { 0 };
      try {
        _jspx_th_spring_message_0.doStartTag();
        if (_jspx_th_spring_message_0.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_0[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_0.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_0.doFinally();
      }
      // Reached only when the tag completed or doCatch did not rethrow. If the exception
      // propagates, reused stays false and the handler is released, not pooled.
      _jspx_tagPool_spring_message_code.reuse(_jspx_th_spring_message_0);
      _jspx_th_spring_message_0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_0, _jsp_getInstanceManager(), _jspx_th_spring_message_0_reused);
    }
    return false;
  }

  /**
   * Emits a noscript meta refresh unless javaScriptDisabled is already 'true'. The refresh sends a
   * browser without scripts to the same page with that parameter added.
   */
  private boolean renderNoScriptIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_0_reused = false;
    final IfTag _jspx_th_c_if_0 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_0.setPageContext(_jspx_page_context);
      _jspx_th_c_if_0.setParent(null);
      // ne compares strings. A missing parameter is coerced to an empty string, which differs from
      // 'true', so the refresh is written.
      _jspx_th_c_if_0.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${param.javaScriptDisabled ne 'true'}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
      if (_jspx_eval_c_if_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n    <noscript>\n      ");
          // metaRefreshContent is set by a nested set tag whose parent is this if tag. It must be
          // set before the meta element below reads it.
          if (renderMetaRefreshSet(_jspx_th_c_if_0, _jspx_page_context)) return true;
          out.write("\n");
          out.write("      <meta http-equiv=\"REFRESH\"\n");
          out.write("            content=\"");
          // The refresh content is encoded as an attribute. This turns characters such as & in the
          // link into entities.
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(metaRefreshContent)}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"/>\n");
          out.write("    </noscript>\n");
          out.write("  ");
          final int evaldoAfterBody = _jspx_th_c_if_0.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
        _jspx_th_c_if_0_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_0, _jsp_getInstanceManager(), _jspx_th_c_if_0_reused);
    }
    return false;
  }

  /**
   * Stores metaRefreshContent as "0;URL=", the selected entry's link, and
   * "?javaScriptDisabled=true". For example, /webui/home gives
   * 0;URL=/webui/home?javaScriptDisabled=true, an immediate refresh.
   */
  private boolean renderMetaRefreshSet(final JspTag _jspx_th_c_if_0, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_set_5_reused = false;
    final SetTag _jspx_th_c_set_5 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
    try {
      _jspx_th_c_set_5.setPageContext(_jspx_page_context);
      _jspx_th_c_set_5.setParent((Tag) _jspx_th_c_if_0);
      _jspx_th_c_set_5.setVar("metaRefreshContent");
      final int _jspx_eval_c_set_5 = _jspx_th_c_set_5.doStartTag();
      if (_jspx_eval_c_set_5 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_5 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_5);
        }
        do {
          out.write("0;URL=");
          out.write((String) PageContextImpl.proprietaryEvaluate("${link[navi.selectedEntry.id]}", String.class, _jspx_page_context, null));
          // The added parameter stops the refresh on the next load through renderNoScriptIf. On
          // that load renderNoScriptWhen shows the JavaScript warning instead of the body.
          out.write("?javaScriptDisabled=true");
          final int evalDoAfterBody = _jspx_th_c_set_5.doAfterBody();
          if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_c_set_5 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_set_5.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_5);
        _jspx_th_c_set_5_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_5, _jsp_getInstanceManager(), _jspx_th_c_set_5_reused);
    }
    return false;
  }

  /**
   * Stores in pipEnabledForClient whether PIP is enabled in pipConfig and BrowserUtil approves it
   * for this client.
   */
  private boolean renderPipEnabledSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_6_reused = false;
    final SetTag _jspx_th_c_set_6 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_6.setPageContext(_jspx_page_context);
      _jspx_th_c_set_6.setParent(null);
      _jspx_th_c_set_6.setVar("pipEnabledForClient");
      // && short-circuits. If pipConfig.pipEnabled is false or null, BrowserUtil is never called
      // and the stored value is false.
      _jspx_th_c_set_6.setValue(new JspValueExpression("/webui/templates/main.jsp(43,2) '${pipConfig.pipEnabled && BrowserUtil.isFeaturePipEnabledForClient(pageContext.request)}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${pipConfig.pipEnabled && BrowserUtil.isFeaturePipEnabledForClient(pageContext.request)}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_6.doStartTag();
      if (_jspx_th_c_set_6.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_6);
        _jspx_th_c_set_6_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_6, _jsp_getInstanceManager(), _jspx_th_c_set_6_reused);
    }
    return false;
  }

  /**
   * Adds the PIP loading script and the report tracking script to the head, only when
   * pipEnabledForClient is true.
   */
  private boolean renderPipScriptsIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_1_reused = false;
    final IfTag _jspx_th_c_if_1 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_1.setPageContext(_jspx_page_context);
      _jspx_th_c_if_1.setParent(null);
      // The stored value is coerced to boolean. A null or missing variable counts as false, so
      // neither script is written.
      _jspx_th_c_if_1.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${pipEnabledForClient}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_1 = _jspx_th_c_if_1.doStartTag();
      if (_jspx_eval_c_if_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n    <script id=\"ProductImprovementProgramLoadingScript\"\n");
          out.write("            src=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/dravanix-pip.js'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"\n");
          out.write("            charset=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", String.class, _jspx_page_context, null));
          out.write("\"></script>\n");
          out.write("    <script id=\"ReportTrackingScript\"\n");
          out.write("            src=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(themeUrl['/resources/scripts/reportTracking.js'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"\n");
          out.write("            charset=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${config['dravanix.encoding.default']}", String.class, _jspx_page_context, null));
          out.write("\"></script>\n");
          out.write("  ");
          final int evaldoAfterBody = _jspx_th_c_if_1.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_1);
        _jspx_th_c_if_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_1, _jsp_getInstanceManager(), _jspx_th_c_if_1_reused);
    }
    return false;
  }

  /**
   * Resets needsRestart to the literal "false" before the notification loop. The reset is needed
   * because page scope would otherwise keep whatever value was last set.
   */
  private boolean renderNeedsRestartSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_7_reused = false;
    final SetTag _jspx_th_c_set_7 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_7.setPageContext(_jspx_page_context);
      _jspx_th_c_set_7.setParent(null);
      _jspx_th_c_set_7.setVar("needsRestart");
      // This two-argument createValueExpression wraps the given object. The stored value is
      // therefore the String "false", not a Boolean, and it prints as "false".
      _jspx_th_c_set_7.setValue(new JspValueExpression("/webui/templates/main.jsp(54,2) 'false'",_jsp_getExpressionFactory().createValueExpression("false",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_7.doStartTag();
      if (_jspx_th_c_set_7.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_7);
        _jspx_th_c_set_7_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_7, _jsp_getInstanceManager(), _jspx_th_c_set_7_reused);
    }
    return false;
  }

  /**
   * Stores in notifications whatever getNotificationBarMessage returns for the current request.
   * Both notification loops read this single result.
   */
  private boolean renderNotificationsSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_8_reused = false;
    final SetTag _jspx_th_c_set_8 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_8.setPageContext(_jspx_page_context);
      _jspx_th_c_set_8.setParent(null);
      _jspx_th_c_set_8.setVar("notifications");
      _jspx_th_c_set_8.setValue(new JspValueExpression("/webui/templates/main.jsp(55,2) '${webui:getNotificationBarMessage(pageContext.request)}'",_jsp_getExpressionFactory().createValueExpression(new ELContextWrapper(_jspx_page_context.getELContext(),_jspx_fnmap_3),"${webui:getNotificationBarMessage(pageContext.request)}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_8.doStartTag();
      if (_jspx_th_c_set_8.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_8);
        _jspx_th_c_set_8_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_8, _jsp_getInstanceManager(), _jspx_th_c_set_8_reused);
    }
    return false;
  }

  /**
   * Loops over notifications only to detect a restart request. It writes no markup of its own
   * except whitespace, and calls renderRestartCheckIf for each item.
   */
  private boolean renderNotificationsForEach(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_forEach_0_reused = false;
    final ForEachTag _jspx_th_c_forEach_0 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
    try {
      _jspx_th_c_forEach_0.setPageContext(_jspx_page_context);
      _jspx_th_c_forEach_0.setParent(null);
      _jspx_th_c_forEach_0.setVar("notification");
      // The items expression is evaluated once before the loop starts. A null value gives an empty
      // iteration, so nothing inside runs.
      _jspx_th_c_forEach_0.setItems(new JspValueExpression("/webui/templates/main.jsp(56,2) '${notifications}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${notifications}",Object.class)).getValue(_jspx_page_context.getELContext()));
      // A one-element array is used so nested helpers can change the count. It records bodies
      // pushed inside the loop, which the catch block pops if an error escapes.
      final int[] _jspx_push_body_count_c_forEach_0 = new int[] { 0 };
      try {
        final int _jspx_eval_c_forEach_0 = _jspx_th_c_forEach_0.doStartTag();
        if (_jspx_eval_c_forEach_0 != Tag.SKIP_BODY) {
          do {
            out.write("\n    ");
            if (renderRestartCheckIf(_jspx_th_c_forEach_0, _jspx_page_context, _jspx_push_body_count_c_forEach_0)) return true;
            out.write('\n');
            out.write(' ');
            out.write(' ');
            final int evaldoAfterBody = _jspx_th_c_forEach_0.doAfterBody();
            if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
              break;
            }
          } while (true);
        }
        if (_jspx_th_c_forEach_0.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_c_forEach_0[0]-- > 0)
          out = _jspx_page_context.popBody();
        _jspx_th_c_forEach_0.doCatch(_jspx_exception);
      } finally {
        // doFinally always runs, letting the loop tag reset its iteration state even when the loop
        // ended by exception.
        _jspx_th_c_forEach_0.doFinally();
      }
      // The handler goes back to the pool only after normal completion or a handled exception. A
      // SKIP_PAGE return leaves it to be released.
      _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_0);
      _jspx_th_c_forEach_0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_forEach_0, _jsp_getInstanceManager(), _jspx_th_c_forEach_0_reused);
    }
    return false;
  }

  /**
   * For one notification, checks whether its value's text equals 'restart.required.request'. When
   * it does, needsRestart is set to "true".
   */
  private boolean renderRestartCheckIf(final JspTag _jspx_th_c_forEach_0, PageContext _jspx_page_context, final int[] _jspx_push_body_count_c_forEach_0) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_2_reused = false;
    final IfTag _jspx_th_c_if_2 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_2.setPageContext(_jspx_page_context);
      _jspx_th_c_if_2.setParent((Tag) _jspx_th_c_forEach_0);
      // This is exact string equality. A text of 'restart.required' or one with different case
      // does not match.
      _jspx_th_c_if_2.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${notification.value.text == 'restart.required.request'}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_2 = _jspx_th_c_if_2.doStartTag();
      if (_jspx_eval_c_if_2 != Tag.SKIP_BODY) {
        do {
          out.write("\n      ");
          // The counter array is passed down unchanged. The nested value-form set tag pushes no
          // body, so it never changes the count.
          if (renderNeedsRestartTrueSet(_jspx_th_c_if_2, _jspx_page_context, _jspx_push_body_count_c_forEach_0)) return true;
          out.write("\n");
          out.write("    ");
          final int evaldoAfterBody = _jspx_th_c_if_2.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_2.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_2);
        _jspx_th_c_if_2_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_2, _jsp_getInstanceManager(), _jspx_th_c_if_2_reused);
    }
    return false;
  }

  /**
   * Overwrites the page variable needsRestart with the string "true". Several matching
   * notifications only store the same value again, and the value remains after the loop ends.
   */
  private boolean renderNeedsRestartTrueSet(final JspTag _jspx_th_c_if_2, PageContext _jspx_page_context, final int[] _jspx_push_body_count_c_forEach_0) throws Throwable {
    boolean _jspx_th_c_set_9_reused = false;
    final SetTag _jspx_th_c_set_9 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_9.setPageContext(_jspx_page_context);
      _jspx_th_c_set_9.setParent((Tag) _jspx_th_c_if_2);
      _jspx_th_c_set_9.setVar("needsRestart");
      _jspx_th_c_set_9.setValue(new JspValueExpression("/webui/templates/main.jsp(58,6) 'true'",_jsp_getExpressionFactory().createValueExpression("true",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_9.doStartTag();
      if (_jspx_th_c_set_9.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_9);
        _jspx_th_c_set_9_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_9, _jsp_getInstanceManager(), _jspx_th_c_set_9_reused);
    }
    return false;
  }

  /**
   * Captures the CurrentLanguageTag output as the page variable selectedLanguage. This is the same
   * language text already written into the html lang attribute.
   */
  private boolean renderSelectedLanguageSet(PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_c_set_10_reused = false;
    final SetTag _jspx_th_c_set_10 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
    try {
      _jspx_th_c_set_10.setPageContext(_jspx_page_context);
      _jspx_th_c_set_10.setParent(null);
      _jspx_th_c_set_10.setVar("selectedLanguage");
      final int _jspx_eval_c_set_10 = _jspx_th_c_set_10.doStartTag();
      if (_jspx_eval_c_set_10 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_10 != Tag.EVAL_BODY_INCLUDE) {
          // The returned writer is not kept. The nested tag writes through the page context's
          // current writer, which startBufferedBody has just redirected to this body.
          JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_10);
        }
        do {
          if (renderSelectedLanguageTag(_jspx_th_c_set_10, _jspx_page_context)) return true;
          final int evalDoAfterBody = _jspx_th_c_set_10.doAfterBody();
          if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_c_set_10 != Tag.EVAL_BODY_INCLUDE) {
          // Restores the page context's writer to the enclosing one. The captured language text
          // becomes the set tag's value.
          _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_set_10.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_10);
        _jspx_th_c_set_10_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_10, _jsp_getInstanceManager(), _jspx_th_c_set_10_reused);
    }
    return false;
  }

  /**
   * Runs CurrentLanguageTag with the set tag as its parent. Its output goes into the set tag's
   * buffered body, not into the page.
   */
  private boolean renderSelectedLanguageTag(final JspTag _jspx_th_c_set_10, PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_webui_selectedLanguage_2_reused = false;
    final CurrentLanguageTag _jspx_th_webui_selectedLanguage_2 = (CurrentLanguageTag) _jspx_tagPool_webui_selectedLanguage.get(CurrentLanguageTag.class);
    try {
      _jspx_th_webui_selectedLanguage_2.setPageContext(_jspx_page_context);
      _jspx_th_webui_selectedLanguage_2.setParent((Tag) _jspx_th_c_set_10);
      _jspx_th_webui_selectedLanguage_2.doStartTag();
      if (_jspx_th_webui_selectedLanguage_2.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_webui_selectedLanguage.reuse(_jspx_th_webui_selectedLanguage_2);
        _jspx_th_webui_selectedLanguage_2_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_webui_selectedLanguage_2, _jsp_getInstanceManager(), _jspx_th_webui_selectedLanguage_2_reused);
    }
    return false;
  }

  /**
   * Writes the PIP configuration meta element, with the user's PIP id and pipConfig's API key and
   * server URL. It does this only when pipEnabledForClient is true.
   */
  private boolean renderPipMetaIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_3_reused = false;
    final IfTag _jspx_th_c_if_3 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_3.setPageContext(_jspx_page_context);
      _jspx_th_c_if_3.setParent(null);
      _jspx_th_c_if_3.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${pipEnabledForClient}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_3 = _jspx_th_c_if_3.doStartTag();
      if (_jspx_eval_c_if_3 != Tag.SKIP_BODY) {
        do {
          out.write("\n    <meta id=\"webui-pip-configuration\"\n");
          out.write("          name=\"webui-pip-configuration\"\n");
          out.write("          data-pip-id=\"");
          // Anonymous users get an empty data-pip-id. Any other user gets the result of
          // getPipId(), encoded as an attribute.
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(loggedInUser.username == anonymoususerName ? '' : loggedInUser.getPipId())}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"\n");
          out.write("          data-pip-api-key=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(pipConfig.amplitudeApiKey)}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"\n");
          out.write("          data-pip-server-url=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(pipConfig.amplitudeUrl)}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"/>\n");
          out.write("  ");
          final int evaldoAfterBody = _jspx_th_c_if_3.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_3.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_3);
        _jspx_th_c_if_3_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_3, _jsp_getInstanceManager(), _jspx_th_c_if_3_reused);
    }
    return false;
  }

  /**
   * Writes the keep-alive URL and timeout as a meta element, only for users that hasPermission
   * accepts with 'ROLE_UI_USER'.
   */
  private boolean renderKeepAliveIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_4_reused = false;
    final IfTag _jspx_th_c_if_4 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_4.setPageContext(_jspx_page_context);
      _jspx_th_c_if_4.setParent(null);
      // The function result is coerced to boolean. If loggedInUser is missing, hasPermission still
      // receives null as the user.
      _jspx_th_c_if_4.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${webui:hasPermission(loggedInUser, 'ROLE_UI_USER')}", boolean.class, _jspx_page_context, _jspx_fnmap_4));
      final int _jspx_eval_c_if_4 = _jspx_th_c_if_4.doStartTag();
      if (_jspx_eval_c_if_4 != Tag.SKIP_BODY) {
        do {
          out.write("\n    <meta id=\"webui-keep-alive-configuration\"\n");
          out.write("          name=\"webui-keep-alive-configuration\"\n");
          out.write("          data-keep-alive-url=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link['keepAlive'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"\n");
          out.write("          data-keep-alive-timeout=\"");
          // The timeout is passed through exactly as configured. This code does not interpret it
          // or check its unit.
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(config['dravanix.webui.keep.alive.requests.timeout'])}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\"/>\n");
          out.write("  ");
          final int evaldoAfterBody = _jspx_th_c_if_4.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_4.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_4);
        _jspx_th_c_if_4_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_4, _jsp_getInstanceManager(), _jspx_th_c_if_4_reused);
    }
    return false;
  }

  /**
   * Writes one webui-user-role meta element per role of the logged-in user. For example, two roles
   * give two elements, and null roles give none.
   */
  private boolean renderRolesForEach(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_forEach_1_reused = false;
    final ForEachTag _jspx_th_c_forEach_1 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
    try {
      _jspx_th_c_forEach_1.setPageContext(_jspx_page_context);
      _jspx_th_c_forEach_1.setParent(null);
      // Items are set before var here, unlike the notification loop. Both are plain setters, so
      // the order of the two calls does not matter.
      _jspx_th_c_forEach_1.setItems(new JspValueExpression("/webui/templates/main.jsp(140,2) '${loggedInUser.roles}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${loggedInUser.roles}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_forEach_1.setVar("role");
      final int[] _jspx_push_body_count_c_forEach_1 = new int[] { 0 };
      try {
        final int _jspx_eval_c_forEach_1 = _jspx_th_c_forEach_1.doStartTag();
        if (_jspx_eval_c_forEach_1 != Tag.SKIP_BODY) {
          do {
            out.write("\n    <meta name=\"webui-user-role\"\n");
            out.write("          data-user-role=\"");
            // Each role is coerced to String and encoded as an attribute, so any role object is
            // written through its string form.
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(role)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"/>\n");
            out.write("  ");
            final int evaldoAfterBody = _jspx_th_c_forEach_1.doAfterBody();
            if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
              break;
            }
          } while (true);
        }
        if (_jspx_th_c_forEach_1.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_c_forEach_1[0]-- > 0)
          out = _jspx_page_context.popBody();
        _jspx_th_c_forEach_1.doCatch(_jspx_exception);
      } finally {
        _jspx_th_c_forEach_1.doFinally();
      }
      _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_1);
      _jspx_th_c_forEach_1_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_forEach_1, _jsp_getInstanceManager(), _jspx_th_c_forEach_1_reused);
    }
    return false;
  }

  /**
   * Writes the notification meta elements only when notifications is not empty and
   * showNotificationBar is exactly 'true'.
   */
  private boolean renderNotificationBarIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_5_reused = false;
    final IfTag _jspx_th_c_if_5 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_5.setPageContext(_jspx_page_context);
      _jspx_th_c_if_5.setParent(null);
      // empty is true for null and for empty collections or maps. For example, an empty map writes
      // nothing even when the bar is enabled.
      _jspx_th_c_if_5.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${not empty notifications and layout.properties['showNotificationBar'] eq 'true'}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_5 = _jspx_th_c_if_5.doStartTag();
      if (_jspx_eval_c_if_5 != Tag.SKIP_BODY) {
        do {
          out.write("\n    ");
          if (renderNotificationBarForEach(_jspx_th_c_if_5, _jspx_page_context)) return true;
          out.write('\n');
          out.write(' ');
          out.write(' ');
          final int evaldoAfterBody = _jspx_th_c_if_5.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_5.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_5);
        _jspx_th_c_if_5_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_5, _jsp_getInstanceManager(), _jspx_th_c_if_5_reused);
    }
    return false;
  }

  /**
   * Loops over notifications a second time. For each item it sets notify and notificationText,
   * then writes a webui-notification meta element with that notification's fields.
   */
  private boolean renderNotificationBarForEach(final JspTag _jspx_th_c_if_5, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_forEach_2_reused = false;
    final ForEachTag _jspx_th_c_forEach_2 = (ForEachTag) _jspx_tagPool_c_forEach_var_items.get(ForEachTag.class);
    try {
      _jspx_th_c_forEach_2.setPageContext(_jspx_page_context);
      _jspx_th_c_forEach_2.setParent((Tag) _jspx_th_c_if_5);
      _jspx_th_c_forEach_2.setItems(new JspValueExpression("/webui/templates/main.jsp(145,4) '${notifications}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${notifications}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_forEach_2.setVar("notification");
      final int[] _jspx_push_body_count_c_forEach_2 = new int[] { 0 };
      try {
        final int _jspx_eval_c_forEach_2 = _jspx_th_c_forEach_2.doStartTag();
        if (_jspx_eval_c_forEach_2 != Tag.SKIP_BODY) {
          do {
            out.write("\n      ");
            // notify must be set before renderNotificationTextSet runs, because the message code
            // and arguments are read from notify.text and notify.arguments.
            if (renderNotifyValueSet(_jspx_th_c_forEach_2, _jspx_page_context, _jspx_push_body_count_c_forEach_2)) return true;
            out.write("\n");
            out.write("      ");
            if (renderNotificationTextSet(_jspx_th_c_forEach_2, _jspx_page_context, _jspx_push_body_count_c_forEach_2)) return true;
            out.write("\n");
            out.write("      <meta name=\"webui-notification\"\n");
            out.write("            data-notification\n");
            out.write("            data-shown=\"");
            // Each field of notify is encoded as an attribute. A missing field is written as an
            // empty value.
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(notify.shown)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"\n");
            out.write("            data-id=\"");
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(notify.id)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"\n");
            out.write("            data-type=\"");
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(notify.type)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"\n");
            out.write("            data-text=\"");
            // Holds the localized message captured for this notification, not the raw message
            // code.
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(notificationText)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"\n");
            out.write("            data-link=\"");
            out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(notify.link)}", String.class, _jspx_page_context, _jspx_fnmap_0));
            out.write("\"/>\n");
            out.write("    ");
            final int evaldoAfterBody = _jspx_th_c_forEach_2.doAfterBody();
            if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
              break;
            }
          } while (true);
        }
        if (_jspx_th_c_forEach_2.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        // Pops any body left pushed by renderNotificationTextSet when its nested message fails.
        // The writer is then back at the page level before doCatch runs.
        while (_jspx_push_body_count_c_forEach_2[0]-- > 0)
          out = _jspx_page_context.popBody();
        _jspx_th_c_forEach_2.doCatch(_jspx_exception);
      } finally {
        _jspx_th_c_forEach_2.doFinally();
      }
      _jspx_tagPool_c_forEach_var_items.reuse(_jspx_th_c_forEach_2);
      _jspx_th_c_forEach_2_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_forEach_2, _jsp_getInstanceManager(), _jspx_th_c_forEach_2_reused);
    }
    return false;
  }

  /**
   * Stores each item's value property as notify. Items that expose value this way, such as map
   * entries, yield the notification object itself.
   */
  private boolean renderNotifyValueSet(final JspTag _jspx_th_c_forEach_2, PageContext _jspx_page_context, final int[] _jspx_push_body_count_c_forEach_2) throws Throwable {
    boolean _jspx_th_c_set_11_reused = false;
    final SetTag _jspx_th_c_set_11 = (SetTag) _jspx_tagPool_c_set_var_value.get(SetTag.class);
    try {
      _jspx_th_c_set_11.setPageContext(_jspx_page_context);
      _jspx_th_c_set_11.setParent((Tag) _jspx_th_c_forEach_2);
      _jspx_th_c_set_11.setVar("notify");
      _jspx_th_c_set_11.setValue(new JspValueExpression("/webui/templates/main.jsp(146,6) '${notification.value}'",_jsp_getExpressionFactory().createValueExpression(_jspx_page_context.getELContext(),"${notification.value}",Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_set_11.doStartTag();
      if (_jspx_th_c_set_11.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var_value.reuse(_jspx_th_c_set_11);
        _jspx_th_c_set_11_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_11, _jsp_getInstanceManager(), _jspx_th_c_set_11_reused);
    }
    return false;
  }

  /**
   * Captures the localized text for notify.text, with notify.arguments, as notificationText. It
   * does so through a body-form set tag that wraps a message tag.
   */
  private boolean renderNotificationTextSet(final JspTag _jspx_th_c_forEach_2, PageContext _jspx_page_context, final int[] _jspx_push_body_count_c_forEach_2) throws Throwable {
    boolean _jspx_th_c_set_12_reused = false;
    final SetTag _jspx_th_c_set_12 = (SetTag) _jspx_tagPool_c_set_var.get(SetTag.class);
    try {
      _jspx_th_c_set_12.setPageContext(_jspx_page_context);
      _jspx_th_c_set_12.setParent((Tag) _jspx_th_c_forEach_2);
      _jspx_th_c_set_12.setVar("notificationText");
      final int _jspx_eval_c_set_12 = _jspx_th_c_set_12.doStartTag();
      if (_jspx_eval_c_set_12 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_12 != Tag.EVAL_BODY_INCLUDE) {
          // The shared counter is raised before the body is pushed. If the nested message throws,
          // the catch block in renderNotificationBarForEach knows to pop this body.
          _jspx_push_body_count_c_forEach_2[0]++;
          JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_set_12);
        }
        do {
          if (renderNotificationTextMessage(_jspx_th_c_set_12, _jspx_page_context, _jspx_push_body_count_c_forEach_2)) return true;
          final int evalDoAfterBody = _jspx_th_c_set_12.doAfterBody();
          if (evalDoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
        if (_jspx_eval_c_set_12 != Tag.EVAL_BODY_INCLUDE) {
          _jspx_page_context.popBody();
          // After a normal pop the counter is lowered again. On success it returns to its previous
          // value, so nothing is popped twice.
          _jspx_push_body_count_c_forEach_2[0]--;
        }
      }
      if (_jspx_th_c_set_12.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_12);
        _jspx_th_c_set_12_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_set_12, _jsp_getInstanceManager(), _jspx_th_c_set_12_reused);
    }
    return false;
  }

  /**
   * Resolves the message whose code is notify.text with notify.arguments and writes it into the
   * enclosing set tag's body.
   */
  private boolean renderNotificationTextMessage(final JspTag _jspx_th_c_set_12, PageContext _jspx_page_context, final int[] _jspx_push_body_count_c_forEach_2) throws Throwable {
    boolean _jspx_th_spring_message_2_reused = false;
    final MessageTag _jspx_th_spring_message_2 = (MessageTag) _jspx_tagPool_spring_message_arguments_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_2.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_2.setParent((Tag) _jspx_th_c_set_12);
      _jspx_th_spring_message_2.setCode((String) PageContextImpl.proprietaryEvaluate("${notify.text}", String.class, _jspx_page_context, null));
      // The arguments are passed as an untyped Object. They are handed to the message tag
      // unchanged.
      _jspx_th_spring_message_2.setArguments(PageContextImpl.proprietaryEvaluate("${notify.arguments}", Object.class, _jspx_page_context, null));
      final int[] _jspx_push_body_count_spring_message_2 = new int[] { 0 };
      try {
        _jspx_th_spring_message_2.doStartTag();
        if (_jspx_th_spring_message_2.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_2[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_2.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_2.doFinally();
      }
      _jspx_tagPool_spring_message_arguments_code.reuse(_jspx_th_spring_message_2);
      _jspx_th_spring_message_2_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_2, _jsp_getInstanceManager(), _jspx_th_spring_message_2_reused);
    }
    return false;
  }

  /**
   * Writes a header element that includes licenseInfo.jsp, only when the layout's showHeader
   * property coerces to true.
   */
  private boolean renderHeaderIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    // request and response are taken from the page context because the include below needs them
    // and this helper has no parameters for them.
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
    boolean _jspx_th_c_if_6_reused = false;
    final IfTag _jspx_th_c_if_6 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_6.setPageContext(_jspx_page_context);
      _jspx_th_c_if_6.setParent(null);
      // The property is coerced to boolean. The string "true" in any case gives true, while a
      // missing property gives false and no header.
      _jspx_th_c_if_6.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${layout.properties['showHeader']}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_6 = _jspx_th_c_if_6.doStartTag();
      if (_jspx_eval_c_if_6 != Tag.SKIP_BODY) {
        do {
          out.write("\n  <header>\n    ");
          // The path is relative, so it resolves against this page's location. It is included
          // without flushing the buffer first.
          JspRuntimeLibrary.include(request, response, "licenseInfo.jsp", out, false);
          out.write("\n");
          out.write("  </header>\n");
          final int evaldoAfterBody = _jspx_th_c_if_6.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_6.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_6);
        _jspx_th_c_if_6_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_6, _jsp_getInstanceManager(), _jspx_th_c_if_6_reused);
    }
    return false;
  }

  /**
   * Lets exactly one of its children render: the function bar when the menu is shown to a
   * logged-in user, and otherwise the spacer divs.
   */
  private boolean renderMainChoose(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_choose_0_reused = false;
    final ChooseTag _jspx_th_c_choose_0 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    try {
      _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
      _jspx_th_c_choose_0.setParent(null);
      final int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
      if (_jspx_eval_c_choose_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n    ");
          // Both child helpers are always called. The when tag renders only if its test holds, and
          // the otherwise tag renders only if no earlier when did.
          if (renderMenuWhen(_jspx_th_c_choose_0, _jspx_page_context)) return true;
          out.write("\n");
          out.write("    ");
          if (renderDesktopPlaceholderOtherwise(_jspx_th_c_choose_0, _jspx_page_context)) return true;
          out.write('\n');
          out.write(' ');
          out.write(' ');
          final int evaldoAfterBody = _jspx_th_c_choose_0.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_choose_0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
        _jspx_th_c_choose_0_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_choose_0, _jsp_getInstanceManager(), _jspx_th_c_choose_0_reused);
    }
    return false;
  }

  /**
   * Writes the upper function bar for a logged-in user when showMenu is 'true', with the search
   * form inside it controlled by a separate setting.
   */
  private boolean renderMenuWhen(final JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_when_0_reused = false;
    final WhenTag _jspx_th_c_when_0 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    try {
      _jspx_th_c_when_0.setPageContext(_jspx_page_context);
      // The parent link is required, because the when tag looks up its enclosing choose tag to
      // claim the right to render.
      _jspx_th_c_when_0.setParent((Tag) _jspx_th_c_choose_0);
      _jspx_th_c_when_0.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${layout.properties['showMenu'] eq 'true' and not empty loggedInUser}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
      if (_jspx_eval_c_when_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("      <div class=\"d-flex align-items-center upper-function-bar\">\n");
          out.write("        <div class=\"me-auto\"></div>\n");
          out.write("        ");
          if (renderSearchIf(_jspx_th_c_when_0, _jspx_page_context)) return true;
          out.write("\n");
          out.write("      </div>\n");
          out.write("    ");
          final int evaldoAfterBody = _jspx_th_c_when_0.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_when_0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
        _jspx_th_c_when_0_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_when_0, _jsp_getInstanceManager(), _jspx_th_c_when_0_reused);
    }
    return false;
  }

  /**
   * Writes the search form, with a localized placeholder, when the layout's showSearch property is
   * true.
   */
  private boolean renderSearchIf(final JspTag _jspx_th_c_when_0, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_7_reused = false;
    final IfTag _jspx_th_c_if_7 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_7.setPageContext(_jspx_page_context);
      _jspx_th_c_if_7.setParent((Tag) _jspx_th_c_when_0);
      // showSearch is coerced to boolean, unlike showMenu, which is compared with 'true' as a
      // string.
      _jspx_th_c_if_7.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${layout.properties['showSearch']}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_7 = _jspx_th_c_if_7.doStartTag();
      if (_jspx_eval_c_if_7 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("          <form id=\"searchForm\" class=\"d-none d-md-block\" name=\"searchForm\" method=\"get\">\n");
          out.write("            <div class=\"input-group searchInputWrapper\">\n");
          out.write("              <input id=\"searchinput\" class=\"form-control\" type=\"search\"\n");
          out.write("                     name=\"search\"\n");
          out.write("                     placeholder=\"");
          // The message text is written straight into the placeholder attribute, between the
          // quotes written before and after this call.
          if (renderSearchPlaceholderMessage(_jspx_th_c_if_7, _jspx_page_context)) return true;
          out.write("\"/>\n");
          out.write("              <button class=\"btn btn-secondary main-search-input\" type=\"submit\">\n");
          out.write("                <span class=\"fa fa-search\"></span>\n");
          out.write("              </button>\n");
          out.write("            </div>\n");
          out.write("          </form>\n");
          out.write("        ");
          final int evaldoAfterBody = _jspx_th_c_if_7.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_7.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_7);
        _jspx_th_c_if_7_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_7, _jsp_getInstanceManager(), _jspx_th_c_if_7_reused);
    }
    return false;
  }

  /**
   * Looks up the fixed message code "search" and writes its text as the search input's
   * placeholder.
   */
  private boolean renderSearchPlaceholderMessage(final JspTag _jspx_th_c_if_7, PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_spring_message_4_reused = false;
    final MessageTag _jspx_th_spring_message_4 = (MessageTag) _jspx_tagPool_spring_message_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_4.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_4.setParent((Tag) _jspx_th_c_if_7);
      _jspx_th_spring_message_4.setCode("search");
      final int[] _jspx_push_body_count_spring_message_4 = new int[] { 0 };
      try {
        _jspx_th_spring_message_4.doStartTag();
        if (_jspx_th_spring_message_4.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_4[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_4.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_4.doFinally();
      }
      _jspx_tagPool_spring_message_code.reuse(_jspx_th_spring_message_4);
      _jspx_th_spring_message_4_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_4, _jsp_getInstanceManager(), _jspx_th_spring_message_4_reused);
    }
    return false;
  }

  /**
   * Runs only when the function bar was not rendered. It writes two empty divs that keep the
   * layout height for desktop and mobile widths.
   */
  private boolean renderDesktopPlaceholderOtherwise(final JspTag _jspx_th_c_choose_0, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_otherwise_0_reused = false;
    final OtherwiseTag _jspx_th_c_otherwise_0 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    try {
      _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
      _jspx_th_c_otherwise_0.setParent((Tag) _jspx_th_c_choose_0);
      final int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
      if (_jspx_eval_c_otherwise_0 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("      <div class=\"d-none d-md-block main-search-height-desktop\"></div>\n");
          out.write("      <div class=\"d-block d-md-none main-search-height-mobile\"></div>\n");
          out.write("    ");
          final int evaldoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_otherwise_0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
        _jspx_th_c_otherwise_0_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_otherwise_0, _jsp_getInstanceManager(), _jspx_th_c_otherwise_0_reused);
    }
    return false;
  }

  /**
   * Writes an empty action-bar div when showActionBar coerces to true. A missing property writes
   * nothing.
   */
  private boolean renderActionBarIf(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_if_8_reused = false;
    final IfTag _jspx_th_c_if_8 = (IfTag) _jspx_tagPool_c_if_test.get(IfTag.class);
    try {
      _jspx_th_c_if_8.setPageContext(_jspx_page_context);
      _jspx_th_c_if_8.setParent(null);
      _jspx_th_c_if_8.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${layout.properties['showActionBar']}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_if_8 = _jspx_th_c_if_8.doStartTag();
      if (_jspx_eval_c_if_8 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("      <div class=\"action-bar\"></div>\n");
          out.write("    ");
          final int evaldoAfterBody = _jspx_th_c_if_8.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_if_8.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_8);
        _jspx_th_c_if_8_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_if_8, _jsp_getInstanceManager(), _jspx_th_c_if_8_reused);
    }
    return false;
  }

  /**
   * Chooses between the no-JavaScript warning and the included body fragment. Only one of the two
   * renders.
   */
  private boolean renderBodyChoose(PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_choose_1_reused = false;
    final ChooseTag _jspx_th_c_choose_1 = (ChooseTag) _jspx_tagPool_c_choose.get(ChooseTag.class);
    try {
      _jspx_th_c_choose_1.setPageContext(_jspx_page_context);
      _jspx_th_c_choose_1.setParent(null);
      final int _jspx_eval_c_choose_1 = _jspx_th_c_choose_1.doStartTag();
      if (_jspx_eval_c_choose_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("        ");
          if (renderNoScriptWhen(_jspx_th_c_choose_1, _jspx_page_context)) return true;
          out.write("\n");
          out.write("        ");
          if (renderBodyOtherwise(_jspx_th_c_choose_1, _jspx_page_context)) return true;
          out.write("\n");
          out.write("      ");
          final int evaldoAfterBody = _jspx_th_c_choose_1.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_choose_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_1);
        _jspx_th_c_choose_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_choose_1, _jsp_getInstanceManager(), _jspx_th_c_choose_1_reused);
    }
    return false;
  }

  /**
   * Renders the JavaScript warning table when javaScriptDisabled is 'true'. Because the table sits
   * inside noscript, a browser with scripts enabled does not show it.
   */
  private boolean renderNoScriptWhen(final JspTag _jspx_th_c_choose_1, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    boolean _jspx_th_c_when_1_reused = false;
    final WhenTag _jspx_th_c_when_1 = (WhenTag) _jspx_tagPool_c_when_test.get(WhenTag.class);
    try {
      _jspx_th_c_when_1.setPageContext(_jspx_page_context);
      _jspx_th_c_when_1.setParent((Tag) _jspx_th_c_choose_1);
      _jspx_th_c_when_1.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${param.javaScriptDisabled eq 'true'}", boolean.class, _jspx_page_context, null));
      final int _jspx_eval_c_when_1 = _jspx_th_c_when_1.doStartTag();
      if (_jspx_eval_c_when_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n");
          out.write("\n");
          out.write("          <noscript>\n");
          out.write("\n");
          out.write("            <div class=\"main-content-width-max\" align=\"center\">\n");
          out.write("              <div class=\"main-content-width-fix\" align=\"left\">\n");
          out.write("                <table class=\"simple-table\" width=\"100%\">\n");
          out.write("                  <tbody>\n");
          out.write("                  <tr>\n");
          out.write("                    <td align=\"center\">&nbsp;</td>\n");
          out.write("                  </tr>\n");
          out.write("                  <tr class=\"rowEven\">\n");
          out.write("                    <td align=\"center\"><em class=\"fa fa-exclamation-triangle main-warning-triangle-color\"></em>\n");
          out.write("                      <strong>");
          // The title, description and reload label are three separate message lookups, each with
          // its own handler from the same pool.
          if (renderJsTitleMessage(_jspx_th_c_when_1, _jspx_page_context)) return true;
          out.write("</strong></td>\n");
          out.write("                  </tr>\n");
          out.write("                  <tr>\n");
          out.write("                    <td align=\"center\">");
          if (renderJsDescriptionMessage(_jspx_th_c_when_1, _jspx_page_context)) return true;
          out.write("</td>\n");
          out.write("                  </tr>\n");
          out.write("                  <tr class=\"rowEven\">\n");
          out.write("                    <td align=\"center\"><a\n");
          out.write("                      href=\"");
          // The reload link points to the selected entry's plain link, without the
          // javaScriptDisabled parameter. Following it starts the refresh cycle again.
          out.write((String) PageContextImpl.proprietaryEvaluate("${e:forHtmlAttribute(link[navi.selectedEntry.id])}", String.class, _jspx_page_context, _jspx_fnmap_0));
          out.write("\">\n");
          out.write("                      <strong>");
          if (renderReloadMessage(_jspx_th_c_when_1, _jspx_page_context)) return true;
          out.write("</strong>\n");
          out.write("                    </a></td>\n");
          out.write("                  </tr>\n");
          out.write("                  </tbody>\n");
          out.write("                </table>\n");
          out.write("              </div>\n");
          out.write("            </div>\n");
          out.write("\n");
          out.write("          </noscript>\n");
          out.write("\n");
          out.write("        ");
          final int evaldoAfterBody = _jspx_th_c_when_1.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_when_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_1);
        _jspx_th_c_when_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_when_1, _jsp_getInstanceManager(), _jspx_th_c_when_1_reused);
    }
    return false;
  }

  /**
   * Writes the localized text for browsercheck.javascript.title as the bold heading of the
   * warning.
   */
  private boolean renderJsTitleMessage(final JspTag _jspx_th_c_when_1, PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_spring_message_6_reused = false;
    final MessageTag _jspx_th_spring_message_6 = (MessageTag) _jspx_tagPool_spring_message_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_6.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_6.setParent((Tag) _jspx_th_c_when_1);
      _jspx_th_spring_message_6.setCode("browsercheck.javascript.title");
      final int[] _jspx_push_body_count_spring_message_6 = new int[] { 0 };
      try {
        _jspx_th_spring_message_6.doStartTag();
        if (_jspx_th_spring_message_6.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_6[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_6.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_6.doFinally();
      }
      _jspx_tagPool_spring_message_code.reuse(_jspx_th_spring_message_6);
      _jspx_th_spring_message_6_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_6, _jsp_getInstanceManager(), _jspx_th_spring_message_6_reused);
    }
    return false;
  }

  /**
   * Writes the localized text for browsercheck.javascript.description in the warning's middle row.
   */
  private boolean renderJsDescriptionMessage(final JspTag _jspx_th_c_when_1, PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_spring_message_7_reused = false;
    final MessageTag _jspx_th_spring_message_7 = (MessageTag) _jspx_tagPool_spring_message_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_7.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_7.setParent((Tag) _jspx_th_c_when_1);
      _jspx_th_spring_message_7.setCode("browsercheck.javascript.description");
      final int[] _jspx_push_body_count_spring_message_7 = new int[] { 0 };
      try {
        _jspx_th_spring_message_7.doStartTag();
        if (_jspx_th_spring_message_7.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_7[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_7.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_7.doFinally();
      }
      _jspx_tagPool_spring_message_code.reuse(_jspx_th_spring_message_7);
      _jspx_th_spring_message_7_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_7, _jsp_getInstanceManager(), _jspx_th_spring_message_7_reused);
    }
    return false;
  }

  /**
   * Writes the localized text for reloadPage as the label of the reload link.
   */
  private boolean renderReloadMessage(final JspTag _jspx_th_c_when_1, PageContext _jspx_page_context) throws Throwable {
    boolean _jspx_th_spring_message_8_reused = false;
    final MessageTag _jspx_th_spring_message_8 = (MessageTag) _jspx_tagPool_spring_message_code.get(MessageTag.class);
    try {
      _jspx_th_spring_message_8.setPageContext(_jspx_page_context);
      _jspx_th_spring_message_8.setParent((Tag) _jspx_th_c_when_1);
      _jspx_th_spring_message_8.setCode("reloadPage");
      final int[] _jspx_push_body_count_spring_message_8 = new int[] { 0 };
      try {
        _jspx_th_spring_message_8.doStartTag();
        if (_jspx_th_spring_message_8.doEndTag() == Tag.SKIP_PAGE) {
          return true;
        }
      } catch (Throwable _jspx_exception) {
        while (_jspx_push_body_count_spring_message_8[0]-- > 0)
          _jspx_page_context.popBody();
        _jspx_th_spring_message_8.doCatch(_jspx_exception);
      } finally {
        _jspx_th_spring_message_8.doFinally();
      }
      _jspx_tagPool_spring_message_code.reuse(_jspx_th_spring_message_8);
      _jspx_th_spring_message_8_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_spring_message_8, _jsp_getInstanceManager(), _jspx_th_spring_message_8_reused);
    }
    return false;
  }

  /**
   * Includes the page body fragment named by layout.includes['body'] whenever the no-JavaScript
   * warning is not shown.
   */
  private boolean renderBodyOtherwise(final JspTag _jspx_th_c_choose_1, PageContext _jspx_page_context) throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
    boolean _jspx_th_c_otherwise_1_reused = false;
    final OtherwiseTag _jspx_th_c_otherwise_1 = (OtherwiseTag) _jspx_tagPool_c_otherwise.get(OtherwiseTag.class);
    try {
      _jspx_th_c_otherwise_1.setPageContext(_jspx_page_context);
      _jspx_th_c_otherwise_1.setParent((Tag) _jspx_th_c_choose_1);
      final int _jspx_eval_c_otherwise_1 = _jspx_th_c_otherwise_1.doStartTag();
      if (_jspx_eval_c_otherwise_1 != Tag.SKIP_BODY) {
        do {
          out.write("\n          ");
          // The included output goes into the same writer without flushing. Its markup lands
          // inside the tab-content div opened in _jspService.
          JspRuntimeLibrary.include(request, response, (String) PageContextImpl.proprietaryEvaluate("${layout.includes['body']}", String.class, _jspx_page_context, null), out, false);
          out.write("\n");
          out.write("        ");
          final int evaldoAfterBody = _jspx_th_c_otherwise_1.doAfterBody();
          if (evaldoAfterBody != jakarta.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
            break;
          }
        } while (true);
      }
      if (_jspx_th_c_otherwise_1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      } else {
        _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_1);
        _jspx_th_c_otherwise_1_reused = true;
      }
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_otherwise_1, _jsp_getInstanceManager(), _jspx_th_c_otherwise_1_reused);
    }
    return false;
  }
}
