<%--
  Body of the storage log page (StorageLogViewController): the storage used and assigned on the
  whole system, its split between SecuRooms and the rest, whether the usage figures are being
  recounted (STORAGE_QUOTA_DIRTY), then the storage log as on the other log pages.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<p><spring:message code="user.storage"/>: <c:out value="${MODEL_USED_STORAGE}"/> / <c:out value="${MODEL_ASSIGNED_STORAGE}"/>
  (<c:out value="${MODEL_USED_STORAGE_PERCENT}"/>%)</p>
<p><spring:message code="logView.storage.securooms"/>: <c:out value="${MODEL_STORAGE_SECUROOMS}"/> (<c:out value="${MODEL_STORAGE_SECUROOMS_PERCENT}"/>%)</p>
<p><spring:message code="logView.storage.other"/>: <c:out value="${MODEL_STORAGE_OTHER}"/> (<c:out value="${MODEL_STORAGE_OTHER_PERCENT}"/>%)</p>
<c:if test="${STORAGE_QUOTA_DIRTY}"><p><spring:message code="logView.storage.dirty"/></p></c:if>
<jsp:include page="logView.jsp"/>
