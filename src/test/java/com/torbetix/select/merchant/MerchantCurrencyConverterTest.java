/*
 * Tests MerchantCurrencyConverter against a rate file dated today, and tests CurrencyAmount
 * arithmetic and formatting. The first test writes a GMT-dated properties file for installation
 * 808 into MerchantInfo's property directory before it builds the converter. It deletes the file
 * in finally, so a failed assertion does not leave the file for later runs.
 */
package com.torbetix.select.merchant;

import static org.junit.jupiter.api.Assertions.*;

import com.torbetix.core.ArgumentException;
import com.torbetix.select.SelectCurrency;
import com.torbetix.util.Currency;
import com.torbetix.util.CurrencyAmount;
import com.torbetix.util.MissingResourceException;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class MerchantCurrencyConverterTest
{
    @Test
    void convertsWithTheRatesOfTheDatedRateFile() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting the date in GMT keeps the file name the same whatever the machine's time
        // zone, so the name does not shift to another day near midnight.
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        File rates = new File(MerchantInfo.getPropertyDir(),
            "MerchantCurrencyConverter.808.properties." + day.format(new Date()));
        Files.writeString(rates.toPath(), "GBP_USD=1.5\n");
        try {
            MerchantCurrencyConverter converter = new MerchantCurrencyConverter(808);
            Currency gbp = SelectCurrency.getInstanceByISOCode("GBP");
            Currency usd = SelectCurrency.getInstanceByISOCode("USD");
            Currency eur = SelectCurrency.getInstanceByISOCode("EUR");

            // With GBP_USD=1.5, 10 GBP becomes 10 × 1.5 = 15 USD, and the settlement call below
            // takes those 15 USD back to 10 GBP.
            CurrencyAmount dollars = converter.convertToAcquisitionCurrency(new CurrencyAmount(10, gbp), usd);
            assertEquals(15.0, dollars.getAmount(), 1e-9);
            assertEquals(10.0, converter.convertToSettlementDouble(dollars, gbp), 1e-9);
            // The file holds only the GBP_USD direction, so hasRate is directional and the reverse
            // pair reports false.
            assertTrue(converter.hasRate(gbp, usd));
            assertFalse(converter.hasRate(usd, gbp));
            // There is no GBP_EUR entry, so converting to EUR throws MissingResourceException.
            assertThrows(MissingResourceException.class,
                () -> converter.convertToCurrency(new CurrencyAmount(10, gbp), eur));
            // Converting USD to GBP for acquisition is refused with IllegalArgumentException,
            // although the settlement direction above converts USD to GBP.
            assertThrows(IllegalArgumentException.class,
                () -> converter.convertToAcquisitionCurrency(new CurrencyAmount(10, usd), gbp));
        } finally {
            rates.delete();
        }
    }

    @Test
    void amountsAddAndFormatToTheCurrencyPattern() throws Exception
    {
        Currency gbp = SelectCurrency.getInstanceByISOCode("GBP");
        CurrencyAmount amount = new CurrencyAmount(1234.5, gbp);
        // 1234.5 + 0.255 − 100 = 1134.755, which roundToMinor takes to the two-decimal 1134.76
        // that both string forms below show.
        amount.add(new CurrencyAmount(0.255, gbp));
        amount.subtract(new CurrencyAmount(100, gbp));
        amount.roundToMinor();
        assertEquals(1134.76, amount.getAmount(), 1e-9);
        assertEquals("GBP 1,134.76", amount.toISOString());
        assertEquals("&pound;1,134.76", amount.toHTMLString());
        // A value that already has two decimals comes back unchanged from truncateToMinor.
        assertEquals(0.29, gbp.truncateToMinor(0.29));
        // Mixing currencies in add throws ArgumentException; it does not convert the amount.
        assertThrows(ArgumentException.class,
            () -> amount.add(new CurrencyAmount(1, SelectCurrency.getInstanceByISOCode("USD"))));
    }
}
