/*
 * Wraps a property name only after the config manager confirms that the property exists and that
 * its config type is a FileConfigType, so holding an instance means that check passed. The
 * constructor is private, which makes of the only way to get one; equality and string form come
 * from the wrapped name alone.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.type.FileConfigType;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Names a config property whose config type is a {@link FileConfigType}.
 *
 * Instances can only be created through {@link #of(String, IConfigManager)}, which yields an empty
 * result for unknown properties and for properties of any other config type.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public final class FileConfigKey {

	@Getter
	private final String value;

	public static Optional<FileConfigKey> of(@Nullable String propertyName, IConfigManager configManager) {
		if (propertyName == null || !configManager.containsProperty(propertyName)) {
			return Optional.empty();
		}
		// loadPropertyDefinition is reached only after containsProperty succeeded. A known
		// property of any other config type yields an empty result rather than an error.
		return configManager.loadPropertyDefinition(propertyName).getConfigType() instanceof FileConfigType
				? Optional.of(new FileConfigKey(propertyName)) : Optional.empty();
	}
}
