<%--
  Body of the settings list (ListConfigController): one link per config group the user may edit
  ("groups"), titled by the group's message, to the group's form on the setting group page.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h2><spring:message code="navigation.listConfig"/></h2>
<ul>
  <c:forEach var="group" items="${groups}">
    <c:url var="groupLink" value="${link['configForm']}"><c:param name="editGroup" value="${group.name}"/></c:url>
    <li><a href="<c:out value='${groupLink}'/>"><spring:message code="${group.name}" text="${group.name}"/></a></li>
  </c:forEach>
</ul>
