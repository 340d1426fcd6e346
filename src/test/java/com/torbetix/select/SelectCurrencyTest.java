/*
 * Loads the same three currencies from two sources, a database table reached through the currency
 * connection pool and a currency.properties file in a temp folder. It then checks that
 * SelectCurrency builds the same lists from each source. The source is switched by writing
 * currencyconfig straight into Select's loaded settings through reflection, and
 * SelectCurrency.init then reloads. The two values used are "dbsource:currency" and the folder
 * path. The finally block restores the old setting and runs init again, so later tests see the
 * usual currencies.
 */
package com.torbetix.select;

import static org.junit.jupiter.api.Assertions.*;

import com.torbetix.jdbc.ConnectionPool;
import com.torbetix.jdbc.PooledConnection;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyList;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectCurrencyTest
{
    // code, description, symbol, pattern, separator, settle, valid
    static final String[][] ROWS = {
        {"GBP", "Pounds Sterling", "&pound;", "#,##0.00", ".", "true", "true"},
        {"JPY", "Yen", "&yen;", "#,##0", ".", "false", "false"},
        {"USD", "US Dollars", "$", "#,##0.00", ".", "false", "true"},
    };

    /** Sets currencyconfig in the settings Select has read from select.properties. */
    static String setCurrencyConfig(String value) throws Exception
    {
        // Settings are loaded first so the static field is filled before it is read; the old value
        // is returned so the caller can put it back.
        Select.loadProperties();
        Field field = Select.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        String old = settings.getProperty("currencyconfig");
        settings.setProperty("currencyconfig", value);
        return old;
    }

    static List<String> codes(CurrencyList list)
    {
        List<String> codes = new ArrayList<>();
        CurrencyList.Iterator it = new CurrencyList.Iterator();
        // Each next call moves the shared iterator on, and null ends the walk; the codes are
        // sorted because list order is not under test.
        for (Currency c; (c = list.next(it)) != null; ) codes.add(c.getISOCode());
        Collections.sort(codes);
        return codes;
    }

    @Test
    void databaseAndFileSourcesGiveTheSameLists(@TempDir File dir) throws Exception
    {
        StringBuilder file = new StringBuilder();
        String[] fields = {"description", "symbol", "pattern", "separator", "settle", "valid"};
        PooledConnection pc = ConnectionPool.getPoolConnection("currency");
        pc.enable("test");
        // MERGE replaces an existing row with the same key instead of failing, so the rows can be
        // written again on a rerun.
        PreparedStatement insert = pc.prepareStatement("MERGE INTO wp_currency"
            + " (code, description, symbol, pattern, separator, settle, valid) VALUES (?, ?, ?, ?, ?, ?, ?)");
        for (String[] row : ROWS) {
            // The first five columns are text; settle and valid go in as booleans.
            for (int i = 0; i < 5; i++) insert.setString(i + 1, row[i]);
            insert.setBoolean(6, Boolean.parseBoolean(row[5]));
            insert.setBoolean(7, Boolean.parseBoolean(row[6]));
            insert.executeUpdate();
            // The file gets one line per field keyed as code?field, for example
            // GBP?pattern=#,##0.00.
            for (int i = 0; i < fields.length; i++) file.append(row[0] + "?" + fields[i] + "=" + row[i + 1] + "\n");
        }
        pc.disable("test");
        Files.writeString(new File(dir, "currency.properties").toPath(), file);

        // This first call only saves the setting to restore; the loop then sets each source in
        // turn.
        String old = setCurrencyConfig("dbsource:currency");
        try {
            for (String config : new String[] {"dbsource:currency", dir.getAbsolutePath()}) {
                setCurrencyConfig(config);
                SelectCurrency.init();
                // The default list leaves out JPY, which is not valid; passing true includes it,
                // and getInvalidCurrencyList gives only JPY.
                assertEquals(List.of("GBP", "USD"), codes(SelectCurrency.getCurrencyList()), config);
                assertEquals(List.of("GBP", "JPY", "USD"), codes(SelectCurrency.getCurrencyList(true)), config);
                assertEquals(List.of("JPY"), codes(SelectCurrency.getInvalidCurrencyList()), config);
                // Only GBP has settle set to true.
                assertEquals(List.of("GBP"), codes(SelectCurrency.getSettlementCurrencyList(false)), config);
                assertEquals("Yen", SelectCurrency.getInstanceByISOCode("JPY").getDescription(), config);
            }
        } finally {
            setCurrencyConfig(old);
            SelectCurrency.init();
        }
    }
}
