package calculation;

import app.tax.TaxData;

/**
 * Estimates the refund of an Austrian employee tax assessment: the wage tax the employer withheld
 * (regular pay less social security and the 132 € expense allowance) minus the tax after the
 * claimed deductions and credits. Only the twelve regular instalments are taxed by the brackets;
 * the 13th and 14th pay are taxed flat and do not change with the claims.
 */
public class TaxCalculator {
    /** Gross yearly pay assumed when the caller names none. */
    public static final double DEFAULT_GROSS_INCOME = 30000.0;
    private static final double SOCIAL_SECURITY_RATE = 0.1812;
    private static final double EXPENSE_ALLOWANCE = 132.0;

    /**
     * @param amounts the year's totals {Werbungskosten, Sonderausgaben, außergewöhnliche Belastungen}
     */
    public double calculate(double[] amounts, TaxData taxData) {
        return calculate(amounts, taxData, DEFAULT_GROSS_INCOME);
    }

    public double calculate(double[] amounts, TaxData taxData, double grossIncome) {
        int year = taxData.getYear();
        double regular = grossIncome * 12.0 / 14.0;
        double taxable = regular * (1 - SOCIAL_SECURITY_RATE);
        // The employer already applies the traffic (or pensioner) credit.
        double baseCredit = taxData.isPension() ? pensionerCredit(year) : trafficCredit(year);
        double withheld = Math.max(0, tariff(year, taxable - EXPENSE_ALLOWANCE) - baseCredit);

        double income = taxable - Math.max(EXPENSE_ALLOWANCE, amount(amounts, 0)) - amount(amounts, 1);
        if (taxData.isCommuter()) income -= taxData.getTravelAmount();
        double burdens = Math.max(0, amount(amounts, 2) - deductible(income) * Math.max(0, income));
        double tax = Math.max(0, tariff(year, Math.max(0, income - burdens)) - familyBonus(taxData));
        double credits = baseCredit + singleEarnerCredit(taxData);
        if (taxData.hasMaintenance()) credits += maintenanceCredit(year);
        if (taxData.isCommuter()) credits += taxData.getCommuterAmount();
        return withheld - Math.max(0, tax - credits);
    }

    private static double amount(double[] amounts, int i) {
        return amounts != null && amounts.length > i ? amounts[i] : 0.0;
    }

    /** Tax on a yearly income by the brackets of §33 EStG for the year. */
    static double tariff(int year, double income) {
        double[] limits;
        double[] rates;
        if (year <= 2015) {
            limits = new double[]{11000, 25000, 60000};
            rates = new double[]{0.365, 0.4321, 0.5};
        } else if (year <= 2022) {
            limits = new double[]{11000, 18000, 31000, 60000, 90000, 1000000};
            rates = new double[]{year >= 2020 ? 0.20 : 0.25, year == 2022 ? 0.325 : 0.35, 0.42, 0.48, 0.5, 0.55};
        } else {
            limits = year == 2023 ? new double[]{11693, 19134, 32075, 62080, 93120, 1000000}
                    : year == 2024 ? new double[]{12816, 20818, 34513, 66612, 99266, 1000000}
                    : new double[]{13308, 21617, 35836, 69166, 103072, 1000000};
            rates = new double[]{0.20, 0.30, year == 2023 ? 0.41 : 0.40, 0.48, 0.5, 0.55};
        }
        double tax = 0.0;
        for (int i = 0; i < limits.length; i++) {
            double upper = i + 1 < limits.length ? limits[i + 1] : Double.MAX_VALUE;
            if (income > limits[i]) tax += (Math.min(income, upper) - limits[i]) * rates[i];
        }
        return tax;
    }

    /** Share of the income that extraordinary burdens must exceed (Selbstbehalt). */
    private static double deductible(double income) {
        if (income <= 7300) return 0.06;
        if (income <= 14600) return 0.08;
        if (income <= 36400) return 0.10;
        return 0.12;
    }

    private static double trafficCredit(int year) {
        return year <= 2015 ? 291 : year <= 2022 ? 400 : year == 2023 ? 421 : year == 2024 ? 463 : 487;
    }

    private static double pensionerCredit(int year) {
        return year <= 2019 ? 400 : year <= 2021 ? 600 : year == 2022 ? 825 : year == 2023 ? 868 : 954;
    }

    private static double maintenanceCredit(int year) {
        return 12 * (year <= 2022 ? 29.20 : year == 2023 ? 31.70 : 35.00);
    }

    /** Single-earner or single-parent credit, which needs at least one child. */
    private static double singleEarnerCredit(TaxData taxData) {
        if (!taxData.isSoleEarner() && !taxData.isSingleParent()) return 0.0;
        int children = children(taxData);
        if (children <= 0) return 0.0;
        int year = taxData.getYear();
        double[] credit = year <= 2022 ? new double[]{494, 669, 220} : year == 2023 ? new double[]{520, 704, 232} : new double[]{572, 774, 255};
        return children == 1 ? credit[0] : credit[1] + (children - 2) * credit[2];
    }

    /** Familienbonus Plus per child and year, from 2019; it cannot bring the tax below zero. */
    private static double familyBonus(TaxData taxData) {
        int year = taxData.getYear();
        if (year < 2019 || !taxData.hasFamilyBonus()) return 0.0;
        return children(taxData) * (year <= 2021 ? 1500 : year == 2022 ? 1750 : 2000);
    }

    private static int children(TaxData taxData) {
        try {
            return Integer.parseInt(taxData.getChildCount().trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
