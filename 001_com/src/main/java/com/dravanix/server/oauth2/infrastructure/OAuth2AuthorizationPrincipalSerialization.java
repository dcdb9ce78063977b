/*
 * Jackson module that lets a stored OAuth2 authorization carry the login's UserPrincipal. The
 * principal is written as its identity, role names, enabled flag and session revision (it has no
 * password to write), with its class name as type id, and read back through its constructor. The
 * module also allows the principal's class in the polymorphic type validator the security modules
 * are built with.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.authentication.UserPrincipal;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.jackson.SecurityJacksonModule;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.Version;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import tools.jackson.databind.jsontype.TypeSerializer;

public class OAuth2AuthorizationPrincipalSerialization extends SecurityJacksonModule {

	private static final String USER_UUID = "userUuid";
	private static final String USERNAME = "username";
	private static final String EMAIL = "email";
	private static final String AUTHORITIES = "authorities";
	private static final String ENABLED = "enabled";
	private static final String SESSION_REVISION = "sessionRevision";

	public OAuth2AuthorizationPrincipalSerialization() {
		super(OAuth2AuthorizationPrincipalSerialization.class.getName(), Version.unknownVersion());
		addSerializer(UserPrincipal.class, new UserPrincipalSerializer());
		addDeserializer(UserPrincipal.class, new UserPrincipalDeserializer());
	}

	@Override
	public void configurePolymorphicTypeValidator(BasicPolymorphicTypeValidator.Builder builder) {
		builder.allowIfSubType(UserPrincipal.class);
	}

	private static final class UserPrincipalSerializer extends ValueSerializer<UserPrincipal> {

		@Override
		public void serialize(UserPrincipal principal, JsonGenerator gen, SerializationContext ctxt) {
			gen.writeStartObject();
			writeProperties(principal, gen);
			gen.writeEndObject();
		}

		@Override
		public void serializeWithType(UserPrincipal principal, JsonGenerator gen, SerializationContext ctxt,
		                              TypeSerializer typeSer) {
			// The principal sits in an Object-typed field, so the type id written here is what
			// lets the reader pick this module's deserializer again.
			var typeId = typeSer.writeTypePrefix(gen, ctxt, typeSer.typeId(principal, JsonToken.START_OBJECT));
			writeProperties(principal, gen);
			typeSer.writeTypeSuffix(gen, ctxt, typeId);
		}

		private static void writeProperties(UserPrincipal principal, JsonGenerator gen) {
			gen.writeStringProperty(USER_UUID, principal.getUserUuid());
			gen.writeStringProperty(USERNAME, principal.getUsername());
			gen.writeStringProperty(EMAIL, principal.getEmail());
			gen.writeArrayPropertyStart(AUTHORITIES);
			for (GrantedAuthority authority : principal.getAuthorities()) {
				gen.writeString(authority.getAuthority());
			}
			gen.writeEndArray();
			gen.writeBooleanProperty(ENABLED, principal.isEnabled());
			gen.writeStringProperty(SESSION_REVISION, principal.getSessionRevision());
		}
	}

	private static final class UserPrincipalDeserializer extends ValueDeserializer<UserPrincipal> {

		@Override
		public UserPrincipal deserialize(JsonParser p, DeserializationContext ctxt) {
			JsonNode node = ctxt.readTree(p);
			JsonNode sessionRevision = node.path(SESSION_REVISION);
			return new UserPrincipal(
					node.path(USER_UUID).asString(),
					node.path(USERNAME).asString(),
					node.path(EMAIL).asString(),
					node.path(AUTHORITIES).valueStream().map(JsonNode::asString).toList(),
					node.path(ENABLED).asBoolean(),
					sessionRevision.isString() ? sessionRevision.asString() : null);
		}
	}
}
