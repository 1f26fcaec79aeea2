package com.daldevex.fit.java.lang;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A Java equivalent to some of System.String methods...
 * I don't believe there is a need for the more complex methods to be
 * implemented, or extensive support for various edge cases, just enough
 * to get the code to work.
 *
 */
public class StringUtils
{
    /**
     * Method checks whether 2 character sequences are equal or not
     *
     * @param cs1  -- The first text
     * @param cs2  -- The second text
     * @return -- True if both of the character sequences are equal.
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2)
    {
        boolean retVal = false;

        if (cs1 == null && cs2 == null)
        {
            retVal = true;
        }
        else if (cs1 == null || cs2 == null)
        {
            retVal = false;
        }
        else
        {
            String string1 = cs1.toString();
            String string2 = cs2.toString();
            retVal = string1.equals(string2);
        }

        return retVal;
    }

    /**
     * Method checks whether 2 character sequences are equal or not when ignoring the case of the characters
     *
     * @param cs1  -- The first text
     * @param cs2  -- The second text
     * @return -- True if both of the character sequences are equal.
     */
    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2)
    {
        boolean retVal = false;

        if (cs1 == null && cs2 == null)
        {
            retVal = true;
        }
        else if (cs1 == null || cs2 == null)
        {
            retVal = false;
        }
        else
        {
            String string1 = cs1.toString();
            String string2 = cs2.toString();
            retVal = string1.equalsIgnoreCase(string2);
        }

        return retVal;
    }

    /**
     * Method checks whether a string is empty or not
     *
     * @param cs  The CharSequence to check
     * @return -- TRUE if the CharSequence is null, empty or whitespace;
     * FALSE otherwise
     */
    public static boolean isBlank(CharSequence cs)
    {
        boolean retVal = false;

        if (cs == null)
        {
            retVal = true;
        }
        else
        {
            String string = cs.toString();
            string = string.trim();

            if (string.length() == 0)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Method checks whether a string is empty or not
     *
     * @param cs  The String to check
     * @return -- true if the String is not empty and not null and not whitespace
     */
    public static boolean isNotBlank(CharSequence cs)
    {
        return !isBlank(cs);
    }

    /**
     * Method checks if (cs == null || cs.length() == 0)
     *
     * @param cs  The CharSequence to check.
     * @return True (cs == null || cs.length() == 0)
     */
    public static boolean isEmpty(CharSequence cs)
    {
        boolean retVal = false;

        if (cs == null || cs.length() == 0)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Method checks if (cs == null || cs.length() == 0)
     *
     * @param cs  -- The CharSequence to check.
     * @return True if is not empty and not null
     */
    public static boolean isNotEmpty(CharSequence cs)
    {
        return !isEmpty(cs);
    }

    /**
     * Joins the elements of the provided array into a single String containing
     * the provided list of elements.
     * No delimiter is added before or after the list.
     * Null objects and empty strings within the array are represented by empty strings.
     *
     * @param array -- The array of values to join together, may be null
     * @param separator -- The separator character to use
     * @return -- The joined String, null if null array input
     */
    public static String join(Object[] array, char separator)
    {
        String retVal = null;

        if(array != null)
        {
            retVal = new String();

            for(Object obj : array)
            {
                if(obj != null)
                {
                    retVal += obj;
                }

                retVal += String.valueOf(separator);
            }
            if(array.length > 0)
            {
                // Remove last separator
                retVal = retVal.substring(0, retVal.length() - 1);
            }
        }

        return retVal;
    }

    /**
     * Joins the elements of the provided array into a single String containing
     * the provided list of elements.
     * No delimiter is added before or after the list. A null separator is the same
     * as an empty String (""). Null objects and empty strings within the array are represented by empty strings.
     *
     * @param array -- The array of Objects to join together, may be null
     * @param separator -- The separator character to use
     * @return -- The joined String, null if null array input
     */
    public static String join(Object[] array, String separator)
    {
        String retVal = null;

        if(array != null)
        {
            retVal = new String();

            for(Object obj : array)
            {
                if(obj != null)
                {
                    retVal += obj;
                }

                if(separator != null)
                {
                    retVal += separator;
                }
            }
            if(separator != null && array.length > 0)
            {
                // Remove last separator
                retVal = retVal.substring(0, retVal.length() - separator.length());
            }
        }

        return retVal;
    }

    /**
     * Joins the elements of the provided iterator into a single String containing
     * the provided list of elements.
     * No delimiter is added before or after the list.
     * Null objects and empty strings within the array are represented by empty strings.
     *
     * @param iterator -- The iterator of values to join together, may be null
     * @param separator -- The separator character to use
     * @return -- The joined String, null if null array input
     */
    public static String join(Iterator<?> iterator, char separator)
    {
        String retVal = null;

        if(iterator != null)
        {
            retVal = new String();

            while (iterator.hasNext())
            {
                Object obj = iterator.next();
                if(obj != null)
                {
                    retVal += obj;
                }

                retVal += String.valueOf(separator);
            }
            if(retVal.length() > 0)
            {
                // Remove last separator
                retVal = retVal.substring(0, retVal.length() - 1);
            }
        }

        return retVal;
    }

    //#region Split Methods

    /**
     * Splits the provided text into an array, separator separated.
     * The separator is not included in the returned String array.
     * A null input String returns null.
     *
     * @param str -- The String to parse, may be null
     * @param separatorChar -- Character used as the delimiter
     * @return -- An array of parsed Strings, null if null String input
     */
    public static String[] split(String str, char separatorChar)
    {
        String[] retVal = null;

        if(str != null)
        {
            if(str.length() == 0)
            {
                retVal = new String[0];
            }
            else
            {
                String regualarExpression = Pattern.quote(String.valueOf(separatorChar));
                retVal = str.split(regualarExpression);
            }
        }

        return retVal;
    }

    /**
     * Splits the provided text into an array, separator separated.
     * The separator is not included in the returned String array.
     * A null input String returns null.
     * A null separator string returns the whole input as the only element.
     *
     * @param str -- The String to parse, may be null
     * @param separatorChars -- The characters used as the delimiters, may be null
     * @return -- An array of parsed Strings, null if null String input
     */
    public static String[] split(String str, String separatorChars)
    {
        String[] retVal = null;

        if(str != null)
        {
            if(str.length() == 0)
            {
                retVal = new String[0];
            }
            else if (isEmpty(separatorChars))
            {
                retVal = new String[] { str };
            }
            else
            {
                String regualarExpression = toCharClass(separatorChars);
                retVal = str.split(regualarExpression);
            }
        }

        return retVal;
    }

    private static String toCharClass(String chars)
    {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < chars.length(); i++)
        {
            char c = chars.charAt(i);
            if (!Character.isLetterOrDigit(c))
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append(']').toString();
    }

    //#endregion

    //#region Strip Methods

    /**
     * Strips the provided characters from the provided String.
     * A null input String returns null.
     *
     * @param str  -- The String to strip characters from, may be null
     * @param stripChars -- The characters to remove from the String, null indicates only whitespace should be stripped
     * @return -- The stripped String
     */

    public static String strip(String str, String stripChars)
    {
        String retVal = null;

        if(str != null)
        {
            if(stripChars == null)
            {
                retVal = str.trim();
            }
            else
            {
                retVal = "";
                for(int i = 0; i < str.length(); i++)
                {
                    if(stripChars.indexOf(str.charAt(i)) == -1) // If not found the return value is -1
                    {
                        retVal += str.charAt(i);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Strips the trimmed String form of each String in the provided arguments.
     * A null array entry will be ignored. A null array input will return null. An empty array, String or String array will return an empty array.
     *
     * @param strs -- array of String to be stripped, may be null
     * @return -- The stripped String array, or null if the input array is null
     */
    public static String[] stripAll(String ...strs)
    {
        String[] retVal = null;

        if(strs != null)
        {
            retVal = new String[strs.length];

            if(strs.length != 0)
            {
                for(int i = 0; i < strs.length; i++)
                {
                    retVal[i] = strs[i] == null ? null : strs[i].trim();
                }
            }
        }

        return retVal;
    }

    //#endregion


    /**
     * Gets a trimmed empty String if the input String is null, or an empty string
     * @param str The String to trim
     * @return An empty String, or the trimmed String if it was not null
     */
    public static String trimToEmpty(String str) {
        String retVal = "";
        if(str != null)
        {
            if (str.length() != 0)
            {
                retVal = str.trim();
            }
        }

        return retVal;
    }
}
