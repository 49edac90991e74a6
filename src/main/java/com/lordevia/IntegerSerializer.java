/*
 * Writes an Integer for Apache XML-RPC as an "int" element holding its decimal text; any object
 * that is not an Integer fails the cast.
 */
package com.lordevia;

import org.apache.xmlrpc.serializer.TypeSerializerImpl;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class IntegerSerializer extends TypeSerializerImpl {
    public IntegerSerializer() {
    }

    @Override
    public void write(ContentHandler pHandler, Object pObject) throws SAXException {
        this.write(pHandler, "int", ((Integer)pObject).toString());
    }
}
