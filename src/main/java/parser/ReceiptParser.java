package parser;

import model.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads amounts, a date and a category suggestion from text recognised on a receipt.
 */
public final class ReceiptParser {

    /** A money amount with two decimals, e.g. "12,34", "1.234,56" or "1,234.56". */
    private static final Pattern AMOUNT = Pattern.compile(
            "(?<![\\d.,])(\\d{1,3}(?:([.,])\\d{3})*|\\d+)[.,](\\d{2})(?![.,]?\\d)");
    /** Day, month and year, e.g. "03.04.2023", "3/4/23" or "03-04-2023". */
    private static final Pattern DATE = Pattern.compile(
            "(?<!\\d)(\\d{1,2})[./-](\\d{1,2})[./-](\\d{4}|\\d{2})(?!\\d)");
    /** ISO date, e.g. "2023-04-03". */
    private static final Pattern ISO_DATE = Pattern.compile("(?<!\\d)(\\d{4})-(\\d{2})-(\\d{2})(?!\\d)");

    private ReceiptParser() {
    }

    /** Every money amount in the text, in the order found; empty if there is none. */
    public static ArrayList<Double> parseAmounts(String text) {
        ArrayList<Double> amounts = new ArrayList<>();
        Matcher m = AMOUNT.matcher(text);
        while (m.find()) {
            String whole = m.group(2) == null ? m.group(1) : m.group(1).replace(m.group(2), "");
            amounts.add(Double.parseDouble(whole + "." + m.group(3)));
        }
        return amounts;
    }

    /** The first valid date in the text as "dd.MM.yyyy", or "" if there is none. */
    public static String parseDate(String text) {
        Matcher m = DATE.matcher(text);
        while (m.find()) {
            String year = m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3);
            String date = format(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), year);
            if (!date.isEmpty()) {
                return date;
            }
        }
        m = ISO_DATE.matcher(text);
        while (m.find()) {
            String date = format(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), m.group(1));
            if (!date.isEmpty()) {
                return date;
            }
        }
        return "";
    }

    private static String format(int day, int month, String year) {
        if (day < 1 || day > 31 || month < 1 || month > 12) {
            return "";
        }
        return String.format(Locale.ROOT, "%02d.%02d.%s", day, month, year);
    }

    /** The first suggestion whose name occurs in the text as a whole word, ignoring case; else null. */
    public static Suggestion findSuggestion(String text, List<Suggestion> suggestions) {
        for (Suggestion suggestion : suggestions) {
            Pattern name = Pattern.compile("(?<![\\p{L}\\d])" + Pattern.quote(suggestion.getName()) + "(?![\\p{L}\\d])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (!suggestion.getName().isEmpty() && name.matcher(text).find()) {
                return suggestion;
            }
        }
        return null;
    }
}
