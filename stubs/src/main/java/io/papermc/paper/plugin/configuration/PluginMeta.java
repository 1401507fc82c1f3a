// Stand-in for Paper's PluginMeta.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
