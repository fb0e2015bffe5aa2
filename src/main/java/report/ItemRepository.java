/*
 * Keeps all app data in one SQLite file at version 1, with every table created together in
 * onCreate. Entries, news, tax-year records, crypto values, routes and profile values are all
 * written with insert-or-replace on their primary key, so saving the same key again overwrites the
 * row. Tax-year records are stored as marshalled Parcel bytes and read back through
 * TaxData.CREATOR. Reads go through the query helper, which turns every argument into a string.
 * getEntries filters all entries in memory by year, and collectExportFiles builds on it to list
 * receipt files and write a CSV.
 */
package report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tax.CategoryLabel;
import app.tax.CryptoSummary;
import app.tax.TaxData;
import app.tax.TaxEntry;
import at.app.aas.taxAtHome.R;
import model.Route;
import model.Vehicle;

/**
 * The app's one database: receipt entries, news, tax-year records, crypto values per year,
 * vehicles with their last route, and the profile values (occupation, income type). The backup
 * screen copies its file through getDatabaseName().
 */
public class ItemRepository extends SQLiteOpenHelper {
    /**
     * The name stored for entries that have no receipt file; such entries add no files to the
     * export list.
     */
    private static final String NO_RECEIPT = "/KeinBeleg";
    /**
     * Used for string resources and for the year calculations of TaxEntry.
     */
    private final Context context;

