/*
 * Fixed list of supported countries; each entry pairs a two-letter region code, an English name
 * and a string resource for its localized label. Static helpers turn the list into parallel arrays
 * of codes and labels, and map between a position in the list and a country. A picker filled from
 * getLabels can therefore be resolved back by index, and a stored code can be turned into the
 * position to preselect. Every helper walks values() in declaration order, so the order of the
 * constants is the index used everywhere.
 */
package com.brilaro.twicall.utils;

import android.content.res.Resources;
import android.support.annotation.StringRes;

import com.brilaro.twicall.R;

public enum Country {

    /**
     * Declaration order defines every index: Algeria is 0, Argentina 1, Australia 2. Inserting a
     * constant shifts all later indexes.
     */
    Algeria("DZ", "Algeria", R.string.Algeria),
    Argentina("AR", "Argentina", R.string.Argentina),
    Australia("AU", "Australia", R.string.Australia),
    Austria("AT", "Austria", R.string.Austria),
    Barbados("BB", "Barbados", R.string.Barbados),
    Belarus("BY", "Belarus", R.string.Belarus),
    Belgium("BE", "Belgium", R.string.Belgium),
    Benin("BJ", "Benin", R.string.Benin),
    Bolivia("BO", "Bolivia", R.string.Bolivia),
    Bosnia_and_Herzegovina("BA", "Bosnia and Herzegovina", R.string.Bosnia_and_Herzegovina),
    Botswana("BW", "Botswana", R.string.Botswana),
    Brazil("BR", "Brazil", R.string.Brazil),
    Bulgaria("BG", "Bulgaria", R.string.Bulgaria),
    Canada("CA", "Canada", R.string.Canada),
    Cayman_Islands("KY", "Cayman Islands", R.string.Cayman_Islands),
    Chile("CL", "Chile", R.string.Chile),
    Colombia("CO", "Colombia", R.string.Colombia),
    Croatia("HR", "Croatia", R.string.Croatia),
    Cyprus("CY", "Cyprus", R.string.Cyprus),
    Czech_Republic("CZ", "Czech Republic", R.string.Czech_Republic),
    Denmark("DK", "Denmark", R.string.Denmark),
    Dominican_Republic("DO", "Dominican Republic", R.string.Dominican_Republic),
    Ecuador("EC", "Ecuador", R.string.Ecuador),
    El_Salvador("SV", "El Salvador", R.string.El_Salvador),
    Estonia("EE", "Estonia", R.string.Estonia),
    Finland("FI", "Finland", R.string.Finland),
    France("FR", "France", R.string.France),
    Georgia("GE", "Georgia", R.string.Georgia),
    Germany("DE", "Germany", R.string.Germany),
    Ghana("GH", "Ghana", R.string.Ghana),
    Greece("GR", "Greece", R.string.Greece),
    Grenada("GD", "Grenada", R.string.Grenada),
    Guatemala("GT", "Guatemala", R.string.Guatemala),
    Guinea("GN", "Guinea", R.string.Guinea),
    Hong_Kong("HK", "Hong Kong", R.string.Hong_Kong),
    Hungary("HU", "Hungary", R.string.Hungary),
    Iceland("IS", "Iceland", R.string.Iceland),
    India("IN", "India", R.string.India),
    Indonesia("ID", "Indonesia", R.string.Indonesia),
    Ireland("IE", "Ireland", R.string.Ireland),
    Israel("IL", "Israel", R.string.Israel),
    Italy("IT", "Italy", R.string.Italy),
    Jamaica("JM", "Jamaica", R.string.Jamaica),
    Japan("JP", "Japan", R.string.Japan),
    Kenya("KE", "Kenya", R.string.Kenya),
    Korea_Republic_of("KR", "Korea Republic of", R.string.Korea_Republic_of),
    Latvia("LV", "Latvia", R.string.Latvia),
    Lithuania("LT", "Lithuania", R.string.Lithuania),
    Luxembourg("LU", "Luxembourg", R.string.Luxembourg),
    Macau("MO", "Macau", R.string.Macau),
    Malaysia("MY", "Malaysia", R.string.Malaysia),
    Mali("ML", "Mali", R.string.Mali),
    Malta("MT", "Malta", R.string.Malta),
    Mauritius("MU", "Mauritius", R.string.Mauritius),
    Mexico("MX", "Mexico", R.string.Mexico),
    Namibia("NA", "Namibia", R.string.Namibia),
    Netherlands("NL", "Netherlands", R.string.Netherlands),
    New_Zealand("NZ", "New Zealand", R.string.New_Zealand),
    Norway("NO", "Norway", R.string.Norway),
    Panama("PA", "Panama", R.string.Panama),
    Peru("PE", "Peru", R.string.Peru),
    Philippines("PH", "Philippines", R.string.Philippines),
    Poland("PL", "Poland", R.string.Poland),
    Portugal("PT", "Portugal", R.string.Portugal),
    Puerto_Rico("PR", "Puerto Rico", R.string.Puerto_Rico),
    Romania("RO", "Romania", R.string.Romania),
    Serbia("RS", "Serbia", R.string.Serbia),
    Singapore("SG", "Singapore", R.string.Singapore),
    Slovakia("SK", "Slovakia", R.string.Slovakia),
    Slovenia("SI", "Slovenia", R.string.Slovenia),
    South_Africa("ZA", "South Africa", R.string.South_Africa),
    Spain("ES", "Spain", R.string.Spain),
    Sudan("SD", "Sudan", R.string.Sudan),
    Sweden("SE", "Sweden", R.string.Sweden),
    Switzerland("CH", "Switzerland", R.string.Switzerland),
    Taiwan("TW", "Taiwan", R.string.Taiwan),
    Tanzania("TZ", "Tanzania", R.string.Tanzania),
    Thailand("TH", "Thailand", R.string.Thailand),
    Trinidad_and_Tobago("TT", "Trinidad and Tobago", R.string.Trinidad_and_Tobago),
    Tunisia("TN", "Tunisia", R.string.Tunisia),
    Uganda("UG", "Uganda", R.string.Uganda),
    United_Arab_Emirates("AE", "United Arab Emirates", R.string.United_Arab_Emirates),
    United_Kingdom("GB", "United Kingdom", R.string.United_Kingdom),
    United_States("US", "United States", R.string.United_States),
    Venezuela("VE", "Venezuela", R.string.Venezuela),
    Vietnam("VN", "Vietnam", R.string.Vietnam);

