/*
 * Builds the "Group Feature State" event, whose four properties are all required. The step builder
 * chains IEnabled, IFeature, IGroupId, IMemberCount and IBuild, with each setter returning the
 * next interface. Callers must therefore set enabled, feature, groupId and memberCount in exactly
 * that order before build() becomes reachable.
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class GroupFeatureState extends Event {
    /**
     * Feature has a single constant; the map receives the string from getValue(), not the
     * constant.
     */
    public enum Feature {
        SECUROOMS_DRIVE("securooms_drive");

        private final String value;

        public String getValue() {
            return value;
        }

        Feature(String value) {
            this.value = value;
        }
    }

    private GroupFeatureState(Builder builder) {
        super("Group Feature State", builder.properties);
    }

    public static IEnabled builder() {
        return new Builder();
    }

    public static class Builder implements IEnabled, IFeature, IGroupId, IMemberCount, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        @Override
        public IFeature enabled(boolean enabled) {
            // The primitive boolean is autoboxed to Boolean for the map, so enabled can never be
            // null.
            properties.put("enabled", enabled);
            return this;
        }

        @Override
        public IGroupId feature(Feature feature) {
            properties.put("feature", feature.getValue());
            return this;
        }

        @Override
        public IMemberCount groupId(String groupId) {
            properties.put("group_id", groupId);
            return this;
        }

        @Override
        public IBuild memberCount(Integer memberCount) {
            // memberCount is a boxed Integer, so unlike enabled a null count is accepted and
            // stored.
            properties.put("member_count", memberCount);
            return this;
        }

        @Override
        public GroupFeatureState build() {
            return new GroupFeatureState(this);
        }
    }

    public interface IEnabled {
        IFeature enabled(boolean enabled);
    }

    public interface IFeature {
        IGroupId feature(Feature feature);
    }

    public interface IGroupId {
        IMemberCount groupId(String groupId);
    }

    public interface IMemberCount {
        IBuild memberCount(Integer memberCount);
    }

    public interface IBuild {
        GroupFeatureState build();
    }
}