    public ItemRepository(Context context) {
        // onUpgrade does nothing, so table changes made in onCreate only reach newly created
        // database files.
        super(context, "taxAtHome.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name column can hold several receipt files joined by ",#!#,". The title column holds
        // the entry's toString.
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY, name TEXT, title TEXT, start_date TEXT, category TEXT,"
                + " amount REAL, percent INTEGER, useful_life INTEGER, flagged INTEGER, end_date TEXT)");
        db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, text TEXT, brief TEXT, category TEXT,"
                + " company TEXT, link TEXT, link_name TEXT)");
        // record holds the Parcel bytes of one TaxData.
        db.execSQL("CREATE TABLE years (year INTEGER PRIMARY KEY, record BLOB)");
        // Columns f1 to f7 hold CryptoSummary fields 1 to 7.
        db.execSQL("CREATE TABLE crypto (year INTEGER PRIMARY KEY, enabled INTEGER, f1 TEXT, f2 TEXT, f3 TEXT, f4 TEXT,"
                + " f5 TEXT, f6 TEXT, f7 TEXT)");
        // AUTOINCREMENT never reuses an id, so the highest id is always the most recently added
        // vehicle.
        db.execSQL("CREATE TABLE vehicles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, km INTEGER)");
        // The vehicle id is the key, so each vehicle keeps a single route and saving a new one
        // replaces the old.
        db.execSQL("CREATE TABLE routes (vehicle INTEGER PRIMARY KEY, dep_name TEXT, arr_name TEXT, dep_city TEXT,"
                + " arr_city TEXT, dep_km INTEGER, arr_km INTEGER)");
        // Key-value pairs; getProfile supplies a fallback for any key that is missing.
        db.execSQL("CREATE TABLE profile (key TEXT PRIMARY KEY, value TEXT)");
        // The receipt editor takes the last vehicle as default, so there is always one.
        db.execSQL("INSERT INTO vehicles (name, type, km) VALUES ('Mein Auto', 'PKW', 0)");
    }

    /**
     * Left empty: version 1 has no upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each argument becomes a string through String.valueOf; for example, year 2023 binds as
     * "2023", and SQLite compares it numerically against an INTEGER column. A null argument
     * becomes the text "null".
     */
    private Cursor query(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        return getReadableDatabase().rawQuery(sql, params);
    }

    private void replace(String table, ContentValues values) {
        // On a primary-key clash, the old row is deleted and the new one inserted.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns one more than the largest id, or 1 for an empty table; for example, ids 1, 2 and 5
     * give 6. If the top row is deleted, its id is handed out again.
     */
    private int nextId(String table) {
        // The table name is concatenated into the SQL; the callers pass only fixed table names.
        try (Cursor c = query("SELECT IFNULL(MAX(id), 0) + 1 FROM " + table)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // ---- entries ----

    public int getNextId() {
        // Calling this twice before saving gives the same id both times, and the second save then
        // replaces the first entry.
        return nextId("entries");
    }

    /** Inserts the entry, or replaces the stored one with the same id. */
    public void saveEntry(TaxEntry entry) {
        ContentValues v = new ContentValues();
        v.put("id", entry.getId());
        v.put("name", entry.getName());
        // Stores the entry's toString, which collectExportFiles writes as the CSV title.
        v.put("title", entry.toString());
        v.put("start_date", entry.getStartDate());
        v.put("category", entry.getCategoryPath());
        v.put("amount", entry.getAmount());
        v.put("percent", entry.getPercent());
        v.put("useful_life", entry.getUsefulLife());
        // The flag is stored as 1 or 0, and getAllEntries reads only 1 back as true.
        v.put("flagged", entry.isFlagged() ? 1 : 0);
        v.put("end_date", entry.getEndDate());
        replace("entries", v);
    }

    public void saveItems(List<TaxEntry> entries) {
        // Each entry is written on its own, outside any shared transaction.
        for (TaxEntry entry : entries) saveEntry(entry);
    }

    public void delete(TaxEntry entry) {
        // Only the id is used to find the row.
        getWritableDatabase().delete("entries", "id = ?", new String[]{String.valueOf(entry.getId())});
    }

    public List<TaxEntry> getAllEntries() {
        List<TaxEntry> entries = new ArrayList<>();
        try (Cursor c = query("SELECT id, name, title, start_date, category, amount, percent, useful_life, flagged,"
                + " end_date FROM entries ORDER BY id")) {
            while (c.moveToNext()) {
                // The constructor arguments follow the column order of the SELECT above.
                entries.add(new TaxEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getDouble(5), c.getInt(6), c.getInt(7), c.getInt(8) == 1, c.getString(9)));
            }
        }
        return entries;
    }

    /** The entries of a year, and depreciable entries of earlier years still within their useful life. */
    public List<TaxEntry> getEntries(int year) {
        List<TaxEntry> entries = new ArrayList<>();
        // Loads every entry and filters them here, not in SQL.
        for (TaxEntry e : getAllEntries()) {
            int start = e.getStartYear(context);
            // Example: an entry starting in 2021 whose last year is 2023 appears for 2021, 2022
            // and 2023 if isAfaEligible is true; otherwise it appears only for 2021.
            if (start == year || (start < year && year <= e.getLastYear(context) && e.isAfaEligible(context))) {
                entries.add(e);
            }
        }
        return entries;
    }

    /**
     * The receipt files of the year's entries, for the report's zip. Also writes the entries as
     * CSV beside the PDF (date yyyy-MM-dd;title;amount;receipts;category, the app's import format).
     */
    public ArrayList<String> collectExportFiles(String pdfPath, int year) {
        ArrayList<String> files = new ArrayList<>();
        // Stored dates are parsed with the pattern from R.string.pdf_date.
        SimpleDateFormat stored = new SimpleDateFormat(context.getString(R.string.pdf_date));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder csv = new StringBuilder("Datum;Titel;Betrag;Beleg;Kategorie\n");
        for (TaxEntry e : getEntries(year)) {
            // A name like "a.jpg,#!#,b.jpg" adds two paths.
            if (!e.getName().equals(NO_RECEIPT)) files.addAll(Arrays.asList(e.getName().split(",#!#,")));
            String date;
            try {
                // Converts the date to yyyy-MM-dd; a date that fails to parse is written exactly
                // as stored.
                date = iso.format(stored.parse(e.getStartDate()));
            } catch (ParseException ex) {
                date = e.getStartDate();
            }
            // The receipt column gets the raw name, separators included.
            csv.append(date).append(';').append(e).append(';').append(e.getAmount()).append(';')
                    .append(e.getName()).append(';').append(e.getCategoryPath()).append('\n');
        }
        // The CSV path swaps ".pdf" for ".csv", so report.pdf becomes report.csv. A write failure
        // is only printed, and the file list is still returned.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(pdfPath.replace(".pdf", ".csv")), StandardCharsets.UTF_8)) {
            w.write(csv.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return files;
    }

    // ---- news ----

    public int nextNewsId() {
        // Same rule as getNextId: MAX(id)+1 on the news table.
        return nextId("news");
    }

    public void saveNews(CategoryLabel news) {
        ContentValues v = new ContentValues();
        v.put("id", news.getId());
        v.put("title", news.getTitle());
        v.put("text", news.getText());
        v.put("brief", news.getBrief());
        // Stores the uppercase category form.
        v.put("category", news.getCategoryUpper());
        v.put("company", news.getCompany());
        v.put("link", news.getLink());
        v.put("link_name", news.getLinkName());
        replace("news", v);
    }

    /** All stored news. */
    public ArrayList<CategoryLabel> loadNews() {
        ArrayList<CategoryLabel> news = new ArrayList<>();
        try (Cursor c = query("SELECT id, title, text, brief, category, company, link, link_name FROM news ORDER BY id")) {
            while (c.moveToNext()) {
                // The constructor arguments follow the SELECT column order.
                news.add(new CategoryLabel(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7)));
            }
        }
        return news;
    }

    // ---- tax years ----

    private static TaxData readRecord(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end, so it must be rewound before the
            // CREATOR can read.
            parcel.setDataPosition(0);
            return TaxData.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel is recycled even when createFromParcel throws.
            parcel.recycle();
        }
    }

    /** Stores the whole record of its year, replacing any stored one. */
    public void updateRecord(TaxData record) {
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        ContentValues v = new ContentValues();
        v.put("year", record.getYear());
        // The bytes are taken before the parcel is recycled on the next line.
        v.put("record", parcel.marshall());
        parcel.recycle();
        replace("years", v);
    }

    /** All stored records, in ascending year order. */
    public ArrayList<TaxData> getAllYears() {
        ArrayList<TaxData> records = new ArrayList<>();
        try (Cursor c = query("SELECT record FROM years ORDER BY year")) {
            while (c.moveToNext()) records.add(readRecord(c.getBlob(0)));
        }
        return records;
    }

    /** The stored record of the year, or a new one; it carries the profile's occupation. */
    public TaxData loadYear(int year, Context ctx) {
        // The default record is used when no row exists for the year.
        TaxData record = new TaxData(ctx, year, 0);
        try (Cursor c = query("SELECT record FROM years WHERE year = ?", year)) {
            if (c.moveToFirst()) record = readRecord(c.getBlob(0));
        }
        // The profile's occupation overrides whatever occupation the stored record held.
        record.setOccupation(getOccupation());
        return record;
    }

    public CryptoSummary getCryptoSummary(int year) {
        CryptoSummary summary = new CryptoSummary();
        try (Cursor c = query("SELECT enabled, f1, f2, f3, f4, f5, f6, f7 FROM crypto WHERE year = ?", year)) {
            // With no row for the year, the summary stays as newly constructed.
            if (c.moveToFirst()) {
                summary.setEnabled(c.getInt(0) == 1);
                // Column i holds field i; column 0 is the enabled flag.
                for (int i = 1; i <= 7; i++) summary.setField(i, c.getString(i));
            }
        }
        return summary;
    }

    public void saveCryptoSummary(CryptoSummary summary, int year) {
        ContentValues v = new ContentValues();
        v.put("year", year);
        v.put("enabled", summary.isEnabled() ? 1 : 0);
        for (int i = 1; i <= 7; i++) v.put("f" + i, summary.getField(i));
        replace("crypto", v);
    }

    // ---- vehicles and routes ----

    /** Never empty; the last one is the most recently added. */
    public List<Vehicle> getVehicles() {
        List<Vehicle> vehicles = new ArrayList<>();
        // Ordered by id, so the last element has the highest id.
        try (Cursor c = query("SELECT name, type, id, km FROM vehicles ORDER BY id")) {
            while (c.moveToNext()) vehicles.add(new Vehicle(c.getString(0), c.getString(1), c.getInt(2), c.getLong(3)));
        }
        return vehicles;
    }

    public int getDefaultVehicleId() {
        // The highest id, which is the same vehicle getVehicles lists last.
        try (Cursor c = query("SELECT MAX(id) FROM vehicles")) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Updates a stored vehicle; one with id 0 is added and takes its new id. */
    public void saveVehicle(Vehicle vehicle) {
        ContentValues v = new ContentValues();
        // An id of 0 or less is left out, so SQLite assigns a new one; a positive id replaces that
        // row.
        if (vehicle.getId() > 0) v.put("id", vehicle.getId());
        v.put("name", vehicle.getName());
        v.put("type", vehicle.getType());
        v.put("km", vehicle.getKm());
        // insertWithOnConflict returns the row id, which is the vehicle id here, or -1 on error;
        // either value is written into the vehicle.
        vehicle.setDefaultVehicleId((int) getWritableDatabase()
                .insertWithOnConflict("vehicles", null, v, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /** The last route of the vehicle, or an empty one. */
    public Route getRoute(int vehicleId) {
        try (Cursor c = query("SELECT dep_name, arr_name, dep_city, arr_city, dep_km, arr_km FROM routes WHERE vehicle = ?", vehicleId)) {
            // No stored route gives empty names and 0 km.
            if (!c.moveToFirst()) return new Route();
            return new Route(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getLong(5));
        }
    }

    public void saveRoute(Route route, int vehicleId) {
        ContentValues v = new ContentValues();
        // Replaces any earlier route of this vehicle.
        v.put("vehicle", vehicleId);
        v.put("dep_name", route.getDepartureName());
        v.put("arr_name", route.getArrivalName());
        v.put("dep_city", route.getDepartureCity());
        v.put("arr_city", route.getArrivalCity());
        v.put("dep_km", route.getDepartureKm());
        v.put("arr_km", route.getArrivalKm());
        replace("routes", v);
    }

    // ---- profile ----

    private String getProfile(String key, String fallback) {
        try (Cursor c = query("SELECT value FROM profile WHERE key = ?", key)) {
            // The fallback is returned when the key has no row.
            return c.moveToFirst() ? c.getString(0) : fallback;
        }
    }

    private void setProfile(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        replace("profile", v);
    }

    /** The job; "" when unset. */
    public String getOccupation() {
        return getProfile("occupation", "");
    }

    public void setOccupation(String occupation) {
        setProfile("occupation", occupation);
    }

    /** Income type: 0 one employment or pension, 1 several or further benefits, 2 self-employed. */
    public void setComplexity(int incomeType) {
        // Stored as text, for example 2 becomes "2".
        setProfile("income_type", String.valueOf(incomeType));
    }

    public int getIncomeType() {
        // The default "0" means one employment or pension. The stored text is parsed back to an
        // int.
        return Integer.parseInt(getProfile("income_type", "0"));
    }
}
