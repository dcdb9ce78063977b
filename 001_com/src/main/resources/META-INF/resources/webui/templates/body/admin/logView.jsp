<%--
  Body of the system, security and persistence log pages (SystemLogViewController and its
  subclasses): the last lines of the log ("log") under its file name ("logName"), and a link that
  downloads the whole file as a zip (the page with download=true).
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h2><c:out value="${logName}"/></h2>
<p><a href="?download=true"><spring:message code="logView.download"/></a></p>
<pre><c:out value="${log}"/></pre>
