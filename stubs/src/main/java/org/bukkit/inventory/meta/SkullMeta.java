// Stand-in for the Bukkit API's SkullMeta, written from the plugins' calls; not Bukkit's code.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;
    // GlobalMarketPlus reads and writes this field by reflection to carry a head's texture.
    private GameProfile profile;

    public String getOwner() {
        return owner == null ? null : owner.getName();
    }

    public boolean setOwner(String name) {
        owner = name == null ? null : Bukkit.getOfflinePlayer(name);
        // Always true; Bukkit returns false for a name longer than sixteen characters.
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    /**
     * Not a Bukkit SkullMeta method; reads the first textures property of the profile field.
     */
    public String getTexture() {
        return profile == null ? null : profile.getProperties().get("textures").stream().map(Property::getValue).findFirst().orElse(null);
    }

    public void setTexture(String texture) {
        profile = texture == null ? null : new GameProfile(UUID.nameUUIDFromBytes(texture.getBytes()), "Skull");
        if (profile != null) {
            profile.getProperties().put("textures", new Property("textures", texture));
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null && getTexture() == null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(getOwner(), ((SkullMeta) o).getOwner()) && Objects.equals(getTexture(), ((SkullMeta) o).getTexture());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getOwner());
    }
}
