<%--
  Body of the own settings page (MySettingsController): the form binds the "user" model attribute,
  of which the controller lets only the fields the user may change through; directory (LDAP, SAML)
  users do not see the fields their directory owns. The storage figures and flags come from
  "items", the login disclaimer from "disclaimer".
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<h2><spring:message code="mySettings.title"/></h2>
<c:if test="${param.saved eq 'true'}"><p><spring:message code="hint.changes.saved"/></p></c:if>
<form:form modelAttribute="user" method="post" action="${pageContext.request.contextPath}/webui/mySettings.html">
  <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/></c:if>
  <c:if test="${not user.samlUser and not user.ldapUser}">
    <%-- after a refused save "items" holds only the SecuPass lock: the field comes back with its error --%>
    <c:set var="emailError"><form:errors path="email"/></c:set>
    <c:if test="${items.modifiable or not empty emailError}">
      <p><label for="email"><spring:message code="user.email"/></label> <form:input path="email"/> ${emailError}</p>
    </c:if>
    <p><label for="firstName"><spring:message code="user.firstName"/></label> <form:input path="firstName"/></p>
    <p><label for="lastName"><spring:message code="user.lastName"/></label> <form:input path="lastName"/></p>
    <p><label for="company"><spring:message code="user.company"/></label> <form:input path="company"/></p>
    <p><label for="position"><spring:message code="user.position"/></label> <form:input path="position"/></p>
    <p><label for="phone"><spring:message code="user.phone"/></label> <form:input path="phone"/></p>
    <p><c:out value="${passwordPolicyHint}"/></p>
    <p><label for="currentPassword"><spring:message code="user.currentPassword"/></label>
      <form:password path="currentPassword"/> <form:errors path="currentPassword"/></p>
    <p><label for="newPassword"><spring:message code="user.newPassword"/></label>
      <form:password path="newPassword" pattern="${passwordRegex}"/> <form:errors path="newPassword"/></p>
    <p><label for="newPasswordRetyped"><spring:message code="user.newPasswordRetyped"/></label>
      <form:password path="newPasswordRetyped"/> <form:errors path="newPasswordRetyped"/></p>
  </c:if>
  <p><label for="language"><spring:message code="user.language"/></label> <form:input path="language"/></p>
  <p><label for="signature"><spring:message code="user.signature"/></label> <form:textarea path="signature"/></p>
  <c:if test="${pipEnabledForInstance}">
    <p><form:checkbox path="pipEnabled"/> <label for="pipEnabled1"><spring:message code="user.pipEnabled"/></label></p>
  </c:if>
  <c:if test="${not empty user.defaultSubmitBox and not items.disableChange}">
    <p><label for="defaultSubmitBox.name"><spring:message code="user.submitBox.name"/></label> <form:input path="defaultSubmitBox.name"/></p>
  </c:if>
  <c:if test="${not empty items.MODEL_USED_STORAGE}">
    <p><spring:message code="user.storage"/>: <c:out value="${items.MODEL_USED_STORAGE}"/> / <c:out value="${items.MODEL_ASSIGNED_STORAGE}"/></p>
  </c:if>
  <p><button type="submit"><spring:message code="save"/></button></p>
</form:form>
<c:if test="${not empty disclaimer}"><div class="disclaimer"><c:out value="${disclaimer}"/></div></c:if>
