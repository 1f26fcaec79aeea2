/*
 * Loads XML text into an XMLConfiguration. If parsing fails, it retries once with a repaired copy
 * in which the listed field elements have invalid characters stripped from their text and that
 * text escaped.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.ILogger;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class OrcaXMLSupport
{
    /**
     * FixXMLErrors rewrites only elements with these names that open and close on one line; other
     * lines pass through trimmed.
     */
    private static String[] TAGS = {
            "<Company>",
            "<Address>",
            "<Customer>",
            "<Location>",
            "<JobID>",
            "<Operator>",
            "<CableID>",
            "<Connector>",
            "<FiberID>",
            "<JobComments>",
            "<ProfileName>"
    };

    private static String FixXMLErrors(String xmlData)
    {
        List<String> _TagsToFix = Arrays.asList(TAGS);
        List<String> lines = Arrays.asList(xmlData.split("\n"));
        StringBuilder sb = new StringBuilder();
        for(String curLine : lines)
        {
            String fixedLine = "";
            for(String startTag : _TagsToFix)
            {
                if(curLine.contains(startTag))
                {
                    String endTag = startTag.replace("<","</");
                    // If endTag is missing, indexOf gives -1, so endIndex - startIndex is negative
                    // and the tag is skipped. For "<JobID>A&B</JobID>", start is 7 and end is 10,
                    // so the element is rebuilt around the cleaned, escaped "A&B".
                    int startIndex = curLine.indexOf(startTag) + startTag.length();
                    int endIndex   = curLine.indexOf(endTag);
                    if(endIndex - startIndex > 0)
                    {
                        String subString = CleanInvalidXmlChars(curLine.substring(startIndex,endIndex));
                        fixedLine += String.format("%s%s%s", startTag, Utils.Escape(subString), endTag);
                    }
                }
            }

            // A line with at least one rebuilt element keeps only those elements, and any other
            // text on it is dropped. All lines are joined without newlines.
            sb.append(fixedLine.length() > 0 ? fixedLine.trim() : curLine.trim());
        }

        return sb.toString();
    }

    /**
     * Removes characters outside the valid XML chars:
     * #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     */
    public static String CleanInvalidXmlChars(String text)
    {
        // Java's \x{...} form takes code points, so supplementary characters match whole rather
        // than as surrogate halves.
        String re = "[^\\x09\\x0A\\x0D\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]";
        return text.replaceAll(re,"");
    }


    public static boolean SafeXmlLoad(XMLConfiguration importDoc, String xmlData, ILogger logger)
    {
        try
        {
            importDoc.load(new ByteArrayInputStream(Utils.getBytes(xmlData)));
        }
        catch(ConfigurationException ex)
        {
            ex.printStackTrace();
            // Only a ConfigurationException from the first load triggers the repair retry. Any
            // failure of the retry is logged and returns false; true means one of the two loads
            // succeeded.
            try
            {
                importDoc.load(new ByteArrayInputStream(Utils.getBytes(FixXMLErrors(xmlData))));
            }
            catch(Exception ex2)
            {
                logger.Error("Unable to fix XML Errors", ex2);
                ex2.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
