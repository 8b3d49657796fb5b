/*
 * Reads the function-button section for the current language from the buy-inventory GUI config. It
 * creates one BuyInventoryButton for each upload key it finds, Equality-Upload first and then
 * Average-Upload. Each button gets its mode, view permission, slots, extra settings and display
 * item from the same full path, built with the owning GUI's player and placeholders.
 */
package studio.torlenex.bukkit.globalmarketplus.buyinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.gui.model.ButtonConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class FunctionButtonBuilder
{
  private final BuyInventoryGui owner;
  /**
   * Holds zero, one or two buttons, depending on which keys are present.
   */
  private final List<BuyInventoryButton> buttons = new ArrayList();
  
  public FunctionButtonBuilder(BuyInventoryGui gui)
  {
    this.owner = gui;
  }
  
  public FunctionButtonBuilder build()
  {
    // Clearing first lets build be called again without adding duplicate buttons.
    this.buttons.clear();
    ConfigFile configFile;
    // The section is found in the protected config, while the loaders below read getConfig() using
    // the same full path.
    ConfigurationSection configurationSection = (configFile = ConfigFile.BUY_INVENTORY_GUI).getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Function-Buttons");
    // A missing section leaves getButtons empty.
    if (configurationSection == null) {
      return this;
    }
    Map<String, String> map = this.owner.getAllPlaceholders();
    YamlConfiguration yamlConfiguration = configFile.getConfig();
    
    // The presence of the key alone decides whether the button is made. Equality is added before
    // average, so the list follows that order.
    if (configurationSection.get("Equality-Upload") != null)
    {
      BuyInventoryButton buyInventoryButton = BuyInventoryButton.create(this.owner);
      buyInventoryButton.setMode(ButtonMode.EQUALITY_UPLOAD);
      String str;
      buyInventoryButton.loadViewPermission(yamlConfiguration, str = configurationSection.getCurrentPath() + ".Equality-Upload");
      buyInventoryButton.loadSlots(yamlConfiguration, str);
      new ButtonConfigLoader(buyInventoryButton).load(yamlConfiguration, str, this.owner.getPlayer(), map);
      buyInventoryButton.setItem2(new ItemBuilder(this.owner).applyAll(yamlConfiguration, configFile.getFileName(), str, this.owner.getPlayer(), map, false).getItem());
      this.buttons.add(buyInventoryButton);
    }
    if (configurationSection.get("Average-Upload") != null)
    {
      BuyInventoryButton buyInventoryButton = BuyInventoryButton.create(this.owner);
      buyInventoryButton.setMode(ButtonMode.AVERAGE_UPLOAD);
      String str;
      buyInventoryButton.loadViewPermission(yamlConfiguration, str = configurationSection.getCurrentPath() + ".Average-Upload");
      buyInventoryButton.loadSlots(yamlConfiguration, str);
      new ButtonConfigLoader(buyInventoryButton).load(yamlConfiguration, str, this.owner.getPlayer(), map);
      buyInventoryButton.setItem2(new ItemBuilder(this.owner).applyAll(yamlConfiguration, configFile.getFileName(), str, this.owner.getPlayer(), map, false).getItem());
      this.buttons.add(buyInventoryButton);
    }
    // Returns itself so that build can be chained with getButtons.
    return this;
  }
  
  public BuyInventoryGui getOwner()
  {
    return this.owner;
  }
  
  public List<BuyInventoryButton> getButtons()
  {
    return this.buttons;
  }
}
