<%-- The body of the user group page (editUserGroup.html). Opened (GET), it shows the group's name
     and description, one checkbox per permission the page offers (ticked where the group holds it;
     a locked one is sent along as a hidden field, since a disabled box is not sent) and the
     group's settings by config group; the form posts to the page's address, which alone carries
     the group's uuid ("new" for a new group). Saved (POST, the model then holds errors), it shows the
     errors or that the group was saved, with a link to open the group again. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="fn" uri="jakarta.tags.functions" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:url var="groupLink" value="${link['editUserGroup']}">
  <c:param name="userGroupUuid" value="${param.userGroupUuid}"/>
</c:url>
<div class="container edit-user-group">
<c:choose>
  <c:when test="${not empty errors}">
    <form:form modelAttribute="form">
      <c:choose>
        <c:when test="${errors.hasErrors()}">
          <div class="alert alert-danger"><form:errors path="*" element="div"/></div>
        </c:when>
        <c:otherwise>
          <div class="alert alert-success"><spring:message code="userGroup.saved"/></div>
        </c:otherwise>
      </c:choose>
    </form:form>
    <a href="${fn:escapeXml(groupLink)}"><spring:message code="userGroup.open"/></a>
  </c:when>
  <c:otherwise>
    <form:form modelAttribute="form" method="post" action="${groupLink}">
      <div class="mb-3">
        <label for="userGroup.name"><spring:message code="userGroup.name"/></label>
        <form:input path="userGroup.name" cssClass="form-control"/>
      </div>
      <div class="mb-3">
        <label for="userGroup.description"><spring:message code="description"/></label>
        <form:textarea path="userGroup.description" cssClass="form-control"/>
      </div>
      <fieldset class="mb-3">
        <legend><spring:message code="userGroup.permissions"/></legend>
        <c:forEach var="permissionList" items="${[permissions, administrationPermissions, secuMailsPermissions,
            secuRoomsPermissions, secuFormsPermissions, secuFlowsPermissions, governancePermissions, reportsPermissions,
            protocolsPermissions]}">
          <c:forEach var="permission" items="${permissionList}">
            <c:set var="held" value="${userGroup.isMemberOfRole(permission.permission)}"/>
            <div class="form-check">
              <label class="form-check-label">
                <input class="form-check-input" type="checkbox" name="roles" value="${fn:escapeXml(permission.permission)}"
                       ${held ? 'checked' : ''} ${permission.enabled ? '' : 'disabled'}/>
                <c:out value="${permission.permission}"/>
              </label>
              <c:if test="${held and not permission.enabled}">
                <input type="hidden" name="roles" value="${fn:escapeXml(permission.permission)}"/>
              </c:if>
            </div>
          </c:forEach>
        </c:forEach>
      </fieldset>
      <c:forEach var="groupName" items="${sortedGroups}">
        <c:if test="${not empty propertyDefinition[groupName]}">
          <fieldset class="mb-3">
            <legend><spring:message code="${groupName}"/></legend>
            <c:forEach var="definition" items="${propertyDefinition[groupName]}">
              <c:set var="value" value="${form.properties[definition.name]}"/>
              <div class="mb-2">
                <label><c:out value="${definition.name}"/>
                  <c:choose>
                    <c:when test="${definition.configType.typeName eq 'boolean'}">
                      <select class="form-select" name="properties[${fn:escapeXml(definition.name)}]">
                        <option value="true" ${value eq 'true' ? 'selected' : ''}>true</option>
                        <option value="false" ${value eq 'true' ? '' : 'selected'}>false</option>
                      </select>
                    </c:when>
                    <c:otherwise>
                      <input class="form-control" type="text" name="properties[${fn:escapeXml(definition.name)}]"
                             value="${fn:escapeXml(value.getClass().array ? fn:join(value, ',') : value)}"/>
                    </c:otherwise>
                  </c:choose>
                </label>
              </div>
            </c:forEach>
          </fieldset>
        </c:if>
      </c:forEach>
      <button class="btn btn-primary" type="submit"><spring:message code="userGroup.save"/></button>
    </form:form>
  </c:otherwise>
</c:choose>
</div>
