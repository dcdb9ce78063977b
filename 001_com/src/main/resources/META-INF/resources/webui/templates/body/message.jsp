<%--
  Body of the message page (MessageController): the title and text of the decoded message, the
  text with its variables, and the link that leads on.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<h2><spring:message code="${message.title}" text="${message.title}"/></h2>
<p><spring:message code="${message.text}" arguments="${message.messageVars}" text="${message.text}"/></p>
<p><a href="<c:out value='${message.okLink}'/>">OK</a></p>
