/*
 * Runs an admin record lookup of one type. It checks the user's key:value arguments and hands them
 * to that type's recorder to build a RecordQuery. It then runs the query through
 * RecordQueryBuilder, rebuilds each row's "Record" column with Record.parse, and filters the
 * results in memory with the query's filterRecords. Any bad argument, refused query or SQL error
 * sends a message and returns null, so a non-null result always holds its loaded records.
 */
package studio.torlenex.bukkit.globalmarketplus.query;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.query.filter.AuctionRecorder;
import studio.torlenex.bukkit.globalmarketplus.core.query.filter.BalanceChangeRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailExchangeRecorder;
import studio.torlenex.bukkit.globalmarketplus.core.query.filter.MailPickupRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseRemoveRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseUploadRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.PaymentRecorder;
import studio.torlenex.bukkit.globalmarketplus.query.filter.TransactionRecorder;
import studio.torlenex.bukkit.globalmarketplus.database.Database;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public class RecorderCommand {

    private final RecordType recordType;
    /**
     * Filled once, at the end of a successful execute. getRecords returns this live list.
     */
    private final List records = new ArrayList();
    /**
     * Maps each matched ExtraParameter to its raw string value. Recorders read it through
     * parseParameters, and it also stays reachable via getParameters.
     */
    private final Map parameters = new HashMap();

    public RecorderCommand(RecordType recordType) {
        this.recordType = recordType;
    }

    /**
     * Each argument must be "key:value". The key is matched case-insensitively against the default
     * keys first, then the type's own keys. A repeated key overwrites the earlier value in the
     * map.
     */
    public static RecorderCommand execute(CommandSender sender, RecordType recordType, List args) {
        RecorderCommand command = new RecorderCommand(recordType);
        Map parameters = command.getParameters();
        List<ExtraParameter> extraParameters = new ArrayList<>();
        extraParameters.addAll(ExtraParameter.getDefaultParameters());
        // One placeholder map is shared by both error paths and the row loop below. Later messages
        // may therefore carry placeholders set by earlier ones.
        Map placeholders = MessageManager.getPlaceholders();
        extraParameters.addAll(Arrays.asList(recordType.getExtraParameters()));
        for (String parameter : (List<String>) args) {
            // The limit of 2 keeps later colons in the value: "a:b:c" gives key "a" and value
            // "b:c".
            String[] p = parameter.split(":", 2);
            // "key" with no colon, or "key:" with an empty value, falls to the Wrong-Parameter
            // message, with "null" as the argument.
            if (p.length >= 2 && !p[1].isEmpty()) {
                // findFirst means a default parameter wins over a type-specific one that has the
                // same key, since defaults were added first.
                ExtraParameter ep = (ExtraParameter) extraParameters.stream().filter(k -> {
                    return k.getKey().equalsIgnoreCase(p[0]);
                }).findFirst().orElse(null);
                if (ep != null) {
                    parameters.put(ep, p[1]);
                } else {
                    placeholders.put("{parameter}", p[0]);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Invalid-Parameter", placeholders);
                    return null;
                }
            } else {
                placeholders.put("{parameter}", p[0]);
                placeholders.put("{argument}", "null");
                MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                return null;
            }
        }
        // The switch covers all eight types. Query stays null only when the recorder's
        // parseParameters returns null.
        RecordQuery query = null;
        switch (recordType) {
            case AUCTION_RECORD:
                query = new AuctionRecorder(command).parseParameters(sender, parameters);
                break;
            case BALANCE_CHANGE_RECORD:
                query = new BalanceChangeRecorder(command).parseParameters(sender, parameters);
                break;
            case MAIL_EXCHANGE_RECORD:
                query = new MailExchangeRecorder(command).parseParameters(sender, parameters);
                break;
            case MAIL_PICKUP_RECORD:
                query = new MailPickupRecorder(command).parseParameters(sender, parameters);
                break;
            case MERCHANDISE_REMOVE_RECORD:
                query = new MerchandiseRemoveRecorder(command).parseParameters(sender, parameters);
                break;
            case MERCHANDISE_UPLOAD_RECORD:
                query = new MerchandiseUploadRecorder(command).parseParameters(sender, parameters);
                break;
            case PAYMENT_RECORD:
                query = new PaymentRecorder(command).parseParameters(sender, parameters);
                break;
            case TRANSACTION_RECORD:
                query = new TransactionRecorder(command).parseParameters(sender, parameters);
                break;
        }
        if (query == null) {
            return null;
        }
        List records = new ArrayList();
        // try-with-resources closes the QueryResult even when an SQLException leaves the loop
        // early.
        try (QueryResult queryResult = RecordQueryBuilder.buildQuery(query)) {
            while (queryResult.next()) {
                try {
                    // Record.parse returns null for a row it cannot rebuild, and that null is
                    // still added, so filterRecords may receive null entries.
                    records.add(Record.parse(JSONObject.toJSONObject(queryResult.getString("Record"))));
                } catch (JSONParseException e) {
                    placeholders.put("{record}", queryResult.getString("Record"));
                    placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    MessageSender.sendMessage("LoadingRecorderJSONObjectFailed", placeholders);
                }
            }
        } catch (SQLException e) {
            // The error goes to a Database created for RECORDER storage. The third argument is
            // passed as true, and the whole lookup gives null.
            Database.create(StorageType.RECORDER).handleError(e, "ExecuteQueryFailed", true);
            return null;
        }
        // Filtering runs in memory after all matched rows are loaded, on top of whatever the built
        // SQL query already restricted.
        records = query.filterRecords(records);
        command.records.addAll(records);
        return command;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public List getRecords() {
        return records;
    }

    public Map getParameters() {
        return parameters;
    }
}
