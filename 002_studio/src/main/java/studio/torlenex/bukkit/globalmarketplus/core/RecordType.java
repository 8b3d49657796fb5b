/*
 * Lists the eight kinds of marketplace record. Each kind carries a config path, a command name and
 * the extra query parameters its recorder accepts. Those parameters come from the recorder
 * classes' static getters while the enum initialises, so those classes load together with this
 * enum. RecorderCommand adds the default parameters to a type's own parameters to check user
 * key:value arguments. commandTabComplete sends tab completion to the recorder that matches the
 * type. Record.parse finds the constant from JSON by its name.
 */
package studio.torlenex.bukkit.globalmarketplus.core;

import java.util.ArrayList;
import java.util.List;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.query.ExtraParameter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.AuctionRecorder;
import studio.torlenex.bukkit.globalmarketplus.core.query.filter.BalanceChangeRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailExchangeRecorder;
import studio.torlenex.bukkit.globalmarketplus.core.query.filter.MailPickupRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseRemoveRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseUploadRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.PaymentRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.TransactionRecorder;

public enum RecordType {
    
    /**
     * Arguments follow the constructor order: config path first, then command name, then any
     * number of extra parameters.
     */
    MERCHANDISE_UPLOAD_RECORD("Merchandise-Upload", "merchandiseUpload", MerchandiseUploadRecorder.getMerchandiseKey(), MerchandiseUploadRecorder.getOperatorKey()), 
    MERCHANDISE_REMOVE_RECORD("Merchandise-Remove", "merchandiseRemove", MerchandiseRemoveRecorder.getMerchandiseKey(), MerchandiseRemoveRecorder.getOperatorKey()),
    PAYMENT_RECORD("Payment", "payment", PaymentRecorder.getPayeeKey(), PaymentRecorder.getAmountKey()),
    TRANSACTION_RECORD("Transaction", "transaction", TransactionRecorder.getMerchantKey(), TransactionRecorder.getCurrencyKey(), TransactionRecorder.getTypeKey(), TransactionRecorder.getTraderKey()),
    AUCTION_RECORD("Auction", "auction", AuctionRecorder.getPriceKey(), AuctionRecorder.getTraderKey()),
    MAIL_EXCHANGE_RECORD("Mail-Exchange", "mailExchange", MailExchangeRecorder.getSenderKey(), MailExchangeRecorder.getReceiverKey()),
    MAIL_PICKUP_RECORD("Mail-Pick-Up", "mailPickUp", MailPickupRecorder.getSenderKey(), MailPickupRecorder.getReceiverKey()),
    /**
     * This type takes five extra parameters, the most of any constant, and each one can be used as
     * a query key.
     */
    BALANCE_CHANGE_RECORD("Balance-Change", "balanceChange", BalanceChangeRecorder.getUnexecutedKey(), BalanceChangeRecorder.getCurrencyKey(), BalanceChangeRecorder.getMerchantKey(), BalanceChangeRecorder.getSucceedKey(), BalanceChangeRecorder.getTraderKey());
    
    /**
     * Hands completion to the static completeArguments of the matching recorder. A null recordType
     * throws in the switch before any case is tried.
     */
    public static List commandTabComplete(RecordType recordType, SubCommand subCommand, String[] args) {
        switch (recordType) {
            case MAIL_EXCHANGE_RECORD:
                return MailExchangeRecorder.completeArguments(subCommand, args);
            case MAIL_PICKUP_RECORD:
                return MailPickupRecorder.completeArguments(subCommand, args);
            case MERCHANDISE_REMOVE_RECORD:
                return MerchandiseRemoveRecorder.completeArguments(subCommand, args);
            case MERCHANDISE_UPLOAD_RECORD:
                return MerchandiseUploadRecorder.completeArguments(subCommand, args);
            case PAYMENT_RECORD:
                return PaymentRecorder.completeArguments(subCommand, args);
            case TRANSACTION_RECORD:
                return TransactionRecorder.completeArguments(subCommand, args);
            case AUCTION_RECORD:
                return AuctionRecorder.completeArguments(subCommand, args);
            case BALANCE_CHANGE_RECORD:
                return BalanceChangeRecorder.completeArguments(subCommand, args);
        }
        // A fresh empty list for any type without a case. All eight current constants have one.
        return new ArrayList();
    }
    
    private final String commandName;
    private final String configPath;
    /**
     * The getter returns this array itself, not a copy, so a change made by a caller is seen by
     * every later user of the constant.
     */
    private final ExtraParameter[] extraParameters;
    
    /**
     * The varargs allow a different number of parameters per constant: two for most, four for
     * TRANSACTION_RECORD and five for BALANCE_CHANGE_RECORD.
     */
    RecordType(String configPath, String commandName, ExtraParameter... extraParameters) {
        this.configPath = configPath;
        this.commandName = commandName;
        this.extraParameters = extraParameters;
    }
    
    public String getConfigPath() {
        return configPath;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    public ExtraParameter[] getExtraParameters() {
        return extraParameters;
    }
}
