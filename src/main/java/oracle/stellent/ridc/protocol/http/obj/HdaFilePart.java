/*
 * Adapts a TransferFile to the multipart FilePart of Commons HttpClient. The anonymous PartSource
 * answers length, file name and stream from the file, and the file's content type goes to the
 * part.
 */
package oracle.stellent.ridc.protocol.http.obj;

import java.io.IOException;
import java.io.InputStream;

import oracle.stellent.ridc.model.TransferFile;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * A file part of a multipart service request, read from a TransferFile.
 */
public class HdaFilePart extends FilePart {
    public HdaFilePart(String name, final TransferFile file) {
        super(name, new PartSource() {
            public long getLength() {
                return file.getContentLength();
            }

            public String getFileName() {
                return file.getFileName();
            }

            public InputStream createInputStream() throws IOException {
                // A new stream is requested from the TransferFile each time the part's content is
                // written.
                return file.getInputStream();
            }
        }, file.getContentType(), null);
    }
}
