/*
 * Counts the non-overlapping matches a pattern finds in a string by advancing a matcher until find
 * fails.
 */
package com.daldevex.fit.dotnet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
    public static int Matches(Pattern regex, String string) {
        int count = 0;
        Matcher m = regex.matcher(string);
        while (m.find()) {
            count++;
        }
        return count;
    }
}
