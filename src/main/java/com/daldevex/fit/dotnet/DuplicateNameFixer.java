package com.daldevex.fit.dotnet;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Returns names that are unique among those already returned by this instance, by adding or
 * raising a trailing number.
 */
public class DuplicateNameFixer
{
    private HashMap<String, Object> _map = new HashMap<String, Object>();
    /**
     * Number used for the first suffix added to a name that has none.
     */
    private int _startIndex = 1;
    private Pattern _regex;
    
    public DuplicateNameFixer()
    {
        // Matches a parenthesised number at the very end, for example "Trace (2)".
        _regex = Pattern.compile("\\([0-9]+\\)$");
    }
    
    public DuplicateNameFixer(int startIndex)
    {
        _startIndex = startIndex;
        _regex = Pattern.compile("\\([0-9]+\\)$");        
    }
    
    /**
     * Fix the name that is passed and returns a new name that is guaranteed to be unique
     * in the scope of this fixer
     * @param name The name to fix
     */
    public String Fix(String name)
    {
        Ref<Boolean> changed = new Ref<Boolean>();
        return Fix(name, changed);
    }
    
    /**
     * Fix the name that is passed and returns a new name that is guaranteed to be unique
     * in the scope of this fixer
     * @param name The name to fix
     * @param nameChanged Flag that indicates fixer had to change name
     */
    public String Fix(String name, Ref<Boolean> nameChanged)
    {
        nameChanged.item = false;
        if (_map.containsKey(name))
        {
            nameChanged.item = true;
            String test = name;
            Matcher matcher = _regex.matcher(test);
            // Only a name without a trailing number gets a suffix; with the default start, "Trace"
            // becomes "Trace (1)".
            if (!matcher.find()) test += " (" + String.valueOf(_startIndex) + ")";
            // Raise the number until the name is free: with "Trace" and "Trace (1)" taken, "Trace"
            // becomes "Trace (2)".
            while (_map.containsKey(test))
            {
                matcher = matcher.reset(test);
                matcher.find();
                StringBuilder sb = new StringBuilder(test);
                // Drop the parentheses so only the digits are parsed.
                String n = test.substring(matcher.start() + 1, matcher.end() - 1);
                int nPlusOne = Integer.parseInt(n) + 1;
                sb.replace(matcher.start() + 1, matcher.end() - 1, String.valueOf(nPlusOne));
                test = sb.toString();
            }
            name = test;
        }
        // Records the returned name so a later identical request is renumbered.
        _map.put(name, name);
        return name;
    }

}
