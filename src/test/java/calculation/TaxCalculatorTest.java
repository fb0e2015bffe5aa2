package calculation;

import static org.junit.Assert.assertEquals;

import app.tax.TaxData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxCalculatorTest {
    private final TaxCalculator calculator = new TaxCalculator();

    private static TaxData record(int year) {
        return new TaxData(RuntimeEnvironment.getApplication(), year, 0);
    }

    /**
     * 30000 gross in 2021: 21054.86 taxable after social security. Werbungskosten of 1132 lie
     * 1000 above the allowance of 132, all within the 35 % bracket.
     */
    @Test
    public void knownCaseAndYearBrackets() {
        assertEquals(350.0, calculator.calculate(new double[]{1132, 0, 0}, record(2021)), 0.01);
        // 2016 to 2019 still tax the first bracket at 25 %; at 15000 taxable the 1000 lie there.
        assertEquals(250.0, calculator.calculate(new double[]{1132, 0, 0}, record(2018), 15000 / 0.8188 * 14 / 12), 0.01);
        // Nothing claimed, nothing back; Sonderausgaben count in full.
        assertEquals(0.0, calculator.calculate(new double[]{0, 0, 0}, record(2021)), 0.01);
        assertEquals(175.0, calculator.calculate(new double[]{0, 500, 0}, record(2021)), 0.01);
    }

    /** Extraordinary burdens count only above 10 % of the income here (20922.86). */
    @Test
    public void burdensAboveTheDeductibleShare() {
        assertEquals(0.0, calculator.calculate(new double[]{0, 0, 2000}, record(2021)), 0.01);
        assertEquals(350.0, calculator.calculate(new double[]{0, 0, 2092.29 + 1000}, record(2021)), 0.02);
    }

    /** At 50000 gross the tax covers every credit, so each adds its full value. */
    @Test
    public void creditsOfTheRecordFlags() {
        double[] none = {0, 0, 0};
        TaxData base = record(2021);
        double baseline = calculator.calculate(none, base, 50000);
        assertEquals(0.0, baseline, 0.01);

        TaxData soleEarner = record(2021);
        soleEarner.setSoleEarner(true);
        assertEquals("no child, no credit", 0.0, calculator.calculate(none, soleEarner, 50000), 0.01);
        soleEarner.setChildCount("2");
        assertEquals(669.0, calculator.calculate(none, soleEarner, 50000), 0.01);

        TaxData singleParent = record(2021);
        singleParent.setSingleParent(true);
        singleParent.setChildCount("3");
        assertEquals(669.0 + 220.0, calculator.calculate(none, singleParent, 50000), 0.01);

        // Pendlerpauschale 1000 at 42 % and Pendlereuro 100 as a credit.
        TaxData commuter = record(2021);
        commuter.setCommuter(true, "20", "1000", "100");
        assertEquals(520.0, calculator.calculate(none, commuter, 50000), 0.01);

        // Questionnaire: maintenance for a child living elsewhere (question 6), two children (question 7).
        TaxData answers = record(2021);
        answers.setQuestion6(true);
        assertEquals(12 * 29.20, calculator.calculate(none, answers, 50000), 0.01);
        answers.setHasChildren(true);
        answers.setChildCount("2");
        assertEquals(12 * 29.20 + 2 * 1500, calculator.calculate(none, answers, 50000), 0.01);
    }
}
