/*
 * Reads the config definition from an XML file: a configDefinition root holding group elements,
 * which hold property elements with optional attribute children. Each property's type comes from
 * the ConfigTypeFactory and its default is converted by that type. The file is located through the
 * resource resolver; the parsed definition is kept until a reload is asked for.
 */
package com.dravanix.config.resource;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.model.ConfigDefinition;
import com.dravanix.config.model.IConfigDefinition;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.config.model.PropertyDefinition;
import com.dravanix.config.model.PropertyGroupDefinition;
import com.dravanix.resolver.IResourceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The generated setters fill configTypeFactory, resourceResolver and path; all three must be set
 * before the first parse, which dereferences them.
 */
@Log4j2
@Setter
public class XMLConfigDefinitionResource implements IConfigDefinitionResource {

    /**
     * A property without a scope attribute gets this scope; "group" and "user" are the only other
     * accepted scopes.
     */
    private static final String SCOPE_GLOBAL = "global";
    private static final String UI_GROUP_DEFAULT = "default";

    private ConfigTypeFactory configTypeFactory;

    private IResourceResolver resourceResolver;

    /**
     * The location of the definition file, e.g. "classpath:config-definition.xml".
     */
    private String path;

    /**
     * Excluded from the setters so only parse writes it; volatile makes a definition stored by one
     * thread visible to the others.
     */
    @Setter(lombok.AccessLevel.NONE)
    private volatile IConfigDefinition configDefinition;

    /**
     * @throws IllegalStateException when the file is missing or not a valid definition
     */
    @Override
    public IConfigDefinition parse(boolean reload) {
        // Read once into a local so the null check and the return see the same reference;
        // concurrent first calls may each read the file, and the last one stored stays.
        var current = configDefinition;
        if (current == null || reload) {
            // If read throws, the field keeps the previous definition.
            current = read();
            configDefinition = current;
        }
        return current;
    }

    private IConfigDefinition read() {
        var resource = resourceResolver.resolve(path);
        if (!resource.exists()) {
            throw new IllegalStateException("Config definition " + path + " not found");
        }
        try (InputStream input = resource.getInputStream()) {
            var factory = DocumentBuilderFactory.newInstance();
            // The definition is a local file; still, no DTD and no external entities are read.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A DOCTYPE makes parsing fail with a SAXException; a parser that lacks this feature
            // throws ParserConfigurationException, which is reported as an invalid definition.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            // The factory is not namespace-aware, so getTagName is the name as written in the
            // file.
            var root = factory.newDocumentBuilder().parse(input).getDocumentElement();
            if (!"configDefinition".equals(root.getTagName())) {
                throw new IllegalStateException("Config definition " + path + " has root <" + root.getTagName() + ">, not <configDefinition>");
            }
            var groups = new ArrayList<IPropertyGroupDefinition>();
            // Only direct group children of the root are read, in file order; other elements and
            // text are skipped.
            for (Element group : children(root, "group")) {
                groups.add(readGroup(group));
            }
            var definition = new ConfigDefinition(groups);
            log.info("Read config definition {}: {} groups, {} properties", path, groups.size(),
                     definition.getPropertyDefinitionsAsMap().size());
            return definition;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read config definition " + path, e);
        } catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid config definition " + path + ": " + e.getMessage(), e);
        }
    }

    private IPropertyGroupDefinition readGroup(Element group) {
        String name = required(group, "name");
        var properties = new ArrayList<IPropertyDefinition>();
        for (Element property : children(group, "property")) {
            // The group name is passed only for error messages.
            properties.add(readProperty(property, name));
        }
        // An absent flag reads as false, and an absent key list as an empty list.
        return new PropertyGroupDefinition(name,
                                           flag(group, "hidden"),
                                           flag(group, "requiresLicense"),
                                           keys(group, "conditionalOn"),
                                           keys(group, "conditionalOnNot"),
                                           properties);
    }

    private IPropertyDefinition readProperty(Element property, String groupName) {
        String name = required(property, "name");
        // An unknown type name throws IllegalArgumentException from the factory.
        var type = configTypeFactory.getConfigType(required(property, "type"));
        var attributes = new LinkedHashMap<String, String>();
        for (Element attribute : children(property, "attribute")) {
            // The value is taken untrimmed and is "" when absent; a repeated attribute name keeps
            // the last value.
            attributes.put(required(attribute, "name"), attribute.getAttribute("value"));
        }
        // A blank scope means "global"; the check is case-sensitive, so "User" is rejected.
        String scope = optional(property, "scope", SCOPE_GLOBAL);
        if (!List.of(SCOPE_GLOBAL, "group", "user").contains(scope)) {
            throw new IllegalArgumentException("Property " + name + " in " + groupName + " has unknown scope '" + scope + "'");
        }
        // deprecatedLink is null when the attribute is absent but "" when it is present and empty,
        // unlike the other optional attributes.
        var builder = PropertyDefinition.builder()
                .name(name)
                .configType(type)
                .scope(scope)
                .secure(flag(property, "secure"))
                .hidden(flag(property, "hidden"))
                .readOnly(flag(property, "readOnly"))
                .restartRequired(flag(property, "restartRequired"))
                .uiGroup(optional(property, "uiGroup", UI_GROUP_DEFAULT))
                .conditionalOn(keys(property, "conditionalOn"))
                .deprecatedHint(flag(property, "deprecatedHint"))
                .deprecatedLink(property.hasAttribute("deprecatedLink") ? property.getAttribute("deprecatedLink") : null)
                .attributes(Collections.unmodifiableMap(attributes));
        // The default is converted with the finished definition, so the type sees key and scope.
        var withoutDefault = builder.build();
        // The default text is passed to the type untrimmed.
        if (property.hasAttribute("default")) {
            try {
                // The text of a default such as "true" becomes Boolean.TRUE for a boolean
                // property; invalid text is reported with the property and type name.
                builder.defaultValue(type.convertFromString(property.getAttribute("default"), withoutDefault));
            } catch (ConfigException e) {
                throw new IllegalArgumentException("Default of property " + name + " is no valid " + type.getTypeName(), e);
            }
        }
        // The same builder is built again, now carrying the converted default.
        return builder.build();
    }

    private static List<Element> children(Element parent, String tagName) {
        var elements = new ArrayList<Element>();
        // Only direct children are visited, so matching elements nested deeper are not found.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && tagName.equals(element.getTagName())) {
                elements.add(element);
            }
        }
        return elements;
    }

    private static String required(Element element, String attribute) {
        // getAttribute yields "" for a missing attribute, so missing and blank are rejected alike.
        String value = element.getAttribute(attribute).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("<" + element.getTagName() + "> without " + attribute);
        }
        return value;
    }

    private static String optional(Element element, String attribute, String defaultValue) {
        String value = element.getAttribute(attribute).trim();
        return value.isEmpty() ? defaultValue : value;
    }

    private static boolean flag(Element element, String attribute) {
        // Only "true" in any letter case counts; "yes", "1" and a missing attribute are false.
        return Boolean.parseBoolean(element.getAttribute(attribute).trim());
    }

    private static List<String> keys(Element element, String attribute) {
        // " a, b,,c " becomes [a, b, c]; a missing attribute splits into [""], which the filter
        // drops, leaving an empty list.
        return Arrays.stream(element.getAttribute(attribute).split(","))
                .map(String::trim)
                .filter(key -> !key.isEmpty())
                .toList();
    }
}
