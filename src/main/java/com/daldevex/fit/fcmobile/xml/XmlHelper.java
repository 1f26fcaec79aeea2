/*
 * Turns a DOM document into XML text by running an identity transform into an in-memory
 * StringWriter.
 */
package com.daldevex.fit.fcmobile.xml;

import org.w3c.dom.Document;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers.
 */
public class XmlHelper
{
    /**
     * Returns the document as XML text, through an identity transform.
     */
    public static String serializeDocument(Document doc) throws TransformerException
    {
        // A Transformer made with no stylesheet copies its source unchanged; a fresh factory and
        // transformer are created on every call.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        // Failures during transformation reach the caller as TransformerException.
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
