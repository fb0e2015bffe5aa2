/*
 * Keeps the yes/no answers of a tax year in one boolean array indexed by named constants, next to
 * the amounts and strings of the form. Setters write these fields directly. The commuter overload
 * parses typed amounts through parseAmount. hasInputs combines several flags into one test. The
 * Parcel constructor reads every field in exactly the order writeToParcel writes them, which is
 * how the whole record travels between screens.
 */
package app.tax;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The record of one tax year: its status (0 open, 1 in progress, 2 or more finished), the answers
 * of the questionnaire, the personal details (commuter, family, pension), the amounts per form
 * code and per category, and the path of the exported form. Passed between screens as extra
 * "record" or "SteuerAPI" and stored whole by ItemRepository.
 */
public class TaxData implements Parcelable {
    /**
     * These are indexes into flags. Indexes 9 and 10 have no name, and SUPPLEMENT covers 22 to 25
     * through offsets. FLAG_COUNT sizes the array. Changing it changes the parcel layout, because
     * readBooleanArray needs the written length to match.
     */
    private static final int COMPLETE = 0, COMMUTER = 1, LUMP_SUM = 2, SOLE_EARNER = 3, SINGLE_PARENT = 4,
            FAMILY = 5, CHILDREN = 6, PENSION = 7, LOW_EARNER = 8,
            VICTIM = 11, EXEMPTION_NOTICE = 12, SUBMITTED = 13, Q3 = 14, Q6 = 15, Q6_EXTRA = 16, Q9 = 17,
            Q10 = 18, Q11 = 19, Q11U = 20, MAIN_SUPPLEMENT = 21, SUPPLEMENT = 22, FLAG_COUNT = 26;

    private final int year;
    private int status;
    private int reportType;
    /**
     * Every flag starts false.
     */
    private final boolean[] flags = new boolean[FLAG_COUNT];
    private double travelAmount;     // Pendlerpauschale, KZ 718
    private double commuterAmount;   // Pendlereuro, KZ 916
    private String commuterCount = "";
    /**
     * childCount is kept as text. It starts at "0", while the other strings start empty.
     */
    private String childCount = "0";
    private String taxNumber = "";
    private String payerCount = "";  // ANZBEZ, number of offices paying wages or pensions
    private String occupation = "";
    private String outputPath = "";
    /**
     * Each setter below stores the caller's array itself, without copying it. Nothing checks that
     * fieldCodes and fieldAmounts have the same length.
     */
    private String[] categoryPaths = new String[0];
    private String[] fieldCodes = new String[0];
    private double[] fieldAmounts = new double[0];
    /**
     * Three zeros by default, one per category.
     */
    private double[] amounts = new double[3]; // category totals: Werbungskosten, Sonderausgaben, außergew. Belastungen

    /**
     * Only year and status are taken. Every flag starts false and every amount starts at zero.
     */
    public TaxData(Context context, int year, int status) {
        this.year = year;
        this.status = status;
    }

