<%--
  Body of the report pages (the report controllers under webui/controller/reports): the filter
  form the controllers read (period as epoch milliseconds, user filter, checkbox, GENERATE) posted
  back to the page, the links to the CSV and PDF exports, and the report table the report service
  rendered as HTML ("reportInHtml" in the "items" model).
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="page" value="${requestScope['jakarta.servlet.forward.request_uri']}"/>
<form method="post" action="<c:out value='${page}'/>">
  <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/></c:if>
  <p><input type="text" name="STARTDATE" value="<c:out value='${items.startDate}'/>"/>
     <input type="text" name="ENDDATE" value="<c:out value='${items.endDate}'/>"/>
     <input type="text" name="FILTER-1" value="<c:out value='${items.userFilter}'/>"/>
     <input type="checkbox" name="CHECKBOX-1" value="true"/>
     <input type="submit" name="GENERATE" value="OK"/></p>
</form>
<p><a href="<c:out value='${page}'/>?download=CSV-DOWNLOAD">CSV</a> <a href="<c:out value='${page}'/>?download=PDF-DOWNLOAD">PDF</a></p>
<c:out value="${items.reportInHtml}" escapeXml="false"/>
