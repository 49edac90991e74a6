/*
 * Writes a Double for Apache XML-RPC as a "double" element whose text is longValue's decimal form,
 * so 3.7 is sent as "3" and -3.7 as "-3".
 */
package com.lordevia;

import org.apache.xmlrpc.serializer.TypeSerializerImpl;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class DoubleSerializer extends TypeSerializerImpl {
    public DoubleSerializer() {
    }

    @Override
    public void write(ContentHandler pHandler, Object pObject) throws SAXException {
        Double valueDouble = (Double) pObject;
        // Writes the value truncated to a whole number
        Long valueLong = new Long(valueDouble.longValue());
        this.write(pHandler, "double", valueLong.toString());
    }
}
