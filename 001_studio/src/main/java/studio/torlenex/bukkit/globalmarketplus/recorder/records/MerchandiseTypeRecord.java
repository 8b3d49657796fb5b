package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;

/**
 * The merchandise a record is about ({@link MerchandiseUploadRecord}).
 */
public interface MerchandiseTypeRecord {

    /**
     * The merchandise the record is about. MerchandiseRecord declares the same getter as a
     * separate type.
     */
    Merchandise getMerchandise();
}
