<%--
  Body of the user administration's create-or-edit page (CreateOrEditUserController): the form
  binds the fields of the "user" model attribute; an existing user is sent with its uuid, so the
  controller loads it before binding. The storage figures and flags come from "items".
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<h2><spring:message code="${empty user.uuid ? 'user.create.title' : 'user.edit.title'}"/></h2>
<form:form modelAttribute="user" method="post" action="${pageContext.request.contextPath}/webui/admin/createOrEditUser.html">
  <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/></c:if>
  <c:if test="${not empty user.uuid}"><input type="hidden" name="userUuid" value="<c:out value='${user.uuid}'/>"/></c:if>
  <p><label for="email"><spring:message code="user.email"/></label>
    <form:input path="email"/> <form:errors path="email"/></p>
  <p><label for="username"><spring:message code="username"/></label>
    <form:input path="username"/> <form:errors path="username"/></p>
  <p><label for="firstName"><spring:message code="user.firstName"/></label> <form:input path="firstName"/></p>
  <p><label for="lastName"><spring:message code="user.lastName"/></label> <form:input path="lastName"/></p>
  <p><label for="company"><spring:message code="user.company"/></label> <form:input path="company"/></p>
  <p><label for="position"><spring:message code="user.position"/></label> <form:input path="position"/></p>
  <p><label for="phone"><spring:message code="user.phone"/></label> <form:input path="phone"/> <form:errors path="phone"/></p>
  <p><label for="language"><spring:message code="user.language"/></label> <form:input path="language"/></p>
  <p><label for="signature"><spring:message code="user.signature"/></label> <form:textarea path="signature"/></p>
  <p><c:out value="${passwordPolicyHint}"/></p>
  <p><label for="currentPassword"><spring:message code="user.currentPassword"/></label>
    <form:password path="currentPassword"/> <form:errors path="currentPassword"/></p>
  <p><label for="newPassword"><spring:message code="user.newPassword"/></label>
    <form:password path="newPassword" pattern="${passwordRegex}"/> <form:errors path="newPassword"/></p>
  <p><label for="newPasswordRetyped"><spring:message code="user.newPasswordRetyped"/></label>
    <form:password path="newPasswordRetyped"/> <form:errors path="newPasswordRetyped"/></p>
  <p><form:checkbox path="forceNewPassword"/> <label for="forceNewPassword1"><spring:message code="user.forceNewPassword"/></label></p>
  <p><form:checkbox path="enabled"/> <label for="enabled1"><spring:message code="user.enabled"/></label></p>
  <p><form:checkbox path="sendUserData"/> <label for="sendUserData1"><spring:message code="user.sendUserData"/></label></p>
  <c:if test="${not empty user.uuid}">
    <p><label for="tfaObligated"><spring:message code="user.tfaObligated"/></label>
      <select id="tfaObligated" name="tfaObligated">
        <option value="true" ${items.tfaObligated ? 'selected' : ''}><spring:message code="yes"/></option>
        <option value="false" ${items.tfaObligated ? '' : 'selected'}><spring:message code="no"/></option>
      </select></p>
  </c:if>
  <c:if test="${items.SUBMITBOX_ENBALED}">
    <p><form:checkbox path="defaultSubmitBox.enabled"/> <label for="defaultSubmitBox.enabled1"><spring:message code="user.submitBox.enabled"/></label></p>
    <p><label for="defaultSubmitBox.name"><spring:message code="user.submitBox.name"/></label> <form:input path="defaultSubmitBox.name"/></p>
  </c:if>
  <c:if test="${items.releaseFlag}">
    <p><label for="groups"><spring:message code="${items.groupName}"/></label>
      <select id="groups" name="groups" multiple="multiple">
        <c:forEach items="${items.groupProvider}" var="group">
          <c:set var="selected" value="false"/>
          <c:forEach items="${user.groups}" var="userGroup"><c:if test="${userGroup.name eq group.name}"><c:set var="selected" value="true"/></c:if></c:forEach>
          <option value="<c:out value='${group.name}'/>" ${selected ? 'selected' : ''}><c:out value="${group.name}"/></option>
        </c:forEach>
      </select></p>
  </c:if>
  <c:if test="${not empty items.MODEL_USED_STORAGE}">
    <p><spring:message code="user.storage"/>: <c:out value="${items.MODEL_USED_STORAGE}"/> / <c:out value="${items.MODEL_ASSIGNED_STORAGE}"/></p>
  </c:if>
  <p><button type="submit"><spring:message code="save"/></button></p>
</form:form>
