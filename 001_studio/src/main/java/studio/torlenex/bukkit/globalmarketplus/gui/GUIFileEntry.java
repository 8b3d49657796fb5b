/*
 * One bundled GUI file: its jar resource name, the file name to write, and the server types it is
 * copied for, with none meaning all.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

import studio.torlenex.bukkit.globalmarketplus.configuration.ServerType;

class GUIFileEntry {

    final String resourceName;
    final String fileName;
    final ServerType[] servers;

    private GUIFileEntry(String fileName, String resourceName, ServerType... servers) {
        this.resourceName = resourceName;
        this.fileName = fileName;
        this.servers = servers;
    }

}
