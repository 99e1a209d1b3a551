package com.quatalor.browsersdk.model;

import com.quatalor.userdataaccessor.UserDataFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;

/**
 * Normalizes captured form values against the schema: dates, expiry months, and full names split
 * into name parts.
 */
public class FillrCaptureValuesDataMassage {

    Schema schema;

    public enum DateFormatType {
        FULL("(?i)(d{1,2}|m{1,2}|y{2}\\b|y{4}|\\d{1,2}\\b|\\d{4})([\\s-/])(d{1,2}|m{1,2}|\\d{1,2})([\\s-/])" +
                "(d{1,2}|m{1,2}|y{2}\\b|y{4}|\\d{1,2}\\b|\\d{4})"), // Full date: allow delimeter to be a dash, slash, or a space.
        MONTH_YEAR("(?i)(m{1,2}|y{2,4})([\\s-/]+)(m{1,2}|y{2,4})"), // Month and Year: allow delimeters to be dashes, slashes or spaces.
        DAY("(?i)(d{1})|(d{2})"),
        MONTH("(?i)(m{1})|(m{2})"),
        YEAR("(?i)(y{2})|(y{4})");

        public final String regex;

        DateFormatType(String regex) {
            this.regex = regex;
        }

        /**
         * Maps a sub-element path-key suffix to its format. Any other key gives null.
         */
        static DateFormatType getFormatterType(String pathKey) {
            if (pathKey.endsWith(".Day")) {
                return DAY;
            } else if (pathKey.endsWith(".Month")) {
                return MONTH;
            } else if (pathKey.endsWith(".Year")) {
                return YEAR;
            }
            return null;
        }
    }

    public FillrCaptureValuesDataMassage(Schema schema) {
        this.schema = schema;
    }

    private void appendIfMappingDoesNotExist(Map<String, String> mappings, String key, String value) {
        if(!mappings.containsKey(key)) {
            mappings.put(key, value);
        }
    }

    private boolean placeHolderMatchesDateFormat(String placeHolder, DateFormatType dateFormatType) {
        String regex = dateFormatType.regex;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(placeHolder);
        // matches() requires the whole placeholder to fit, so "dd/mm/yyyy" does not count as YEAR.
        return matcher.matches();
    }

    /**
     * Appends Day, Month, Year sub-element values to mappings for date and month/year elements.
     * @param pathElement Element on the page that matches the path key of the value.
     * @param mappings Current mappings where day, month, year will be appended too.
     * @param value Value which you want the sub elements attached to.
     */
    public void appendDateSubElements(Element pathElement, HashMap<String, String> mappings, String value) {
        // A null element or a non-date type adds nothing. Date types overwrite existing sub-keys
        // rather than keeping them.
        if (pathElement != null && pathElement.isDateType()) {
            String pathKey = pathElement.getPathKey();
            mappings.put(pathKey + ".Day", FillrMappingsHelper.getDayFromDate(value));
            mappings.put(pathKey + ".Month", FillrMappingsHelper.getMonthFromDate(value));
            mappings.put(pathKey + ".Year", FillrMappingsHelper.getYearFromDate(value));

        } else if (pathElement != null && pathElement.isMonthYearType()) {
            String pathKey = pathElement.getPathKey();
            mappings.put(pathKey + ".Month", FillrMappingsHelper.getMonthFromMonthYear(value));
            mappings.put(pathKey + ".Year", FillrMappingsHelper.getYearFromMonthYear(value));
        }
    }

