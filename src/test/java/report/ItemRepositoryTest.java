/*
 * Exercises ItemRepository's storage on the Robolectric application context. It covers tax entries
 * keyed by id, news with their own id sequence, per-year TaxData, crypto summaries per year,
 * vehicles with routes, and profile values. It also checks TaxData's Parcel round trip and
 * LocaleContextWrapper's locale choice. Each test opens a fresh repository in setUp and closes it
 * in tearDown.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.tax.CategoryLabel;
import app.tax.CryptoSummary;
import app.tax.TaxData;
import app.tax.TaxEntry;
import model.Route;
import model.Vehicle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemRepositoryTest {
    private Context context;
    private ItemRepository repository;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        repository = new ItemRepository(context);
    }

    @After
    public void tearDown() {
        // ItemRepository is AutoCloseable, as the try-with-resources below shows.
        repository.close();
    }

    private static TaxEntry entry(int id, String date, String category, double amount, int life) {
        // The arguments are id, receipt paths, description, start date, category path, amount,
        // percent, useful life, flag and end date. Here the receipt is "/KeinBeleg", the percent
        // is 20, and the end date equals the start date.
        return new TaxEntry(id, "/KeinBeleg", "laptop", date, category, amount, 20, life, true, date);
    }

    @Test
    public void entrySavedTwiceStaysOneRowAndReadsBack() {
        int id = repository.getNextId();
        // The receipt paths are joined with ",#!#,".
        TaxEntry entry = new TaxEntry(id, "/a.jpg,#!#,/b.pdf", "laptop", "03.09.2021", "Werbungskosten - Arbeitsmittel",
                1200.5, 20, 3, true, "04.09.2021");
        repository.saveEntry(entry);          // the receipt editor inserts it ...
        entry.setAmount(1300);
        repository.saveEntry(entry);          // ... and the list saves it again
        List<TaxEntry> all = repository.getAllEntries();
        // The second save updated the row rather than adding a second one.
        assertEquals(1, all.size());
        TaxEntry read = all.get(0);
        assertEquals(id, read.getId());
        assertEquals("/a.jpg,#!#,/b.pdf", read.getName());
        assertEquals("laptop", read.toString());
        assertEquals("03.09.2021", read.getStartDate());
        assertEquals("04.09.2021", read.getEndDate());
        assertEquals("Werbungskosten - Arbeitsmittel", read.getCategoryPath());
        assertEquals(1300, read.getAmount(), 1e-9);
        assertEquals(20, read.getPercent());
        assertEquals(3, read.getUsefulLife());
        assertTrue(read.isFlagged());
        // The next id is one above the id that was saved.
        assertEquals(id + 1, repository.getNextId());
        repository.delete(read);
        assertTrue(repository.getAllEntries().isEmpty());
    }

    @Test
    public void yearEntriesKeepDepreciatedItemsWithinTheirLife() {
        repository.saveEntry(entry(1, "10.02.2021", "Werbungskosten - Arbeitsmittel", 1500, 3)); // AfA 2021..2024
        repository.saveEntry(entry(2, "10.02.2021", "Werbungskosten - Sonstige", 1500, 0));
        repository.saveEntry(entry(3, "10.02.2022", "Werbungskosten - Sonstige", 50, 0));
        // In 2022, entry 1 is still being depreciated and entry 3 is dated that year. Entry 2 has
        // a life of 0, so it counts only in 2021.
        assertEquals(Arrays.asList(1, 3), ids(repository.getEntries(2022)));
        // Only entry 1, whose life reaches 2024, remains in 2024.
        assertEquals(Arrays.asList(1), ids(repository.getEntries(2024)));
        // By 2025, entry 1's depreciation has ended.
        assertTrue(repository.getEntries(2025).isEmpty());
    }

    private static List<Integer> ids(List<TaxEntry> entries) {
        Integer[] ids = new Integer[entries.size()];
        // Copies the ids in the order the list returned them.
        for (int i = 0; i < ids.length; i++) ids[i] = entries.get(i).getId();
        return Arrays.asList(ids);
    }

    @Test
    public void exportListsReceiptFilesAndWritesCsvBesideThePdf() throws Exception {
        repository.saveEntry(new TaxEntry(1, "/x/a.jpg,#!#,/x/b.pdf", "laptop", "03.09.2021",
                "Werbungskosten - Arbeitsmittel", 300, 0, 0, false, "03.09.2021"));
        repository.saveEntry(entry(2, "05.05.2021", "Werbungskosten - Sonstige", 12.5, 0));
        // Dated 2020 with an empty end date, so it falls outside 2021.
        repository.saveEntry(new TaxEntry(3, "/x/c.jpg", "buch", "03.09.2020", "Werbungskosten - Sonstige", 9, 0, 0, false, ""));
        File pdf = new File(context.getCacheDir(), "Steuerbericht_2021.pdf");
        // Returns the split receipt paths of 2021 entries. Entry 2's "/KeinBeleg" is not listed,
        // and entry 3 belongs to 2020. As a side effect, the call writes a CSV with the PDF's base
        // name in the same directory.
        assertEquals(Arrays.asList("/x/a.jpg", "/x/b.pdf"), repository.collectExportFiles(pdf.getPath(), 2021));
        List<String> csv = Files.readAllLines(new File(context.getCacheDir(), "Steuerbericht_2021.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(3, csv.size());
        // The date is rewritten from 03.09.2021 to 2021-09-03, the amount is printed as the double
        // 300.0, and the fields are separated by ";".
        assertEquals("2021-09-03;laptop;300.0;/x/a.jpg,#!#,/x/b.pdf;Werbungskosten - Arbeitsmittel", csv.get(1));
    }

    @Test
    public void newsHaveTheirOwnIds() {
        repository.saveEntry(entry(7, "01.01.2021", "Werbungskosten - Sonstige", 1, 0));
        // News ids are separate from entry ids: entry 7 exists, yet the first news id is 1.
        int newsId = repository.nextNewsId();
        assertEquals(1, newsId);
        repository.saveNews(new CategoryLabel(newsId, "Titel", "Text", "Kurz", "Allgemein", "Firma", "https://x", "Link"));
        List<CategoryLabel> news = repository.loadNews();
        assertEquals(1, news.size());
        CategoryLabel read = news.get(0);
        assertEquals("Titel", read.getTitle());
        assertEquals("Text", read.getText());
        assertEquals("Kurz", read.getBrief());
        // The category reads back upper-cased.
        assertEquals("ALLGEMEIN", read.getCategoryUpper());
        assertEquals("Firma", read.getCompany());
        assertEquals("https://x", read.getLink());
        assertEquals("Link", read.getLinkName());
        assertEquals(2, repository.nextNewsId());
    }

    @Test
    public void yearsComeBackInOrderAndAMissingYearIsNew() {
        repository.setOccupation("Lehrer");
        TaxData y2021 = new TaxData(context, 2021, 2);
        // The amounts are passed as strings. "1234,5" uses a decimal comma and reads back as
        // 1234.5.
        y2021.setCommuter(true, "2", "1234,5", "58");
        repository.updateRecord(y2021);
        repository.updateRecord(new TaxData(context, 2019, 1));
        // Saving 2021 a second time keeps a single row for that year.
        repository.updateRecord(y2021);
        List<TaxData> years = repository.getAllYears();
        assertEquals(2, years.size());
        // Years come back in ascending order even though 2021 was saved first.
        assertEquals(2019, years.get(0).getYear());
        assertEquals(2021, years.get(1).getYear());

        TaxData stored = repository.loadYear(2021, context);
        assertEquals(2, stored.getStatus());
        assertTrue(stored.isCommuter());
        assertEquals(1234.5, stored.getTravelAmount(), 1e-9);
        assertEquals(58, stored.getCommuterAmount(), 1e-9);
        // The occupation set on the repository is visible in the loaded year.
        assertEquals("Lehrer", stored.getOccupation());

        // A year that was never saved yields a new TaxData with status 0 and no commuter flag.
        TaxData missing = repository.loadYear(2020, context);
        assertEquals(2020, missing.getYear());
        assertEquals(0, missing.getStatus());
        assertFalse(missing.isCommuter());
    }

    @Test
    public void taxDataSurvivesAParcel() {
        TaxData data = new TaxData(context, 2022, 1);
        data.setSoleEarner(true);
        data.setChildCount("3");
        data.setFamily(true);
        data.setQuestion9(true);
        data.markComplete(true);
        data.setOutputPath("/out/a.xml");
        data.setFieldCodes(new String[]{"719", "169"});
        data.setFieldAmounts(new double[]{100, 50});
        data.setAmounts(new double[]{150, 20, 5});
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing started.
        parcel.setDataPosition(0);
        TaxData read = TaxData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(2022, read.getYear());
        assertEquals(1, read.getStatus());
        assertTrue(read.isSoleEarner() && read.isFamily() && read.hasQuestion9() && read.isComplete());
        // Flags that were never set read false after the round trip.
        assertFalse(read.isSingleParent() || read.hasQuestion6() || read.isPension());
        assertEquals("3", read.getChildCount());
        assertEquals("/out/a.xml", read.getOutputPath());
        assertEquals(Arrays.asList("719", "169"), Arrays.asList(read.getFieldCodes()));
        assertEquals(50, read.getFieldAmounts()[1], 1e-9);
        assertEquals(20, read.getAmounts()[1], 1e-9);
    }

    @Test
    public void cryptoSummaryIsNeverNullAndUnsetValuesReadZero() {
        // With nothing stored, a default summary with fields "0" is returned instead of null.
        CryptoSummary none = repository.getCryptoSummary(2021);
        assertFalse(none.isEnabled());
        assertEquals("0", none.getField7());
        CryptoSummary summary = new CryptoSummary();
        summary.setEnabled(true);
        summary.setField2("12.5");
        repository.saveCryptoSummary(summary, 2021);
        CryptoSummary read = repository.getCryptoSummary(2021);
        assertTrue(read.isEnabled());
        assertEquals("12.5", read.getField2());
        // Fields left unset before saving read back as "0".
        assertEquals("0", read.getField1());
        assertFalse(repository.getCryptoSummary(2022).isEnabled());
    }

    @Test
    public void vehiclesAndRoutes() {
        List<Vehicle> vehicles = repository.getVehicles();
        // One vehicle already exists before any is saved.
        assertEquals(1, vehicles.size());
        Vehicle bike = new Vehicle("Rad", "Fahrrad", 0, 0L);
        repository.saveVehicle(bike);
        vehicles = repository.getVehicles();
        assertEquals(2, vehicles.size());
        assertEquals("Fahrrad", vehicles.get(1).getType());
        // Saving gives the bike the id the stored row has and makes it the default vehicle.
        assertEquals(bike.getId(), repository.getDefaultVehicleId());
        assertEquals(bike.getId(), vehicles.get(1).getId());

        // With no saved route, a route with arrival km 0 is returned.
        assertEquals(0, repository.getRoute(bike.getId()).getArrivalKm());
        repository.saveRoute(new Route("Home", "Büro", "Wien", "Graz", 100, 300), bike.getId());
        // For the same vehicle, a later saveRoute replaces the earlier one, and getRoute returns
        // the latest.
        repository.saveRoute(new Route("Büro", "Home", "Graz", "Wien", 300, 500), bike.getId());
        Route route = repository.getRoute(bike.getId());
        assertEquals("Büro", route.getDepartureName());
        assertEquals("Wien", route.getArrivalCity());
        assertEquals(500, route.getArrivalKm());
    }

    @Test
    public void profileValues() {
        assertEquals("", repository.getOccupation());
        assertEquals(0, repository.getIncomeType());
        repository.setOccupation("Angestellt*");
        // This value reads back through getIncomeType.
        repository.setComplexity(2);
        // A second repository reads the stored profile values and is closed when the block ends.
        try (ItemRepository other = new ItemRepository(context)) {
            assertEquals("Angestellt*", other.getOccupation());
            assertEquals(2, other.getIncomeType());
        }
    }

    @Test
    public void localeFollowsTheStoredCountry() {
        // Robolectric resets the application's de-AT resources to its own en-US, so only DE can be told apart.
        assertNotEquals("DE", LocaleContextWrapper.wrap(context).getResources().getConfiguration().getLocales().get(0).getCountry());
        // commit writes synchronously, so the country is stored before wrap reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale", "DE").commit();
        assertEquals("DE", LocaleContextWrapper.wrap(context).getResources().getConfiguration().getLocales().get(0).getCountry());
    }
}
