// Stand-in for Paper's PluginMeta: the plugin.yml field the plugin reads.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