    /**
     * Converts the value from a mapping to a correct value for the placeholder.
     * @param mappedField Current combination of path key, value and placeholder based on what the captured values looks like.
     * @param fieldElement Element on the page that matches the path key of the value.
     * @param value Captured value that should be converted.
     * @return Fillr formatted date string based on placeholder or parsing.
     */
    public String standardizeDateValue(FillrMappedField mappedField, Element fieldElement, String value) {
        String standardizedValue = value;

        String placeHolder = mappedField.getPlaceholder();
        boolean isPlaceholderDateFormatKnown = false; //Useful for instances where the value of parsed date hints what the format might be. Avoids relying on placeholder.
        if (placeHolder != null) {
            if (schema.getElementType(fieldElement).type == ElementType.Type.MONTHYEAR) {
                // For other element types, the format counts as known only when the whole
                // placeholder is a full day, month and year date such as "dd/mm/yyyy", in any
                // case. Otherwise the format is guessed from the value itself.
                isPlaceholderDateFormatKnown = placeHolderMatchesDateFormat(placeHolder, DateFormatType.MONTH_YEAR);
            } else {
                isPlaceholderDateFormatKnown = placeHolderMatchesDateFormat(placeHolder, DateFormatType.FULL);
            }
            placeHolder = placeHolder.replaceAll("D", "d");
            // SimpleDateFormat reads lowercase "m" as minutes and "D" as the day of the year. "Y"
            // is changed to "y" so the calendar year is used rather than the week year.
            placeHolder = placeHolder.replaceAll("m", "M");
            placeHolder = placeHolder.replaceAll("Y", "y");

            // Spaces are stripped from both placeholder and value so they line up. For example,
            // "MM / yy" becomes "MM/yy" and "01 / 25" becomes "01/25".
            placeHolder = placeHolder.trim().replace(" ", "");
        }

        // value and fieldElement must be non-null here. trim() and isDateType() are called on them
        // unconditionally.
        value = value.trim().replace(" ", "");

        // Element types other than date or month-year return the original value, spaces included.
        if (fieldElement.isDateType()) {
            try {
                String dateFormat = placeHolder;
                if (!isPlaceholderDateFormatKnown) {
                    dateFormat = CalendarConverter.determineDateFormat(value);
                }
                // When no format can be determined, the original untrimmed value is returned.
                if (dateFormat != null) {
                    standardizedValue = UserDataFormatter.convertDateToFillrDayMonthYearFormat(
                            value,
                            new SimpleDateFormat(dateFormat, Locale.getDefault())
                    );
                }
            } catch (ParseException e) {
                // A parse failure also keeps the original value.
                e.printStackTrace();
            }
        } else if (fieldElement.isMonthYearType()) {
            try {
                String dateFormat = placeHolder;
                if (!isPlaceholderDateFormatKnown) {
                    dateFormat = CalendarConverter.determineMonthYearFormat(value);
                }
                if (dateFormat != null) {
                    standardizedValue = UserDataFormatter.convertDateToFillrMonthYearFormat(
                            value,
                            new SimpleDateFormat(dateFormat, Locale.getDefault())
                    );
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return standardizedValue;
    }


    /**
     * Replaces for example "Jan" with "01"
     * @param fieldElement Element on the page that matches the path key of the value.
     * @param mappings Current mappings where the converted month will be put.
     * @param value Value which you want the sub elements attached to.
     * @return Numeric value of month, either the standardized value or the original one if no conversions were made
     */
    public String standardizeExpiryMonthValue(Element fieldElement, Map<String, String> mappings, String value) {
        //Standardise Expiry date month values eg.'JANUARY', "January" => "01
        String expiryMonthValuePattern = "(?i)(\\d{1,2})|" +
                "(^(Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|" +
                "Sep(?:tember)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)$)";
        Pattern pattern = Pattern.compile(expiryMonthValuePattern);
        // find() with the unanchored digit alternative accepts any value containing a digit. A
        // month name must be the entire trimmed value.
        if (pattern.matcher(value.trim()).find()) {
            String standardExpiryDateMonth = FillrMappingsHelper.getMonthFromString(value.trim());
            // A null or empty conversion leaves mappings untouched and returns the input.
            if (standardExpiryDateMonth != null && !standardExpiryDateMonth.equals("")) {
                mappings.put(fieldElement.getPathKey(), standardExpiryDateMonth);
                return standardExpiryDateMonth;
            }
        }
        return value;
    }


    /**
     * Removes titles and infers first/middle/last name values from full name mapping values.
     * @param mappings Current mappings to check against and then where first, middle, last names will be appended too.
     * @param value Full name value that should be split.
     */
    public void standardizeFullNameValue(Map<String, String> mappings, String value) {

        // Commas and periods are removed first, so "Dr." becomes "Dr" before title removal.
        String standardizedFullnameValue = value.trim().replaceAll("[,.]", "");

        List<String> titles = Arrays.asList(
                "mr", "mrs",
                "ms", "miss", "dr", "sir", "madam", "master", "fr", "rev", "atty", "hon",
                "prof", "pres", "vp", "gov", "ofc"
        );
        //Remove titles from the full name
        for (String title : titles) {
            // Matches case-insensitively, as a whole word only, so names that contain a title keep
            // their letters.
            standardizedFullnameValue = standardizedFullnameValue.replaceAll("(?i)\\b" + title + "\\b", "");
        }
        standardizedFullnameValue = standardizedFullnameValue.trim().replaceAll("\\s+", " ");
        // A blank name leaves one empty token, so FirstName may be set to "".
        String[] nameValues = standardizedFullnameValue.split("\\s+");

        //If name is only made up from 1 value it's assumed to be the first name
        if (nameValues.length == 1) {
            // appendIfMappingDoesNotExist keeps values that are already mapped, so captured name
            // fields take priority.
            appendIfMappingDoesNotExist(mappings, "PersonalDetails.FirstName", nameValues[0]);
        } else if (nameValues.length == 2) {
            //If name is made up from 2 nameValues it's the first name followed by the last name.
            appendIfMappingDoesNotExist(mappings, "PersonalDetails.FirstName", nameValues[0]);
            appendIfMappingDoesNotExist(mappings, "PersonalDetails.LastName", nameValues[1]);
        } else if (nameValues.length >= 3) {
            //If name is made up from 3 or more nameValues the first is the first name,
            //the last is the last name and anything that is in between is the middle name.
            StringBuilder middles = new StringBuilder();
            for (int i = 0; i < nameValues.length; i++) {
                if (i == 0) {
                    appendIfMappingDoesNotExist(mappings, "PersonalDetails.FirstName", nameValues[i]);
                } else if (i == nameValues.length - 1) {
                    appendIfMappingDoesNotExist(mappings, "PersonalDetails.LastName", nameValues[i]);
                    // Middle parts are joined with single spaces. For example, "A B C D" gives
                    // first "A", middle "B C" and last "D".
                    appendIfMappingDoesNotExist(mappings,"PersonalDetails.MiddleName", middles.toString());

                } else {
                    middles.append((middles.length() == 0) ? nameValues[i] : " " + nameValues[i]);
                }
            }
        }
    }
}
