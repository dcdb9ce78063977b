<%--
  Body of the setting group page (ConfigFormController): the settings of the group ("editGroup")
  by UI group, each a field values[key] of the "configForm" model: a choice where a list item
  provider offers the values (several for a list, which sends nothing while none is chosen), true
  or false for a boolean, an upload for a file, a text field otherwise; read-only settings are only
  shown. A save that failed shows its errors ("errors"), by their code where no text has one.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="fn" uri="jakarta.tags.functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<h2><spring:message code="${editGroup.name}" text="${editGroup.name}"/></h2>
<form:form modelAttribute="configForm" method="post" enctype="multipart/form-data"
           action="${pageContext.request.contextPath}${link['configForm']}">
  <input type="hidden" name="editGroup" value="<c:out value='${editGroup.name}'/>"/>
  <c:forEach var="error" items="${errors.allErrors}"><div class="error"><spring:message code="${error.code}" arguments="${error.arguments}"
      text="${empty error.defaultMessage ? error.code : error.defaultMessage}"/></div></c:forEach>
  <c:forEach var="uiGroup" items="${configForm.uiGroups}">
    <fieldset><legend><c:out value="${uiGroup.key}"/></legend>
    <c:forEach var="key" items="${uiGroup.value}">
      <c:set var="value" value="${configForm.values[key]}"/>
      <c:set var="typeName" value="${editGroup.propertyDefinitionsAsMap[key].configType.typeName}"/>
      <c:set var="choices" value="${itemProviderRegistry.mappings[key].items}"/>
      <p><label><c:out value="${key}"/>
      <c:choose>
        <c:when test="${configForm.readOnlyProperties.contains(key)}"><c:out value="${value}"/></c:when>
        <c:when test="${not empty choices and (typeName eq 'userGroup' or typeName eq 'stringArray')}">
          <c:set var="joined" value=",${value.getClass().array ? fn:join(value, ',') : value},"/>
          <select name="values[<c:out value='${key}'/>]" multiple="multiple">
            <c:forEach var="choice" items="${choices}">
              <option value="<c:out value='${choice.key}'/>" ${fn:contains(joined, ','+=choice.key+=',') ? 'selected' : ''}><spring:message code="${choice.value}" text="${choice.value}"/></option>
            </c:forEach>
          </select>
        </c:when>
        <c:when test="${not empty choices}">
          <select name="values[<c:out value='${key}'/>]">
            <c:forEach var="choice" items="${choices}">
              <option value="<c:out value='${choice.key}'/>" ${choice.key eq value ? 'selected' : ''}><spring:message code="${choice.value}" text="${choice.value}"/></option>
            </c:forEach>
          </select>
        </c:when>
        <c:when test="${typeName eq 'boolean'}">
          <select name="values[<c:out value='${key}'/>]">
            <option value="true" ${value ? 'selected' : ''}>true</option>
            <option value="false" ${value ? '' : 'selected'}>false</option>
          </select>
        </c:when>
        <c:when test="${typeName eq 'file'}"><input type="file" name="values[<c:out value='${key}'/>]"/></c:when>
        <c:otherwise><input type="text" name="values[<c:out value='${key}'/>]" value="<c:out value='${value}'/>"/></c:otherwise>
      </c:choose>
      </label></p>
    </c:forEach>
    </fieldset>
  </c:forEach>
  <p><button type="submit"><spring:message code="save"/></button></p>
</form:form>