    /**
     * Region code such as "JP". Codes should be unique, because getCountryFromLocalCode returns
     * the first match.
     */
    String localeCode;
    String countryName;
    /**
     * Resource id of the localized label, read by getLabel.
     */
    @StringRes int resId;

    Country(String localeCode, String countryName, @StringRes int resId) {
        this.localeCode = localeCode;
        this.countryName = countryName;
        this.resId = resId;
    }

    /**
     * Returns a new array in declaration order, so element i matches getFromIndex(i) and label i;
     * for example, element 0 is "DZ".
     */
    public static String[] getLocalCodes() {
        String[] strings = new String[values().length];
        int index = 0;
        for (Country country : Country.values()) {
            strings[index++] = country.getLocaleCode();
        }
        return strings;
    }

    /**
     * Labels are resolved from resources, so they follow the current locale, unlike
     * getCountryName(), which is always English.
     */
    public static String[] getLabels(Resources resources) {
        // Uses the same order as getLocalCodes, so the two arrays line up element by element.
        String[] strings = new String[values().length];
        int index = 0;
        for (Country country : Country.values()) {
            strings[index++] = country.getLabel(resources);
        }
        return strings;
    }

    /**
     * Linear walk that counts positions. getFromIndex(1) gives Argentina; a negative index, or one
     * at or past the number of constants, gives null.
     */
    public static Country getFromIndex(int number) {
        int i = 0;
        for (Country country : Country.values()) {
            // Post-increment compares the current position before advancing, so the first constant
            // matches 0.
            if (i++ == number) {
                return country;
            }
        }
        return null;
    }

    /**
     * Case-sensitive match on the code, returning the country with its position: "AU" gives index
     * 2 with Australia, while "au", null or an unknown code gives null. A null argument does not
     * throw, because equals is called on the constant's code.
     */
    public static Tuple getCountryFromLocalCode(String localeCode) {
        int i = 0;
        for (Country country : Country.values()) {
            if (country.getLocaleCode().equals(localeCode)) {
                return new Tuple(i, country);
            }
            i++;
        }
        return null;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Resolved on each call against the given Resources; a missing resource id throws
     * Resources.NotFoundException.
     */
    public String getLabel(Resources resources) {
        return resources.getString(resId);
    }

    /**
     * Pair returned by getCountryFromLocalCode; the constructor always overwrites the initial -1
     * and null.
     */
    public static class Tuple {
        private int index = -1;
        private Country country = null;

        public Tuple(int index, Country country) {
            this.index = index;
            this.country = country;
        }

        public int getIndex() {
            return index;
        }

        public Country getCountry() {
            return country;
        }
    }
}
