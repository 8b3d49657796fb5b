/*
 * Runs one history lookup for a command sender. It parses name:value arguments against the common
 * and type-specific parameters, builds the filter paired with the record type, and queries the
 * recorder database. It then rebuilds each row's JSON into a Record and keeps the records the
 * filter accepts. A failure at any step ends the lookup with null instead of a session, and a bad
 * argument is reported to the sender before that happens.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.storage.Database;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.query.filter.AuctionFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailSenderFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MailTransactionFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.MerchandiseTypeFilter;
import studio.torlenex.bukkit.globalmarketplus.query.filter.RecordFilterCommand;
import studio.torlenex.bukkit.globalmarketplus.query.filter.TransactionFilter;

public class RecorderSession {
    
    private final RecordType recordType;
    /**
     * Filled only by execute after filtering, so a session made directly through the constructor
     * starts empty.
     */
    private final List records = new ArrayList<>();
    
    /**
     * Maps each matched RecordParameter to its raw text value. If a parameter is given twice, the
     * later value replaces the earlier one.
     */
    private final Map parameters = new HashMap<>();
    
    public RecorderSession(RecordType recordType) {
        this.recordType = recordType;
    }
    
    public static RecorderSession execute(CommandSender sender, RecordType type, List args) {
        RecorderSession session = new RecorderSession(type);
        Map parameters = session.getParameters();
        // The list is copied before the type's extras are appended, so the list that all() returns
        // is not modified here.
        List<RecordParameter> allParameters = new ArrayList<>(RecordParameter.all());
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        
        allParameters.addAll(Arrays.asList(type.getExtraParameters()));
        
        // Each argument is expected in the form "name:value"
        for (String arg : (List<String>) args) {
            // A limit of 2 splits only on the first colon. For example, "name:a:b" gives name and
            // "a:b", while an argument with no colon gives one element and fails the check below.
            String[] targets = arg.split(":", 2);
            // A bare name or "name:" counts as a missing value. That is reported with the argument
            // shown as null, and it aborts the whole lookup rather than skipping the argument.
            if (targets.length < 2 || targets[1].isEmpty()) {
                placeholders.put("{parameter}", targets[0]);
                placeholders.put("{argument}", "null");
                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                return null;
            }
            // Names are matched without regard to case, and the first match wins, so a common
            // parameter takes precedence over a type extra with the same name.
            RecordParameter parameter = allParameters.stream().filter(p -> p.getName().equalsIgnoreCase(targets[0])).findFirst().orElse(null);
            if (parameter == null) {
                placeholders.put("{parameter}", targets[0]);
                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Invalid-Parameter", placeholders);
                return null;
            }
            parameters.put(parameter, targets[1]);
        }
        RecordFilter filter = null;
        // Each record type builds the same filter class that RecordType.commandTabComplete uses
        // for it. When parseParameters returns null, the check below stops the lookup before any
        // query runs.
        switch (type) {
            case MAIL_EXCHANGE_RECORD:
                filter = new MailSenderFilter(session).parseParameters(sender, parameters);
                break;
                
            case MAIL_PICKUP_RECORD:
                filter = new MailTransactionFilter(session).parseParameters(sender, parameters);
                break;
                
            case MERCHANDISE_REMOVE_RECORD:
                filter = new MerchandiseFilter(session).parseParameters(sender, parameters);
                break;
                
            case MERCHANDISE_UPLOAD_RECORD:
                filter = new MerchandiseTypeFilter(session).parseParameters(sender, parameters);
                break;
                
            case PAYMENT_RECORD:
                filter = new TransactionFilter(session).parseParameters(sender, parameters);
                break;
                
            case TRANSACTION_RECORD:
                filter = new RecordFilterCommand(session).parseParameters(sender, parameters);
                break;
                
            case AUCTION_RECORD:
                filter = new AuctionFilter(session).parseParameters(sender, parameters);
                break;
        }
        if (filter == null) {
            return null;
        }
        // The filter is passed to the query as well as used afterwards, so records are selected by
        // the database and then filtered again in memory.
        ResultSet result = RecordQuery.queryRecords(filter);
        List recordList = new ArrayList<>();
        try {
            while (result.next()) {
                try {
                    // parseRecord returns null when it fails, so recordList can hold null entries,
                    // and those nulls reach filterRecords.
                    recordList.add(Record.parseRecord(JSONObject.toJSONObject(result.getString("Record"))));
                } catch (JSONParseException e) {
                    // A row whose text is not valid JSON is reported on the console with its raw
                    // text and skipped, and reading continues with the next row.
                    placeholders.put("{record}", result.getString("Record"));
                    placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                    Messages.sendConsoleFormattedMessage("LoadingRecorderJSONObjectFailed", placeholders);
                }
            }
        } catch (SQLException e) {
            // A database error discards any rows read so far and passes the exception to the
            // recorder database's error handler.
            Database.getDatabase(DatabaseType.RECORDER).handleError(e, "ExecuteQueryFailed", true);
            return null;
        }
        
        // Only what the filter returns is stored, appended to the session's list after the whole
        // result set has been read.
        List filtered = filter.filterRecords(recordList);
        session.records.addAll(filtered);
        
        return session;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public List getRecords() {
        return records;
    }

    /**
     * Returns the live map that execute fills, so execute's argument loop writes straight into the
     * session's state.
     */
    public Map getParameters() {
        return parameters;
    }
    
}
