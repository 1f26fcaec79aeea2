/*
 * Wraps the platform XML pull serializer in a small writer that turns every checked failure into a
 * RuntimeException, so callers need no throws clauses. The constructor binds the serializer to the
 * given Writer and opens a UTF-8 document. Nested elements are opened and closed in pairs through
 * a name stack, while WriteElementString emits a complete leaf element on its own. Attributes and
 * Base64 text attach to whichever element is currently open.
 */
package com.daldevex.fit.fcmobile.reporting;

import android.util.Base64;
import android.util.Xml;

import java.io.Writer;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class XmlTextWriter
{
    /**
     * One serializer per writer; it holds the output position, so every call must come from one
     * thread in document order.
     */
    private XmlSerializer _xml = Xml.newSerializer();

    /**
     * Names of elements opened by WriteStartElement, so WriteEndElement can close them without
     * being told the name.
     */
    private Stack<String> _tagStack = new Stack<String>();

    public XmlTextWriter(Writer output)
    {
        try
        {
            _xml.setOutput(output);
            // The second argument marks the document standalone in the XML declaration.
            _xml.startDocument("UTF-8", true);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void WriteStartElement(String name)
    {
        try
        {
            _xml.startTag("", name);
            // Pushed only after startTag succeeds, so a failed start never leaves a name to be
            // closed.
            _tagStack.push(name);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void WriteEndElement()
    {
        try
        {
            // An end call with no open element hits an empty stack, and the EmptyStackException
            // comes out wrapped in a RuntimeException.
            String name = _tagStack.pop();
            _xml.endTag("", name);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Opens and closes its own tag, so the name stack is left untouched.
     */
    public void WriteElementString(String name, String value)
    {
        try
        {
            _xml.startTag("", name);
            _xml.text(value);
            _xml.endTag("", name);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void WriteElementAttribute(String name, String value)
    {
        try
        {
            // The serializer accepts attributes only straight after a start tag, before any text
            // or child element.
            _xml.attribute("", name, value);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void WriteBase64(byte[] data, int offset, int length)
    {
        try
        {
            // NO_WRAP keeps the encoded text on one line, with no line breaks inside the element.
            String base64 = Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
            _xml.text(base64);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public void Flush()
    {
        try
        {
            // Pushes buffered output to the Writer; open elements stay open.
            _xml.flush();
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
