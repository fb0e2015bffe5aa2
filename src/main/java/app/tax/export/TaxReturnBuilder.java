/*
 * Turns a list of tax entries into per-field and per-category amounts on a TaxData object, then,
 * for years 2016 to 2022 and only when asked, writes that year's XML declaration. The constructor
 * reads the "locale" preference, wraps the context for that locale, builds the output path under
 * the public Documents/TaxAtHome folder and runs the export at once, so a finished builder has
 * already done all its work. fillCategoryAmounts sums entries per category path from resource
 * arrays, applies the ergonomic cap and the Austrian code merges, and stores paths, codes and
 * amounts on taxData. The XML writers read those arrays back, so the amounts must be filled before
 * a writer is created.
 */
package app.tax.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import at.app.aas.taxAtHome.R;

import app.tax.TaxData;
import app.tax.TaxEntry;
import report.LocaleContextWrapper;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class TaxReturnBuilder {
    private final Context context;
    /**
     * Context wrapped for the stored locale; every resource array and entry check below reads
     * through it, so category names and codes follow the chosen country.
     */
    private final Context showContext;
    private final TaxData taxData;
    private final boolean exportXml;
    private final List<TaxEntry> entries;
    private final int year;
    private String outputPath;

    public TaxReturnBuilder(Context context,
                            List<TaxEntry> entries,
                            TaxData taxData,
                            boolean exportXml,
                            String fileName) {
        // The locale preference defaults to "AT" when unset, which also turns on the Austrian code
        // merges in fillCategoryAmounts.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String locale = sp.getString("locale", "AT");

        this.context = context;
        this.showContext = LocaleContextWrapper.wrap(context, locale);
        this.entries = entries;
        this.taxData = taxData;
        this.outputPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS) + File.separator
                + "TaxAtHome" + File.separator + fileName;
        this.exportXml = exportXml;
        this.year = taxData.getYear();

        // All work happens here, so every field above must be assigned first: dispatchExport and
        // fillCategoryAmounts read outputPath, entries, year and showContext.
        dispatchExport(exportXml);
    }

    private void dispatchExport(boolean exportXml) {
        // Set on taxData before any writer runs, because the writer constructors read the path
        // from taxData and not from this builder.
        this.taxData.setOutputPath(outputPath);

        // Each branch fills the amounts before creating a writer, since writers read field codes
        // and amounts in their constructors; years outside 2016 to 2022 get amounts but no file.
        switch (this.taxData.getYear()) {
            case 2016:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2016(this.taxData, this.showContext);
                break;
            case 2017:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2017(this.taxData, this.showContext);
                break;
            case 2018:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2018(this.taxData, this.showContext);
                break;
            case 2019:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2019(this.taxData, this.showContext);
                break;
            case 2020:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2020(this.taxData, this.showContext);
                break;
            case 2021:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2021(this.taxData, this.showContext);
                break;
            case 2022:
                fillCategoryAmounts(this.entries);
                if (exportXml) new TaxXmlExport2022(this.taxData, this.showContext);
                break;
            default:
                fillCategoryAmounts(this.entries);
                break;
        }
    }

    /**
     * Treats catPathArray and taxCodes as parallel arrays: slot k sums every entry whose category
     * path equals catPathArray[k], and taxCodes[k] is that slot's field code. A path array longer
     * than the code array would overflow amounts.
     */
    private void fillCategoryAmounts(List<TaxEntry> entries) {
        String[] catPathArray = showContext.getResources().getStringArray(R.array.spinner_array_all);
        String[] taxCodes = showContext.getResources().getStringArray(R.array.category_number_all);

        // the category arrays differ for 2020 and from 2021 on
        if (this.year >= 2021) {
            taxCodes = showContext.getResources().getStringArray(R.array.category_number_all_2021);
            catPathArray = showContext.getResources().getStringArray(R.array.spinner_array_all_2021);
        } else if (this.year == 2020) {
            taxCodes = showContext.getResources().getStringArray(R.array.category_number_all_2020);
            catPathArray = showContext.getResources().getStringArray(R.array.spinner_array_all_2020);
        }

        double[] amounts = new double[taxCodes.length];
        // pos starts at 1 and indexes pos-1, so the sum for the k-th path lands in amounts[k].
        int pos = 1;

        for (String key : catPathArray) {
            double sum = 0;
            for (TaxEntry e : entries) {
                if (key.equals(e.getCategoryPath())) {
                    // Eligible entries are scaled by their month factor; if getMonthFactor
                    // returned 0.5, a reduced amount of 1200 would add 600.
                    if (e.isAfaEligible(this.showContext)) {
                        sum += e.getReducedAmount() * e.getMonthFactor(this.showContext, this.taxData.getYear());
                    } else {
                        sum += e.getReducedAmount();
                    }
                }
            }
            // ergonomic equipment is capped at 150
            if (key.contains("Ergonomisch")) {
                // For example, entries of 100 and 80 on an ergonomic path sum to 180 and are
                // stored as 150.
                if (sum > 150) {
                    sum = 150;
                }
            }
            amounts[pos-1] = sum;
            pos++;
        }

        // for Austria some codes are merged depending on the year
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.showContext);
        String locale = sp.getString("locale", "AT");
        Objects.requireNonNull(locale);

        if (locale.equals("AT")) {
            if (this.taxData.getYear() < 2021) {
                // Each resource item is a comma-separated pair. The first item renames the code
                // equal to its second value to its first value and marks that slot as the target;
                // each later item adds the amounts of slots whose code equals its second value
                // into the target and zeroes them. With items "A,B" and "A,C", the slot coded B
                // becomes A and the amount of the slot coded C, say 40, moves into it. If the
                // first item matches no code, the target stays slot 0.
                String[] kz719Merges = this.showContext.getResources().getStringArray(R.array.KZ719vor2021);
                pos = 0;
                for (int i = 0; i < kz719Merges.length; i++) {
                    String[] tmp = kz719Merges[i].split(",");
                    for (int j = 0; j < taxCodes.length; j++) {
                        if (taxCodes[j].equals(tmp[1])) {
                            if (i == 0) {
                                taxCodes[j] = tmp[0];
                                pos = j;
                            } else {
                                amounts[pos] = amounts[pos] + amounts[j];
                                amounts[j] = 0;
                            }
                        }
                    }
                }
            }
            // Same merge with the pair read the other way: codes are matched on the first value
            // and renamed to the second.
            if (this.taxData.getYear() >= 2017) {
                String[] kz281Merges = this.showContext.getResources().getStringArray(R.array.KZ281ab2017);
                pos = 0;
                for (int i = 0; i < kz281Merges.length; i++) {
                    String[] tmp = kz281Merges[i].split(",");
                    for (int j = 0; j < taxCodes.length; j++) {
                        if (taxCodes[j].equals(tmp[0])) {
                            if (i == 0) {
                                taxCodes[j] = tmp[1];
                                pos = j;
                            } else {
                                amounts[pos] = amounts[pos] + amounts[j];
                                amounts[j] = 0;
                            }
                        }
                    }
                }
            }
            // before 2017 the codes listed in KZ450vor2017 are merged
            if (this.taxData.getYear() < 2017) {
                String[] kz450Merges = this.showContext.getResources().getStringArray(R.array.KZ450vor2017);
                pos = 0;
                for (int i = 0; i < kz450Merges.length; i++) {
                    String[] tmp = kz450Merges[i].split(",");
                    for (int j = 0; j < taxCodes.length; j++) {
                        // Matches on the second value and renames to the first, in the same
                        // direction as the KZ719 merge.
                        if (taxCodes[j].equals(tmp[1])) {
                            if (i == 0) {
                                taxCodes[j] = tmp[0];
                                pos = j;
                            } else {
                                amounts[pos] = amounts[pos] + amounts[j];
                                amounts[j] = 0;
                            }
                        }
                    }
                }
            }
        }

        // The writers read these three arrays back; zeroed merge sources are skipped there because
        // only positive amounts are written.
        this.taxData.setCategoryPaths(catPathArray);
        this.taxData.setFieldCodes(taxCodes);
        this.taxData.setFieldAmounts(amounts);

        // Fill categories
        String[] categories = showContext.getResources().getStringArray(R.array.categories);
        double[] catSums = new double[categories.length];
        pos = 1;
        int pos2;

        // A category sum adds every slot whose path contains the category name as a substring, so
        // one path can count toward several categories; amounts are read after the merges, so
        // moved amounts count under the target slot's path.
        for (String cat : categories) {
            pos2 = 1;
            double catSum = 0;
            for (String catPath : catPathArray) {
                if (catPath.contains(cat)) catSum += amounts[pos2-1];
                pos2++;
            }
            catSums[pos-1] = catSum;
            pos++;
        }
        this.taxData.setAmounts(catSums);

    }

    /**
     * Returns the path only for years that have an XML writer, independent of exportXml, so a
     * non-null result does not show that a file was written.
     */
    public String getOutputPath() {
        switch (taxData.getYear()) {
            case 2016:
            case 2017:
            case 2018:
            case 2019:
            case 2020:
            case 2021:
            case 2022:
                return outputPath;
            default:
                return null;
        }
    }

    public TaxData getTaxData() {
        return taxData;
    }
}
