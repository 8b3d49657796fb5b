/*
 * Holds the four boolean flags of one merchandise entry (hidden merchandise, hidden merchant name,
 * unlimited, never expire), keyed by its UID, and converts them to and from JSON. A new instance
 * starts from the defaults read through MerchandiseParameter, and the typed setters or
 * setOptionValue change them afterwards. serialize writes the UID plus only the flags that differ
 * from the defaults. deserialize rebuilds from the defaults and then applies the keys present, so
 * a round trip reproduces the flags only while the configured defaults stay the same.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import com.bradavan.lib.json.JSONObject;

public class MerchandiseOption {

    private final long merchandiseUID;
    private boolean hiddenMerchantName;
    private boolean hiddenMerchandise;
    private boolean unlimited;
    private boolean neverExpire;

    /**
     * Each flag is seeded from the configured default at construction time, so instances built
     * before and after a config change can start with different values.
     */
    public MerchandiseOption(long merchandiseUID) {
        this.merchandiseUID = merchandiseUID;
        hiddenMerchantName = MerchandiseParameter.HIDDEN_MERCHANT_NAME.getBooleanValue();
        hiddenMerchandise = MerchandiseParameter.HIDDEN_MERCHANDISE.getBooleanValue();
        unlimited = MerchandiseParameter.UNLIMITED.getBooleanValue();
        neverExpire = MerchandiseParameter.NEVER_EXPIRE.getBooleanValue();
    }

    /**
     * Parses the value through its string form with Boolean.valueOf, so only a case-insensitive
     * "true" gives true and any other text gives false; a null value throws NullPointerException.
     * EDIT_ALL, REPRICING and RETAIL_PRICE_REPRICING match no case and change nothing.
     */
    public void setOptionValue(MerchandiseParameter parameter, Object value) {
        switch (parameter) {
            case HIDDEN_MERCHANDISE:
                hiddenMerchandise = Boolean.valueOf(value.toString());
                break;
            case HIDDEN_MERCHANT_NAME:
                hiddenMerchantName = Boolean.valueOf(value.toString());
                break;
            case UNLIMITED:
                unlimited = Boolean.valueOf(value.toString());
                break;
            case NEVER_EXPIRE:
                neverExpire = Boolean.valueOf(value.toString());
        }
    }

    /**
     * Returns the flag boxed as a Boolean; parameters with no flag here fall to the default branch
     * and read as false.
     */
    public Object getOptionValue(MerchandiseParameter parameter) {
        switch (parameter) {
            case HIDDEN_MERCHANDISE:
                return hiddenMerchandise;
            case HIDDEN_MERCHANT_NAME:
                return hiddenMerchantName;
            case UNLIMITED:
                return unlimited;
            case NEVER_EXPIRE:
                return neverExpire;
            default:
                return false;
        }
    }

    public JSONObject serialize() {
        return serialize(this);
    }

    @Override
    public String toString() {
        return serialize().toJSONString();
    }

    // Only options that differ from the configured defaults are written.
    public static JSONObject serialize(MerchandiseOption option) {
        // Example: with the Unlimited default false and this option unlimited, a UID of 5 gives
        // {"MerchandiseUID":5,"Unlimited":true}, and the other three keys are absent.
        JSONObject json = new JSONObject();
        json.put("MerchandiseUID", option.merchandiseUID);
        if (option.hiddenMerchandise != MerchandiseParameter.HIDDEN_MERCHANDISE.getBooleanValue()) {
            json.put("HiddenMerchandise", option.isHiddenMerchandise());
        }
        if (option.hiddenMerchantName != MerchandiseParameter.HIDDEN_MERCHANT_NAME.getBooleanValue()) {
            json.put("HiddenMerchantName", option.isHiddenMerchantName());
        }
        if (option.unlimited != MerchandiseParameter.UNLIMITED.getBooleanValue()) {
            json.put("Unlimited", option.isUnlimited());
        }
        if (option.neverExpire != MerchandiseParameter.NEVER_EXPIRE.getBooleanValue()) {
            json.put("NeverExpire", option.isNeverExpire());
        }
        return json;
    }

    public static MerchandiseOption deserialize(JSONObject json) {
        // Absent keys keep the value the constructor took from the current defaults, so if a
        // default changed after saving, an unwritten flag now follows the new default.
        MerchandiseOption option = new MerchandiseOption(json.getLong("MerchandiseUID"));
        if (json.containsKey("HiddenMerchandise")) {
            option.setHiddenMerchandise(json.getBoolean("HiddenMerchandise"));
        }
        if (json.containsKey("HiddenMerchantName")) {
            option.setHiddenMerchantName(json.getBoolean("HiddenMerchantName"));
        }
        if (json.containsKey("Unlimited")) {
            option.setUnlimited(json.getBoolean("Unlimited"));
        }
        if (json.containsKey("NeverExpire")) {
            option.setNeverExpire(json.getBoolean("NeverExpire"));
        }
        return option;
    }

    public long getMerchandiseUID() {
        return merchandiseUID;
    }

    public boolean isHiddenMerchantName() {
        return hiddenMerchantName;
    }

    public void setHiddenMerchantName(boolean hiddenMerchantName) {
        this.hiddenMerchantName = hiddenMerchantName;
    }

    public boolean isHiddenMerchandise() {
        return hiddenMerchandise;
    }

    public void setHiddenMerchandise(boolean hiddenMerchandise) {
        this.hiddenMerchandise = hiddenMerchandise;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public boolean isNeverExpire() {
        return neverExpire;
    }

    public void setNeverExpire(boolean neverExpire) {
        this.neverExpire = neverExpire;
    }
}
