/*
 * Supplies the config type for a type name of the config definition. The custom types handed in
 * (those that need beans, such as the user group type) win; all other names are the built-in
 * types registered here with their text forms and rules.
 */
package com.dravanix.config.resource;

import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.config.type.BooleanConfigType;
import com.dravanix.config.type.EnumConfigType;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.config.type.IConfigType;
import com.dravanix.config.type.IntegerConfigType;
import com.dravanix.config.type.LongConfigType;
import com.dravanix.config.type.PasswordConfigType;
import com.dravanix.config.type.SerializableConfigType;
import com.dravanix.config.type.StringArrayConfigType;
import com.dravanix.config.type.StringConfigType;
import com.dravanix.util.FileUtil;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.quartz.CronExpression;
import org.springframework.util.MimeTypeUtils;

public class ConfigTypeFactory {

    /**
     * Matches only the whole text: "#" followed by exactly 3, 4, 6 or 8 hex digits, so "#fff" and
     * "#336699cc" pass while "#12345" and "fff" fail.
     */
    private static final Pattern COLOR = Pattern.compile("#(?:\\p{XDigit}{3}|\\p{XDigit}{4}|\\p{XDigit}{6}|\\p{XDigit}{8})");

    /**
     * Compared after trimming and upper-casing the text, so " tcp " is accepted as a
     * syslogProtocol value.
     */
    private static final Set<String> SYSLOG_PROTOCOLS = Set.of("TCP", "UDP", "SSL", "TLS");

    /**
     * Declared after COLOR and SYSLOG_PROTOCOLS, so both are set when the validators built here
     * first run.
     */
    private static final Map<String, IConfigType> BUILT_IN_TYPES = builtInTypes();

    private final Map<String, IConfigType> customTypes;

    public ConfigTypeFactory(Map<String, ? extends IConfigType> customTypes) {
        // Map.copyOf keeps a snapshot, so types added to the caller's map afterwards are not seen;
        // it rejects null keys and values.
        this.customTypes = Map.copyOf(customTypes);
    }

    /**
     * @throws IllegalArgumentException for a name that is neither a custom nor a built-in type
     */
    public IConfigType getConfigType(String typeName) {
        // A custom type registered under a built-in name, e.g. "string", replaces the built-in
        // one.
        IConfigType type = customTypes.getOrDefault(typeName, BUILT_IN_TYPES.get(typeName));
        if (type == null) {
            throw new IllegalArgumentException("Unknown config type '" + typeName + "'");
        }
        return type;
    }

    /**
     * Each type is keyed by its own getTypeName(), so two types with the same name would leave
     * only the later one.
     */
    private static Map<String, IConfigType> builtInTypes() {
        var types = new LinkedHashMap<String, IConfigType>();
        // Validators such as ZoneId.of, Path.of and Pattern.compile return non-null whenever they
        // return, so they reject text only by throwing.
        List.of(
                new StringConfigType("string"),
                new PasswordConfigType(),
                new StringConfigType("color", text -> COLOR.matcher(text).matches()),
                new StringConfigType("url", text -> URI.create(text).isAbsolute()),
                new StringConfigType("charset", Charset::isSupported),
                new StringConfigType("timezone", text -> ZoneId.of(text) != null),
                new StringConfigType("path", text -> Path.of(text) != null),
                new StringConfigType("userTimestampField"),
                new StringConfigType("level1PasswordProtectionMode"),
                new StringConfigType("syslogProtocol", text -> SYSLOG_PROTOCOLS.contains(text.trim().toUpperCase(Locale.ROOT))),
                new StringConfigType("email", text -> EmailValidator.getInstance().isValid(text)),
                new StringConfigType("regex", text -> Pattern.compile(text) != null),
                new StringConfigType("cron", CronExpression::isValidExpression),
                new EnumConfigType<>("accountCleanupAction", AccountCleanupAction.class),
                new BooleanConfigType(),
                new IntegerConfigType("integer", null),
                new IntegerConfigType("timePeriodDays", 1),
                new IntegerConfigType("fileSizeMegabytes", -1),
                new LongConfigType("long", Long::valueOf, null),
                new LongConfigType("timePeriod", Long::valueOf, 1L),
                new LongConfigType("timeout", Long::valueOf, null),
                new LongConfigType("fileSize", FileUtil::parseToBytes, null),
                new LongConfigType("datetime", ConfigTypeFactory::parseDateTime, null),
                new StringArrayConfigType("stringArray", item -> true, false),
                new StringArrayConfigType("emails", item -> EmailValidator.getInstance().isValid(item), true),
                new StringArrayConfigType("mimeTypes", item -> MimeTypeUtils.parseMimeType(item) != null, true),
                new StringArrayConfigType("ipRange", ConfigTypeFactory::isIpRange, true),
                new FileConfigType(),
                new SerializableConfigType()
        ).forEach(type -> types.put(type.getTypeName(), type));
        // The copy is immutable and does not keep the insertion order, which nothing here relies
        // on.
        return Map.copyOf(types);
    }

    /**
     * Epoch milliseconds, or an ISO-8601 date and time, with an offset or in the server's zone.
     */
    private static Long parseDateTime(String text) {
        // Text of digits with an optional minus is read as epoch milliseconds; too many digits
        // make Long.valueOf throw NumberFormatException.
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        try {
            // Text with an offset, such as a "+02:00" suffix, is converted to an instant at that
            // offset.
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // Text without an offset is read in the JVM's default zone; if this parse also fails,
            // its DateTimeParseException propagates.
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }

    /**
     * A single address ("10.0.0.1"), a network ("10.0.0.0/8", "fd00::/8") or a range
     * ("10.0.0.1-10.0.0.9"), IPv4 or IPv6.
     */
    private static boolean isIpRange(String item) {
        var validator = InetAddressValidator.getInstance();
        int slash = item.indexOf('/');
        if (slash >= 0) {
            String address = item.substring(0, slash);
            String prefix = item.substring(slash + 1);
            // One to three digits only, so parseInt cannot overflow; an empty or signed prefix
            // like "/" or "/-1" is rejected here.
            if (!prefix.matches("\\d{1,3}")) {
                return false;
            }
            int maxPrefix = validator.isValidInet4Address(address) ? 32 : validator.isValidInet6Address(address) ? 128 : -1;
            return Integer.parseInt(prefix) <= maxPrefix;
        }
        // Only reached without a slash, since a slash is handled above.
        int dash = item.indexOf('-');
        if (dash >= 0) {
            return validator.isValid(item.substring(0, dash).trim()) && validator.isValid(item.substring(dash + 1).trim());
        }
        // Without slash or dash the item must be a single IPv4 or IPv6 address.
        return validator.isValid(item);
    }
}
