/*
 * Pins the depreciation rules of TaxEntry on entries built by one helper that varies only the
 * date, category, amount and useful life. The checks cover the half-year rule, the eligibility
 * limits, the useful life looked up from resources, and the sign factor by category.
 */
package app.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxEntryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static TaxEntry entry(String date, String category, double amount, int life) {
        return new TaxEntry(1, "/KeinBeleg", "Laptop", date, category, amount, 0, life, false, date);
    }

    @Test
    public void depreciationUsesTheHalfYearRule() {
        // Bought in September, in the second half of the year, so 2020 gets half of the yearly
        // 1/4, which is 1/8. Full years get 1/4 each, and the remaining half year falls into 2024.
        // The remaining share is 1 − 1/8 = 0.875 after 2020 and 1 − 1/8 − 1/4 − 1/4 = 0.375 after
        // 2022.
        TaxEntry late = entry("15.09.2020", "Werbungskosten - Arbeitsmittel", 1600, 4);
        assertTrue(late.isAfaEligible(context));
        assertEquals(2024, late.getLastYear(context));
        assertEquals(1 / 8., late.getMonthFactor(context, 2020), 1e-9);
        assertEquals(1 / 4., late.getMonthFactor(context, 2022), 1e-9);
        assertEquals(1 / 8., late.getMonthFactor(context, 2024), 1e-9);
        assertEquals(0.875, late.getRemainingShare(context, 2020), 1e-9);
        assertEquals(0.375, late.getRemainingShare(context, 2022), 1e-9);
        assertEquals(0, late.getRemainingShare(context, 2024), 1e-9);

        TaxEntry early = entry("15.03.2020", "Werbungskosten - Arbeitsmittel", 1600, 4);
        // Bought in March, in the first half of the year, so 2020 takes a full 1/4 and leaves
        // 0.75.
        assertEquals(1 / 4., early.getMonthFactor(context, 2020), 1e-9);
        assertEquals(0.75, early.getRemainingShare(context, 2020), 1e-9);
    }

    @Test
    public void depreciationNeedsLifeCategoryAndAmountAboveTheYearsLimit() {
        assertTrue(entry("01.03.2019", "Werbungskosten - Arbeitsmittel", 500, 3).isAfaEligible(context));
        // The same 500 passes in 2019 but not in 2020, while 801 passes in 2020, so the limit for
        // 2020 is at least 500 and below 801.
        assertFalse(entry("01.03.2020", "Werbungskosten - Arbeitsmittel", 500, 3).isAfaEligible(context));
        assertTrue(entry("01.03.2020", "Werbungskosten - Arbeitsmittel", 801, 3).isAfaEligible(context));
        assertFalse(entry("01.03.2020", "Werbungskosten - Sonstige", 2000, 3).isAfaEligible(context));
        // A useful life of one year rules depreciation out even for a large amount.
        assertFalse(entry("01.03.2020", "Werbungskosten - Arbeitsmittel", 2000, 1).isAfaEligible(context));
    }

    @Test
    public void usefulLifeComesFromTheResourceList() {
        TaxEntry laptop = entry("01.03.2020", "Werbungskosten - Arbeitsmittel", 2000, 0);
        // The padded name must still match the list entry that gives a three-year life.
        laptop.loadUsefulLife(context, " Laptop ");
        assertEquals(3, laptop.getUsefulLife());
    }

    @Test
    public void signFactorsForInsuranceAndIncome() {
        // Insurance and loan entries count a quarter of their amount, while rental income counts
        // negative.
        assertEquals(0.25, entry("01.03.2020", "Sonderausgaben - Versicherungen", 100, 0).getSignFactor(), 1e-9);
        assertEquals(0.25, entry("01.03.2020", "Sonderausgaben - Darlehen", 100, 0).getSignFactor(), 1e-9);
        assertEquals(-1, entry("01.03.2020", "Vermietung - Einnahmen", 100, 0).getSignFactor(), 1e-9);
        assertEquals(1, entry("01.03.2020", "Werbungskosten - Sonstige", 100, 0).getSignFactor(), 1e-9);
    }
}
