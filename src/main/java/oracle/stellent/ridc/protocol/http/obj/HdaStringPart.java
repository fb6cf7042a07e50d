/*
 * Carries one form field of a multipart service request as a StringPart, with an optional charset
 * for its value.
 */
package oracle.stellent.ridc.protocol.http.obj;

import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * A form field of a multipart service request.
 */
public class HdaStringPart extends StringPart {
    public HdaStringPart(String name, String value) {
        super(name, value);
    }

    public HdaStringPart(String name, String value, String charset) {
        super(name, value, charset);
    }
}
