/*
 * Lists the seven kinds of recorded history. Each kind carries a config section name, the command
 * name used to ask for it, and the extra query parameters that its filter class accepts on top of
 * the common ones. commandTabComplete sends tab completion to that same filter class, so each
 * constant's parameters and completions come from one filter.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder;

import java.util.ArrayList;
import java.util.List;

import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordParameter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.AuctionFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailSenderFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailTransactionFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseTypeFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.RecordFilterCommand;
import studio.torlenex.bukkit.globalmarketplus.query.filter.TransactionFilter;

public enum RecordType {
    
    MERCHANDISE_UPLOAD_RECORD("Merchandise-Upload", "merchandiseUpload", MerchandiseTypeFilter.firstParameter(), MerchandiseTypeFilter.secondParameter()),
    MERCHANDISE_REMOVE_RECORD("Merchandise-Remove", "merchandiseRemove", MerchandiseFilter.firstParameter(), MerchandiseFilter.secondParameter()),
    PAYMENT_RECORD("Payment", "payment", TransactionFilter.firstParameter(), TransactionFilter.secondParameter()),
    /**
     * The transaction type takes four extra parameters from its filter, while every other type
     * takes two.
     */
    TRANSACTION_RECORD("Transaction", "transaction", RecordFilterCommand.firstParameter(), RecordFilterCommand.secondParameter(), RecordFilterCommand.thirdParameter(), RecordFilterCommand.fourthParameter()),
    AUCTION_RECORD("Auction", "auction", AuctionFilter.firstParameter(), AuctionFilter.secondParameter()),
    MAIL_EXCHANGE_RECORD("Mail-Exchange", "mailExchange", MailSenderFilter.firstParameter(), MailSenderFilter.secondParameter()),
    MAIL_PICKUP_RECORD("Mail-Pick-Up", "mailPickUp", MailTransactionFilter.firstParameter(), MailTransactionFilter.secondParameter());
    
    private final String configPath;
    private final String commandName;
    /**
     * RecorderSession.execute appends these after RecordParameter.all() and uses the first name
     * that matches. An extra parameter whose name clashes with a common one is therefore never
     * selected.
     */
    private final RecordParameter[] extraParameters;
    
    private RecordType(String configPath, String commandName, RecordParameter... extraParameters) {
        this.configPath = configPath;
        this.commandName = commandName;
        this.extraParameters = extraParameters;
    }
    
    /**
     * The pairing of each constant with its filter class must match the one in
     * RecorderSession.execute, or completions would offer parameters that the query rejects. Every
     * constant has a case, so the empty list is only a fallback.
     */
    public static List commandTabComplete(RecordType recordType, SubCommand subCommand, String[] args) {
        switch (recordType) {
            case MAIL_EXCHANGE_RECORD:
                return MailSenderFilter.tabComplete(subCommand, args);
                
            case MAIL_PICKUP_RECORD:
                return MailTransactionFilter.tabComplete(subCommand, args);
                
            case MERCHANDISE_REMOVE_RECORD:
                return MerchandiseFilter.tabComplete(subCommand, args);
                
            case MERCHANDISE_UPLOAD_RECORD:
                return MerchandiseTypeFilter.tabComplete(subCommand, args);
                
            case PAYMENT_RECORD:
                return TransactionFilter.tabComplete(subCommand, args);
                
            case TRANSACTION_RECORD:
                return RecordFilterCommand.tabComplete(subCommand, args);
                
            case AUCTION_RECORD:
                return AuctionFilter.tabComplete(subCommand, args);
                
            default:
                return new ArrayList<>();
        }
    }

    /**
     * This is the hyphenated section name, for example Mail-Pick-Up for MAIL_PICKUP_RECORD, while
     * the command name is camel case, as in mailPickUp.
     */
    public String getConfigPath() {
        return configPath;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * Returns the constant's own array rather than a copy, so any change a caller makes affects
     * every later use of that constant.
     */
    public RecordParameter[] getExtraParameters() {
        return extraParameters;
    }
    
}
