<%--
  Body of the page that adds a certificate (CertificateInfoController): the PEM text of the
  certificate, bound to the "certificateInfoFormBean", posted back to the page, which saves it and
  leads on to the certificate list.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<h2><spring:message code="navigation.certificateInfo"/></h2>
<form:form modelAttribute="certificateInfoFormBean" method="post"
           action="${pageContext.request.contextPath}${link['certificateInfo']}">
  <p><form:textarea path="pemFormattedCertificate" rows="20" cols="70"/></p>
  <p><button type="submit"><spring:message code="save"/></button></p>
</form:form>
