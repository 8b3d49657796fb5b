package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;

/**
 * The mail a record is about ({@link MailPickupRecord}).
 */
public interface MailTransactionRecord {

    /**
     * The mail the record is about. MailRecord declares the same getter, but neither interface
     * extends the other.
     */
    ItemMail getMail();
}
