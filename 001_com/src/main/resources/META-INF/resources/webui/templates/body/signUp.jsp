<%--
  Body of the self sign-up page (SignUpController): the form binds the "user" form bean, the new
  account under "user." and the captcha answer; an anonymous sign-up keeps its parameter and is
  offered a random address.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<h2><spring:message code="signUp.title"/></h2>
<form:form modelAttribute="user" method="post" action="${pageContext.request.contextPath}/webui/signUp.html">
  <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/></c:if>
  <c:if test="${param.anonymous eq 'true'}">
    <input type="hidden" name="anonymous" value="true"/>
    <c:if test="${empty user.user.email}"><c:set target="${user.user}" property="email" value="${randomMail}"/></c:if>
  </c:if>
  <p><label for="user.email"><spring:message code="user.email"/></label> <form:input path="user.email"/> <form:errors path="user.email"/></p>
  <p><label for="user.username"><spring:message code="username"/></label> <form:input path="user.username"/> <form:errors path="user.username"/></p>
  <p><c:out value="${passwordPolicyHint}"/></p>
  <p><label for="user.newPassword"><spring:message code="user.newPassword"/></label>
    <form:password path="user.newPassword" pattern="${passwordRegex}"/> <form:errors path="user.newPassword"/></p>
  <p><label for="user.newPasswordRetyped"><spring:message code="user.newPasswordRetyped"/></label>
    <form:password path="user.newPasswordRetyped"/> <form:errors path="user.newPasswordRetyped"/></p>
  <p><label for="user.language"><spring:message code="user.language"/></label> <form:input path="user.language"/></p>
  <p><img src="${pageContext.request.contextPath}/kaptcha.jpg" alt=""/></p>
  <p><label for="kaptcha"><spring:message code="kaptcha"/></label> <form:input path="kaptcha"/> <form:errors path="kaptcha"/></p>
  <p><button type="submit"><spring:message code="signUp.submit"/></button></p>
</form:form>
