package app.tax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import at.app.aas.taxAtHome.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Represents an entry in the list view
 *
 */
public class TaxEntry implements Parcelable
{
    private int id;
    private String name;
    private String title;
    private String startDate;
    private String categoryPath;
    private boolean flagged;
    private String endDate;
    private int percent;
    private double amount;
    private int usefulLife;
    
    /**
     * Create an entry
     *
     * @param id            - Database ID
     * @param name          - Receipt file paths joined by ",#!#,", or "/KeinBeleg"
     * @param title         - Entry title
     * @param startDate     - Start of spendings
     * @param category      - Category of spendings
     * @param amount        - Value of the entry
     * @param percent       - Percent of reduction
     * @param usefulLife    - Years of useful life
     * @param flagged       - Saved as favorite
     * @param endDate       - End of spendings
     */
    public TaxEntry(int id, String name, String title, String startDate, String category, double amount, int percent, int usefulLife,  boolean flagged, String endDate)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.startDate = startDate;
        this.categoryPath = category;
        this.amount = amount;
        this.percent = percent;
        this.usefulLife = usefulLife;
        this.flagged = flagged;
        this.endDate = endDate;

    }


    /**
     * Restore an entry from a parcel
     *
     * @param parcel
     */
    private TaxEntry(Parcel parcel)
    {
        // Fields are read in exactly the order writeToParcel writes them. Any change on one side
        // must be mirrored on the other, or every later field gets shifted values.
        id = parcel.readInt();
        name = parcel.readString();
        title = parcel.readString();
        startDate = parcel.readString();
        categoryPath = parcel.readString();
        amount = parcel.readDouble();
        percent = parcel.readInt();
        usefulLife = parcel.readInt();
        // The flag is stored as an int: 1 for true, 0 for false.
        flagged = (parcel.readInt() != 0);
        endDate = parcel.readString();
    }

    /**
     * Write this object to a parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the Parcel constructor field by field.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(startDate);
        dest.writeString(categoryPath);
        dest.writeDouble(amount);
        dest.writeInt(percent);
        dest.writeInt(usefulLife);
        dest.writeInt(flagged ? 1 : 0);
        dest.writeString(endDate);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild entries from a Parcel.
     */
    public static final Creator<TaxEntry> CREATOR = new Creator<TaxEntry>()
    {
        @Override
        public TaxEntry createFromParcel(Parcel source)
        {
            return new TaxEntry(source);
        }

        @Override
        public TaxEntry[] newArray(int size)
        {
            return new TaxEntry[size];
        }
    };


    /**
     * Get summary text of this entry
     *
     * @return  key
     */
    public String getSummaryKey()
    {
        // The key always ends with a colon. For example, "Werbungskosten - Arbeitsmittel",
        // "laptop" and 1200.0 give "W Arbeitsmittel:Laptop:1200.0:". A null category or title
        // throws.
        return getShortCategory() + ":" + getCapitalizedTitle() + ":" + getAmountText() + ":";
    }


    /**
     * Get the total amount of this entry
     *
     * @return  value of the amount
     */
    public double getTotalAmount()
    {
        return amount;
    }

    /**
     * Get amount of this entry
     *
     * @return  amount value as a numeric value
     */
    public double getAmount()
    {
        return amount;
    }


    /**
     * Get amount of this entry
     *
     * @return  amount value as a readable format
     */
    public String getAmountText()
    {
        // This is the plain double text, so 1200 becomes "1200.0". It is not locale formatted.
        return String.valueOf(amount);
    }

    /**
     * Check if this entry is saved as favorite
     *
     * @return  true for favorite or false
     */
    public boolean isFlagged()
    {
        return flagged;
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public String getEndDate()
    {
        return this.endDate;
    }

    /**
     * Get the usage share of this entry
     *
     * @return  the usageshare in percent %
     */
    public int getPercent()
    {
        return percent;
    }

    /**
     * Get the usage share of this entry
     *
     * @return  the usageshare in percent % as a readable format
     */
    public String getPercentText()
    {
        return String.valueOf(percent);
    }

    /**
     * Set or clear the favorite mark of this entry
     */
    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    /**
     * Get the category of this entry
     *
     * @return  category
     */
    public String getCategoryPath()
    {
        return categoryPath;
    }


    /**
     * Get shortened category path
     * @return  short category
     */
    public String getShortCategory()
    {
        // Replacements run in sequence, and the prefixed forms must come before the bare
        // "Einnahmen"/"Ausgaben" ones. Otherwise "Einnahmen und Ausgaben -" would already read
        // "Ein. und Aus. -" and never become "EA". For example, "Einnahmen und Ausgaben -
        // Einnahmen" becomes "EA Ein.".
        String shortcat = categoryPath.replace("Sonderausgaben -", "S");
        shortcat = shortcat.replace("Werbungskosten -", "W");
        shortcat = shortcat.replace("Außergewöhnliche Belastungen -", "A");
        shortcat = shortcat.replace("Haushaltskosten -", "H");
        shortcat = shortcat.replace("Gewerbe -", "Gew.");
        shortcat = shortcat.replace("Einnahmen und Ausgaben -", "EA");
        shortcat = shortcat.replace("Einnahmen", "Ein.");
        shortcat = shortcat.replace("Ausgaben", "Aus.");
        shortcat = shortcat.replace("Vermietung und Verpachtung", "V&V");
        shortcat = shortcat.replace("Land und Forstwirtschaft", "Land & Forstwirt.");

        return shortcat;
    }

    /**
     * Get the title of this entry
     *
     * @return  title
     */
    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Get the title of this entry with a capitalized first letter
     *
     * @return  title
     */
    public String getCapitalizedTitle()
    {
        // A null title throws. An empty title returns "".
        int titleLength = this.title.length();

        String capitalizedTitle;
        switch (titleLength)
        {
            case 0:
                capitalizedTitle = "";
                break;
            case 1:
                capitalizedTitle = title.toUpperCase();
                break;
                default:
                    capitalizedTitle = title.substring(0, 1).toUpperCase() + title.substring(1);
        }

        return capitalizedTitle;
    }

    /**
     * Get the useful life of this entry
     *
     * @return  useful life value in years
     */
    public int  getUsefulLife()
    {
        return usefulLife;
    }

    /**
     *  Get the useful life of this entry
     *
     * @return  useful life value in years as a readable format
     */
    public String  getUsefulLifeText()
    {
        return String.valueOf(usefulLife);
    }

    /**
     * Set the useful life of this entry
     *
     * @param usefulLife    - useful life value in years
     */
    public void setUsefulLife(int usefulLife)
    {
        this.usefulLife = usefulLife;
    }

    /**
     * Set the percentage share of private spendings
     *
     * @param percent    -  percentage share 0-100
     */
    public void setPercent(int percent)
    {
        this.percent = percent;
    }



    /**
     * Get the amount reduced or distributed by the set of usage percentage
     * @return  "eigengenutzter Anteil" oder "aliquotierter Betrag"
     */
    public double getReducedAmount()
    {
        // This is the share left after the usage percent. For example, amount 1000 with percent 20
        // gives 800; percent 0 keeps everything and 100 gives 0.
        return (100 - percent) * amount / 100;
    }
    public double getSignFactor()
    {
        double factor = 1.0;
        // This check runs first, so these paths get 0.25 even if they also contain " - Einnahmen".
        // Income paths get -1, so they subtract when summed.
        if (getCategoryPath().contains("Sonderausgaben - Versicherungen") || getCategoryPath()
            .contains("Sonderausgaben - Darlehen"))                                                                            // Sonderausgaben 25 %
        {
            factor = 0.25;
        }
        else if (getCategoryPath().contains(" - Einnahmen"))
        {
            factor = -1;
        }
        else
        {
            factor = 1.;
        }
        return factor;
    }
    /**
     * Get the share of the value assigned to a specific year, counted in months of the useful life
     * @param year - requested year (first and last year only get the months of the partial period)
     * @return  share for this specific year
     */
    public double getProrataFactor(Context context, int year)
    {
        double factor = 1.;
        if (year==getFirstYear(context))
        {
            // With life 3 and start month 7, the first year is (13-7)/36, the middle years 1/3
            // each and the last year (7-1)/36, which sums to 1. With life 1, first and last year
            // coincide, so this branch applies.
            factor = (13.-getStartMonth(context))/(usefulLife*12.);
        }
        else if (year==getLastYear(context))
        {
            factor = (getStartMonth(context)-1.)/(usefulLife*12.);
        }
        else
        {
            factor = 1./(usefulLife);
        }
        return factor;
    }

    /**
     * Get the share of the value assigned to a specific year, counted in half years of the useful life
     * @param context  - app context
     * @param year - requested year (first and last year get half a share if the start month is after June)
     * @return  share for this specific year
     */
    public double getMonthFactor(Context context, int year)
    {
        // If the start month is after June, the first and last year get half a year's share. With
        // life 4 and start month 9 this gives 1/8, 1/4, 1/4, 1/4, 1/8. Every other year returns
        // 1/life.
        double factor=usefulLife;
        if (year==getFirstYear(context)&&getStartMonth(context)>6)
        {
            factor *= 2.;
        }
        else if (year==getLastYear(context)&&getStartMonth(context)>6)
        {
            factor *= 2.;
        }
        return 1/factor;
    }

    /**
     * Get the remaining share of the total using in % after considering all previous values
     *
     * @param year - requested year for the remaining share of the total using in %
     * @return  value of the remaining share (0 .. 1)
     */
    public double getRemainingShare(Context context, int year)
    {
        double share = 1.;
        // The requested year is included. For example, 1 - 1/8 = 0.875 after the first year in the
        // example above. A year before the start year skips the loop and returns 1.
        for (int y = getStartYear(context); y < year+1; y++)
        {
            share -= getMonthFactor(context,y);
            Log.i("TEST", String.valueOf(y));
        }

        return share;
    }

    /**
     * Get the remaining share of the total using in % after considering all previous values
     *
     * @param year - requested year for the remaining share of the total using in %
     * @return  value of the remaining share (0 .. 1)
     */
    public double getProrataRemainingShare(Context context, int year)
    {
        double share = 1.;
        for (int y = getStartYear(context); y < year+1; y++)
        {
            // This uses the month-based prorata factor, unlike getRemainingShare, so the two
            // results can differ for the same entry and year.
            share -= getProrataFactor(context, y);
        }

        return share;
    }

    /**
     * Get first year of spendings
     *
     * @return  year
     */
    public int getFirstYear(Context context)
    {
        return getStartYear(context);
    }

    /**
     * Get last year of spendings
     *
     * @return  year
     */
    public int getLastYear(Context context)
    {
        // A life of 1 ends in the start year. Otherwise the end is the start year plus the life,
        // for example 2020 + 3 = 2023, which spans four calendar years for the partial first and
        // last periods.
        return getStartYear(context)+(usefulLife==1?0:usefulLife);
    }
    /**
     * Get start year of spendings
     *
     * @return  year
     */
    @SuppressLint("SimpleDateFormat")
    public int getStartYear(Context context)
    {
        // Stored dates must follow the pdf_date resource pattern. New formatter instances are
        // created per call because SimpleDateFormat keeps mutable state. On a parse failure the
        // stack trace is printed and 0 is returned.
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("yyyy");
        int year = 0;
        try
        {
            Date date = inputFormat.parse(startDate);
            Objects.requireNonNull(date);
            year = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Get end year of spendings
     *
     * @return  year
     */
    @SuppressLint("SimpleDateFormat")
    public int getEndYear(Context context)
    {
        // Same as getStartYear but reads endDate. A failed parse returns 0.
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("yyyy");
        int year = 0;
        try
        {
            Date date = inputFormat.parse(endDate);
            Objects.requireNonNull(date);
            year = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Get start month of spendings
     *
     * @return  month
     */
    @SuppressLint("SimpleDateFormat")
    public int getStartMonth(Context context)
    {
        // This returns 1 to 12, or 0 if startDate fails to parse.
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("MM");
        int month = 0;
        try
        {
            Date date = inputFormat.parse(startDate);
            Objects.requireNonNull(date);
            month = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return month;
    }
    /**
     * Get end month of spendings
     *
     * @return  month
     */
    @SuppressLint("SimpleDateFormat")
    public int getEndMonth(Context context)
    {
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("MM");
        int month = 0;
        try
        {
            Date date = inputFormat.parse(endDate);
            Objects.requireNonNull(date);
            month = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return month;
    }

    /**
     * Get start day of spendings
     *
     * @return  day
     */
    @SuppressLint("SimpleDateFormat")
    public int getStartDay(Context context)
    {
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("dd");
        int day = 0;
        try
        {
            Date date = inputFormat.parse(startDate);
            Objects.requireNonNull(date);
            day = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * Get end day of spendings
     *
     * @return  day
     */
    @SuppressLint("SimpleDateFormat")
    public int getEndDay(Context context)
    {
        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));
        DateFormat targetFormat = new SimpleDateFormat("dd");
        int day = 0;
        try
        {
            Date date = inputFormat.parse(endDate);
            Objects.requireNonNull(date);
            day = Integer.parseInt(targetFormat.format(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return day;
    }


    @SuppressLint("SimpleDateFormat")
    public String formatDate(Context context, int year)
    {
        // The start year uses the short list format and every other year the full one. The date
        // shown is always startDate. A parse failure returns "".
        DateFormat targetFormat = new SimpleDateFormat(context.getString(R.string.dateformat_listview));

        DateFormat inputFormat = new SimpleDateFormat(context.getString(R.string.pdf_date));

        try
        {
            if (year==getStartYear(context))
            {
                targetFormat = new SimpleDateFormat(context.getString(R.string.dateformat_listview_short));
            }
            Date date = inputFormat.parse(startDate);
            Objects.requireNonNull(date);
            return targetFormat.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Set the end date of this entry
     *
     * @param newEndDate    -  end date
     */
    public void setEndDate(String newEndDate)
    {
        endDate = newEndDate;
    }

    /**
     * Set the start date of this entry
     *
     * @param newStartDate    -  start date
     */
    public void setStartDate(String newStartDate)
    {
        startDate = newStartDate;
    }

    /**
     * Set the title of this entry
     *
     * @param newTitle    -  title
     */
    public void setTitle(String newTitle)
    {
        title = newTitle;
    }

    public void setId(int newId)
    {
        id = newId;
    }

    /**
     * Set the name of this entry
     *
     * @param newName    -  name
     */
    public void setName(String newName)
    {
        name = newName;
    }

    /**
     * Set the category path of this entry
     *
     * @param newCategoryPath    -  categoryPath
     */
    public void setCategoryPath(String newCategoryPath)
    {
        categoryPath = newCategoryPath;
    }


    /**
     * Set the amount of this entry
     *
     * @param newAmount    -  amount
     */
    public void setAmount(double newAmount)
    {
        amount = newAmount;
    }

    /**
     * Check if this entry is a valid useful life asset
     *
     * @return  true if this entry is eligible a useful life asset
     */
    public boolean isAfaEligible(Context context)
    {
        // Eligible entries need a life above 1, a category containing one of these names, and an
        // amount strictly above the limit. Before afa_year_new the limit is afavalue, from then on
        // afavalue_new. An amount equal to the limit is not eligible. An unparsable start date
        // counts as year 0.
        return (getUsefulLife() > 1
                && (getCategoryPath().contains("Arbeitsmittel") || getCategoryPath().contains("Arbeitszimmer") || getCategoryPath().contains("Ergonomische Möbel") || getCategoryPath().contains("Ausgaben Anlagevermögen") || getCategoryPath().contains("Ausgaben Selbstständigkeit") || getCategoryPath().contains("Ausgaben Vermietung und Verpachtung") || getCategoryPath().contains("Ausgaben Land und Forstwirtschaft"))
                && // value limit depends on the start year
                ((getTotalAmount() > context.getResources().getInteger(R.integer.afavalue)
                    && getStartYear(context)< context.getResources().getInteger(R.integer.afa_year_new))
                    || (getTotalAmount() > context.getResources().getInteger(R.integer.afavalue_new)
                    && getStartYear(context) >= context.getResources().getInteger(R.integer.afa_year_new))));
    }

    /** retrieve useful life from arrayfile
     *
     * @param categoryPath path of parent  nodes
     */
    public void loadUsefulLife(Context context, String categoryPath)
    {
        // Each item is "path:years". The first item whose trimmed path equals the trimmed argument
        // wins, and the argument is used rather than the field. If nothing matches, usefulLife
        // stays unchanged. A non-numeric years part throws NumberFormatException.
        String[] afaArray = context.getResources().getStringArray(R.array.arbeitsmittel_afa);
        for (String pair : afaArray)
        {
            String[] mapping = pair.split(":");
            if (categoryPath.trim().equals(mapping[0].trim()))
            {
                setUsefulLife(Integer.parseInt(mapping[1].trim()));
                break;
            }
        }
    }

}
