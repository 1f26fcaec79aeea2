/*
 * Resolves English UI text to localized text. It turns the text into an Android string resource
 * name, looks that name up, and converts placeholders into Java format specifiers.
 * getLocalized(String) checks the override map, then the value cache, then resources; a miss falls
 * back to the input text and is logged. All state is static, so a constructor call, which clears
 * the value cache and stores the context, must happen before any lookup reaches resources.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;

import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.EBean;

@EBean
public class RStringResolver
{	

	private static Context _Application;

	private static final ILogger _Logger = FCMLog.getLogger("RStringResolver");
	private static HashMap<String, String> _KeyReplacementCache = new HashMap<String, String>();
	private static HashMap<String, String> _ValueCache = new HashMap<String, String>();
	private static HashMap<String, String> _ValueOverrideCache = new HashMap<String, String>();
	private static Pattern _ValueReplacementRegex = Pattern.compile("\\{#[1-9]+\\}");

	public RStringResolver(Context context)
	{
		clearCache();
		_Application = context;
	}

	public static String getLocalized(String string)
	{
		String key = transformKey(string);
		// Overrides take precedence over resources and are stored without transformValue, so their
		// placeholders stay exactly as given.
		String value = _ValueOverrideCache.get(key);

		if(value == null)
		{
			value = _ValueCache.get(key);

			if(value == null)
			{
				int id = _Application.getResources().getIdentifier(key, "string", "com.daldevex.fiberchekmobile.classic");
				if(id != 0)
				{
					value = _Application.getString(id);
				}
				else
				{
					value = FCMobileApp.DEVELOPER_BUILD ? string + "*" : string;
					_Logger.Warn("** NOT LOCALIZED: " + string + " **", new LocalizationException(string + " is not localized", string));
				}

				// Fallback text is also transformed and cached, so the warning is logged only once
				// per key until the cache is cleared.
				value = transformValue(value);
				_ValueCache.put(key, value);
			}
		}

		return value;
	}

	public void setValueOverride(String string, String override)
	{
		String key = transformKey(string);
		_ValueOverrideCache.put(key, override);
	}

	// Turns {NL} into a newline and {#}, {N} and {#n} placeholders into positional format specifiers
	private static String transformValue(String value)
	{
		String s = value.replace("{NL}", "\n").replaceAll("\\{[#N]\\}", "%1\\$s");
		Matcher m = _ValueReplacementRegex.matcher(s);
		StringBuffer sb = new StringBuffer();

		while(m.find())
		{
			String n = m.group();
			// Example: for "{#2}" the text between "{#" and "}" is "2", giving "%2$s"; "{#12}"
			// gives "%12$s".
			int i = Integer.parseInt(n.substring(2, n.length() - 1));
			m.appendReplacement(sb, "%" + String.valueOf(i) + "\\$s");
		}

		m.appendTail(sb);

		return sb.toString();
	}

	private static String transformKey(String key)
	{
		String newKey = _KeyReplacementCache.get(key);

		if(newKey == null)
		{
			// Example: "Save As..." loses its space and each "." becomes "pr", giving
			// "SaveAsprprpr".
			newKey = key.replace(" ", "").replace("\"", "").replace(".", "pr").replace("'", "ap").replace(",", "cm").replace("-", "ds").replace(":", "cn").replace("[", "lB").replace("]", "rB").replace("(", "lp").replace(")", "rp").replace("{", "lb").replace("}", "rb").replace("\\", "bs").replace("/", "fs")
					.replace("#", "pd").replace("?", "qs");
		}

		return newKey;
	}

	private void clearCache()
	{
		_ValueCache.clear();
	}

	public static String getLocalized(final int value)
	{
		String result = "";
		// Returns an empty string until a context has been stored.
		if(_Application != null)
		{
			result = transformValue(_Application.getString(value));
		}
		return result;
	}
}
