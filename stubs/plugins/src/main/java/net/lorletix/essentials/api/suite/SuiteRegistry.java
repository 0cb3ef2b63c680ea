// Stand-in for the ShadowEssentials hub API: net.lorletix.essentials.api.suite.SuiteRegistry (reached as
// core().suite()) and its nested PluginInfo with its builder, exactly as ShadowQuests's SuiteBridge
// reflects them.
package net.lorletix.essentials.api.suite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The plug-ins of the suite that announced themselves to the hub, by id (a later announce replaces). */
public final class SuiteRegistry {

    private final Map<String, PluginInfo> announced = new LinkedHashMap<>();

    public synchronized void announce(PluginInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("info may not be null");
        }
        announced.put(info.id(), info);
    }

    /** Stand-in: what was announced, in order. */
    public synchronized List<PluginInfo> announced() {
        return new ArrayList<>(announced.values());
    }

    public synchronized Optional<PluginInfo> find(String id) {
        return Optional.ofNullable(id == null ? null : announced.get(id.toLowerCase(Locale.ROOT)));
    }

    /** What a plug-in says about itself: id, display name, version and the hub API version it speaks. */
    public static final class PluginInfo {

        private final String id;
        private final String displayName;
        private final String version;
        private final int apiVersion;

        private PluginInfo(Builder builder) {
            this.id = builder.id;
            this.displayName = builder.displayName == null ? builder.id : builder.displayName;
            this.version = builder.version;
            this.apiVersion = builder.apiVersion;
        }

        /** A builder for the plug-in with this id (lower-cased). */
        public static Builder builder(String id) {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("id may not be blank");
            }
            return new Builder(id.toLowerCase(Locale.ROOT));
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        public String version() {
            return version;
        }

        public int apiVersion() {
            return apiVersion;
        }

        @Override
        public String toString() {
            return displayName + " " + version + " (" + id + ", api " + apiVersion + ")";
        }

        /** Fills in a PluginInfo; each setter returns the builder. */
        public static final class Builder {

            private final String id;
            private String displayName;
            private String version = "unknown";
            private int apiVersion = 1;

            private Builder(String id) {
                this.id = id;
            }

            public Builder displayName(String displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder version(String version) {
                this.version = version;
                return this;
            }

            public Builder apiVersion(int apiVersion) {
                this.apiVersion = apiVersion;
                return this;
            }

            public PluginInfo build() {
                return new PluginInfo(this);
            }
        }
    }
}
