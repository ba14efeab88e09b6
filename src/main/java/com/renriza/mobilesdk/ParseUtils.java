/*
 * Static input checks for usernames, passwords and email addresses, plus a numeric version
 * comparator. Username checks OR together NameCheckResult bit flags and expand them into a list.
 * getValidatedUsername accepts a name only when that list holds nothing but VALID_STRING.
 * compareVersion splits both strings on punctuation, parses the integers, and compares them with
 * comparePrefix, treating extra trailing components on the longer version against implicit zeros.
 */
package com.renriza.mobilesdk;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ParseUtils {

    /**
     * Problems accumulate as flags; for example "_bob" fails the pattern (2) and has a bad first
     * character (4), giving 6, which becomes [INVALID_CHARACTER_IN_STRING,
     * INVALID_INITIAL_CHARACTER].
     */
    public static List<NameCheckResult> isValidUsername(String alias) {
        int result = NameCheckResult.VALID_STRING.getValue();

        if(alias == null || alias.isEmpty()) {
            result |= NameCheckResult.ONLY_WHITE_SPACE.getValue();
            return NameCheckResult.resultList(result);
        }

        // matches() requires the whole string to fit, so the first character must be an ASCII
        // letter or digit and the rest may be letters, digits, underscore, dot, @ or hyphen.
        Pattern containsValidCharactersPattern = Pattern.compile("[a-zA-Z0-9][\\w.@-]*");

        if(!containsValidCharactersPattern.matcher(alias).matches()) {
            result |= NameCheckResult.INVALID_CHARACTER_IN_STRING.getValue();
        }

        char firstCharacter = alias.charAt(0);
        if(Character.isLetter(firstCharacter) || Character.isDigit(firstCharacter)) {
            // do nothing
        } else {
            result |= NameCheckResult.INVALID_INITIAL_CHARACTER.getValue();
        }

        return NameCheckResult.resultList(result);
    }

    public static String getValidatedUsername(String username) {

        if(username == null) {
            return null;
        }
        else {
            // The name is trimmed before checking, so whitespace-only input is caught as empty; an
            // accepted name is lowercased, so "  Bob.Smith " returns "bob.smith".
            String cleanUsername = username.trim();
            List<NameCheckResult> namingProblems = isValidUsername(cleanUsername);
            if (namingProblems.size() == 1 && namingProblems.contains(NameCheckResult.VALID_STRING)) {
                return cleanUsername.toLowerCase();
            } else {
                return null;
            }
        }
    }

    public static boolean isValidPassword(String password) {
        // Only the length is checked: null or fewer than 6 characters fails.
        if(password != null && password.length() >= 6) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmailAddress(String possibleEmail) {

        if(possibleEmail == null) {
            return false;
        }

        if (!TextUtils.isEmpty(possibleEmail)
                && Patterns.EMAIL_ADDRESS.matcher(possibleEmail).matches()) {
            return true;
        }

        return false;
    }

    public enum VersionComparisonResult {
        UNKNOWN,
        LESS,
        SAME,
        GREATER
    }

    public static VersionComparisonResult compareVersion(String v1, String v2)
    {


        if(v1 == null || v1.isEmpty() || v2 == null || v2.isEmpty())
        {
            return VersionComparisonResult.UNKNOWN;
        }

        // String.split drops trailing empty strings, so "1.2." parses as [1, 2], while "1..2"
        // yields an empty component that fails parsing.
        String[] components1 = v1.split("[.,?!';:-]");
        String[] components2 = v2.split("[.,?!';:-]");

        List<Integer> v1Components = new ArrayList<Integer>();
        List<Integer> v2Components = new ArrayList<Integer>();

        for(String component : components1)
        {
            try {
                int intValue = Integer.parseInt(component);
                v1Components.add(intValue);
            } catch (NumberFormatException e) {
                // A component that is not a number discards the whole version, so "1.2b" compares
                // as UNKNOWN instead of being partly compared.
                v1Components.clear();
                break;
            }
        }

        for(String component : components2)
        {
            try {
                int intValue = Integer.parseInt(component);
                v2Components.add(intValue);
            } catch (NumberFormatException e) {
                v2Components.clear();
                break;
            }
        }

        if(v1Components.isEmpty())
        {
            return VersionComparisonResult.UNKNOWN;
        }

        if(v2Components.isEmpty())
        {
            return VersionComparisonResult.UNKNOWN;
        }

        if(v1Components.size() == v2Components.size()) {
            return comparePrefix(v1Components, v2Components, v1Components.size());
        } else if(v1Components.size() < v2Components.size()) {
            // compare the prefix
            VersionComparisonResult prefixResult = comparePrefix(v1Components, v2Components, v1Components.size());

            // When the shared prefix is equal, the longer version's extra components are checked
            // against implicit zeros, so "1.2" and "1.2.0" are SAME.
            if(prefixResult == VersionComparisonResult.SAME) {

                // see if there are non-zero components in the extra
                int index = v1Components.size();

                while(index < v2Components.size()) {

                    int v2Component = v2Components.get(index);

                    if(v2Component > 0) {
                        return VersionComparisonResult.LESS;
                    }
                    else if(v2Component < 0) {
                        return VersionComparisonResult.UNKNOWN;
                    }

                    index++;
                }

                // The extra v2 components are 0

                return VersionComparisonResult.SAME;
            }
            else {
                return prefixResult;
            }
        } else {
            // compare the prefix
            VersionComparisonResult prefixResult = comparePrefix(v1Components, v2Components, v2Components.size());

            if(prefixResult == VersionComparisonResult.SAME) {

                // see if there are non-zero components in the extra
                int index = v2Components.size();

                while(index < v1Components.size()) {

                    int v1Component = v1Components.get(index);

                    if(v1Component > 0) {
                        return VersionComparisonResult.GREATER;
                    }
                    else if(v1Component < 0) {
                        return VersionComparisonResult.UNKNOWN;
                    }

                    index++;
                }

                // The extra v1 components are 0

                return VersionComparisonResult.SAME;
            }
            else {
                return prefixResult;
            }
        }
    }

    /**
     * The first differing position decides the result; prefixLength must not exceed either list's
     * size, which compareVersion ensures by passing the shorter length.
     */
    private static VersionComparisonResult comparePrefix(List<Integer> v1Components, List<Integer> v2Components, int prefixLength) {

        VersionComparisonResult result = VersionComparisonResult.SAME;

        for(int i = 0; i < prefixLength; i++) {

            int v1Component = v1Components.get(i);
            int v2Component = v2Components.get(i);
            if(v1Component > v2Component)
            {
                return VersionComparisonResult.GREATER;
            }
            else if(v2Component > v1Component)
            {
                return VersionComparisonResult.LESS;
            }
            else
            {
                // loop to next version component
            }
        }

        return result;
    }

    /**
     * VALID_STRING is 0 and every other constant is a distinct bit, so several problems can be
     * OR'ed into one int.
     */
    public enum NameCheckResult {
        VALID_STRING(0),
        ONLY_WHITE_SPACE(1),
        INVALID_CHARACTER_IN_STRING(1 << 1),
        INVALID_INITIAL_CHARACTER(1 << 2);

        private int value;

        private NameCheckResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Zero maps to [VALID_STRING], and otherwise each set bit maps to its constant; for
         * example 5 gives [ONLY_WHITE_SPACE, INVALID_INITIAL_CHARACTER], while a value with no
         * known bit, such as 8, returns null.
         */
        public static List<NameCheckResult> resultList(int value) {
            List<NameCheckResult> resultList = new ArrayList<NameCheckResult>();

            if(value == NameCheckResult.VALID_STRING.getValue()) {
                resultList.add(NameCheckResult.VALID_STRING);
                return resultList;
            }

            for(NameCheckResult result : NameCheckResult.values()){
                if((result.getValue() & value) != 0) {
                    resultList.add(result);
                }
            }

            if(resultList.isEmpty()){
                return null;
            } else {
                return resultList;
            }
        }
    }
}