    public int getYear() { return year; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public void setReportType(int reportType) { this.reportType = reportType; }

    public boolean isComplete() { return flags[COMPLETE]; }
    public void markComplete(boolean complete) { flags[COMPLETE] = complete; }
    /** The record holds inputs: the commuter/family form's, or a "Ja" of the questionnaire. */
    public boolean hasInputs() {
        // Only these nine flags count. A record with only sole earner or Q6_EXTRA set gives false.
        // Q11U has no getter, so it is read from the array directly.
        return isComplete() || isCommuter() || hasChildren() || hasQuestion3() || hasQuestion6() || hasQuestion9()
                || hasQuestion10() || hasQuestion11() || flags[Q11U];
    }

    public boolean isCommuter() { return flags[COMMUTER]; }
    public void setCommuter(boolean commuter) { flags[COMMUTER] = commuter; }

    /** Commuter flag, count (first word of the spinner item) and the two amounts as typed. */
    public void setCommuter(boolean commuter, String count, String travelAmount, String commuterAmount) {
        flags[COMMUTER] = commuter;
        commuterCount = count;
        this.travelAmount = parseAmount(travelAmount);
        this.commuterAmount = parseAmount(commuterAmount);
    }

    /**
     * A comma becomes the decimal point after trimming. For example " 1,5 " parses as 1.5, while
     * text that still does not parse gives 0.
     */
    private static double parseAmount(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLumpSumEnabled(boolean enabled) { flags[LUMP_SUM] = enabled; }
    public double getTravelAmount() { return travelAmount; }
    public double getCommuterAmount() { return commuterAmount; }

    public boolean isSoleEarner() { return flags[SOLE_EARNER]; }
    public void setSoleEarner(boolean b) { flags[SOLE_EARNER] = b; }
    public boolean isSingleParent() { return flags[SINGLE_PARENT]; }
    public void setSingleParent(boolean b) { flags[SINGLE_PARENT] = b; }
    public String getChildCount() { return childCount; }
    public void setChildCount(String count) { childCount = count; }
    /** More than two children. */
    public boolean isFamily() { return flags[FAMILY]; }
    public void setFamily(boolean b) { flags[FAMILY] = b; }
    public boolean hasChildren() { return flags[CHILDREN]; }
    public void setHasChildren(boolean b) { flags[CHILDREN] = b; }
    public boolean isPension() { return flags[PENSION]; }
    public void setPension(boolean b) { flags[PENSION] = b; }
    /** The partner earns less than 6000 Euro. */
    public boolean isLowEarner() { return flags[LOW_EARNER]; }
    public void setLowEarner(boolean b) { flags[LOW_EARNER] = b; }
    /** Familienbonus Plus: the questionnaire's children answer (question 7). */
    public boolean hasFamilyBonus() { return hasChildren(); }
    /** Unterhaltsabsetzbetrag: the questionnaire's question 6, maintenance for a child living elsewhere. */
    public boolean hasMaintenance() { return hasQuestion6(); }
    /**
     * Within this class, only the Parcel constructor can set these two flags and the four
     * supplement flags; no setters exist for them.
     */
    public boolean isVictim() { return flags[VICTIM]; }
    public boolean isExemptionNotice() { return flags[EXEMPTION_NOTICE]; }
    public void setSubmitted(boolean b) { flags[SUBMITTED] = b; }

    public boolean hasQuestion3() { return flags[Q3]; }
    public void setQuestion3(boolean b) { flags[Q3] = b; }
    public boolean hasQuestion6() { return flags[Q6]; }
    public void setQuestion6(boolean b) { flags[Q6] = b; }
    public void setQuestion6Extra(boolean b) { flags[Q6_EXTRA] = b; }
    public boolean hasQuestion9() { return flags[Q9]; }
    public void setQuestion9(boolean b) { flags[Q9] = b; }
    public boolean hasQuestion10() { return flags[Q10]; }
    public void setQuestion10(boolean b) { flags[Q10] = b; }
    public boolean hasQuestion11() { return flags[Q11]; }
    public void setQuestion11(boolean b) { flags[Q11] = b; }
    public void setQuestion11u(boolean b) { flags[Q11U] = b; }

    public boolean hasMainSupplement() { return flags[MAIN_SUPPLEMENT]; }
    public boolean hasFirstSupplement() { return flags[SUPPLEMENT]; }
    /**
     * The offsets reach indexes 23 to 25, and 25 is the last index below FLAG_COUNT.
     */
    public boolean hasSecondSupplement() { return flags[SUPPLEMENT + 1]; }
    public boolean hasThirdSupplement() { return flags[SUPPLEMENT + 2]; }
    public boolean hasFourthSupplement() { return flags[SUPPLEMENT + 3]; }

    public String getTaxNumber() { return taxNumber; }
    public String getPayerCount() { return payerCount; }
    public String getOccupation() { return occupation; }
    public void setOccupation(String occupation) { this.occupation = occupation; }
    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }

    /**
     * Category paths have no getter here. They are kept only so they travel in the parcel.
     */
    public void setCategoryPaths(String[] paths) { categoryPaths = paths; }
    /** Form codes (KZ) and their amounts, parallel arrays. */
    public String[] getFieldCodes() { return fieldCodes; }
    public void setFieldCodes(String[] codes) { fieldCodes = codes; }
    public double[] getFieldAmounts() { return fieldAmounts; }
    public void setFieldAmounts(double[] values) { fieldAmounts = values; }
    /** Totals per category of R.array.categories. */
    public double[] getAmounts() { return amounts; }
    public void setAmounts(double[] totals) { amounts = totals; }

    /**
     * The read order must mirror writeToParcel field for field, so a change to one needs the same
     * change to the other. An array that was written as null comes back as null.
     */
    protected TaxData(Parcel in) {
        year = in.readInt();
        status = in.readInt();
        reportType = in.readInt();
        in.readBooleanArray(flags);
        travelAmount = in.readDouble();
        commuterAmount = in.readDouble();
        commuterCount = in.readString();
        childCount = in.readString();
        taxNumber = in.readString();
        payerCount = in.readString();
        occupation = in.readString();
        outputPath = in.readString();
        categoryPaths = in.createStringArray();
        fieldCodes = in.createStringArray();
        fieldAmounts = in.createDoubleArray();
        amounts = in.createDoubleArray();
    }

    /**
     * The parameter flags hides the field, so the boolean array is written as this.flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(year);
        dest.writeInt(status);
        dest.writeInt(reportType);
        dest.writeBooleanArray(this.flags);
        dest.writeDouble(travelAmount);
        dest.writeDouble(commuterAmount);
        dest.writeString(commuterCount);
        dest.writeString(childCount);
        dest.writeString(taxNumber);
        dest.writeString(payerCount);
        dest.writeString(occupation);
        dest.writeString(outputPath);
        dest.writeStringArray(categoryPaths);
        dest.writeStringArray(fieldCodes);
        dest.writeDoubleArray(fieldAmounts);
        dest.writeDoubleArray(amounts);
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the record, for example when a screen reads the "record"
     * extra.
     */
    public static final Creator<TaxData> CREATOR = new Creator<TaxData>() {
        @Override
        public TaxData createFromParcel(Parcel in) {
            return new TaxData(in);
        }

        @Override
        public TaxData[] newArray(int size) {
            return new TaxData[size];
        }
    };
}
