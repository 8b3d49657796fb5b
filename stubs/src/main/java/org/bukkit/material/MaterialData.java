// Stand-in for the Bukkit API's MaterialData, written from the plugins' calls; not Bukkit's code.
package org.bukkit.material;

public class MaterialData {

    private final byte data;

    /**
     * Takes only data; Bukkit's constructors also take a material type.
     */
    public MaterialData(byte data) {
        this.data = data;
    }

    public byte getData() {
        return data;
    }
}
