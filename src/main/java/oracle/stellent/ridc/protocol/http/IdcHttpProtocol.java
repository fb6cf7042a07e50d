/*
 * Sends one service request to the content server over HTTP and turns the reply into a
 * ServiceResponse. writeRequest must run first: it builds a POST to the configured connection
 * string, as a multipart form when the binder carries files or as one HDA text body otherwise. It
 * stores that method on the request's connection and checks the returned status. readResponse then
 * reads headers and body from the stored method and sniffs the body to return either a parsed
 * binder or a raw stream. Binder locals prefixed IdcHeader: become request headers in both paths.
 */
package oracle.stellent.ridc.protocol.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.model.serialize.HdaSerializerUtils;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.obj.HdaFilePart;
import oracle.stellent.ridc.protocol.http.obj.HdaStringPart;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public class IdcHttpProtocol implements Protocol {
    /**
     * Lazily opened response body, cached so the format sniff and the ServiceResponse share one
     * stream and its read position.
     */
    private InputStream m_inputStream = null;
    private DataFactory m_dataFactory = null;
    private IdcHttpClientConfig m_clientConfig = null;
    private ServiceRequest<IdcHttpClientConnection> m_serviceRequest = null;

    public IdcHttpProtocol(ServiceRequest<IdcHttpClientConnection> serviceRequest, DataFactory dataFactory, IdcHttpClientConfig config) {
        m_serviceRequest = serviceRequest;
        m_dataFactory = dataFactory;
        m_clientConfig = config;
    }

    public DataFactory getDataFactory() {
        // A null factory passed to the constructor is replaced on first use by a DataFactoryImpl,
        // and that instance is kept for later calls.
        if (null == m_dataFactory) {
            m_dataFactory = new DataFactoryImpl();
        }
        return m_dataFactory;
    }

    public ServiceRequest<IdcHttpClientConnection> getServiceRequest() {
        return m_serviceRequest;
    }

    /**
     * This encoding is used in several places: the ClientEncoding parameter, the hda jcharset
     * line, the text parts, and the decoding of responses.
     */
    public String getEncoding() {
        return getServiceRequest().getUserContext().getEncoding();
    }

    public IdcHttpClientConfig getClientConfig() {
        return m_clientConfig;
    }

    public IdcHttpClientConnection getConnection() {
        return getServiceRequest().getConnection();
    }

    public HttpClient getHttpClient() {
        return getConnection().getHttpClient();
    }

    public InputStream getInputStream() throws IOException {
        if (null == m_inputStream) {
            m_inputStream = getConnection().getMethod().getResponseBodyAsStream();
            // A stream without mark support is wrapped, so later readers such as the format sniff
            // in readResponse can mark and reset it.
            if (!m_inputStream.markSupported()) {
                m_inputStream = new BufferedInputStream(m_inputStream);
            }
        }
        return m_inputStream;
    }

    /**
     * Sends the request and throws HttpProtocolException unless the status is accepted; the
     * response is left unread on the connection's method for readResponse.
     */
    public void writeRequest() throws ProtocolException {
        ServiceRequest serviceRequest = getServiceRequest();
        DataBinder binder = serviceRequest.getDataBinder();
        List<NameValuePair> parameters = getDefaultParameters(serviceRequest);
        int status = 0;
        try {
            if (binder.containsFiles()) {
                status = executeStreamMethod(serviceRequest, parameters);
            }
            else {
                status = executeBinderMethod(serviceRequest, parameters);
            }
        }
        catch (IOException exp) {
            // Transport failures such as connect or socket timeouts surface as ProtocolException
            // before any status check.
            throw new ProtocolException(exp);
        }
        //determine if our status code is the one we expect
        String validHttpCodes = binder.getLocal("ridc:valid-http-codes");
        boolean valid = false;
        // A non-empty ridc:valid-http-codes local replaces the defaults: with "200,302", status
        // 302 passes and 301 fails. Statuses are compared as decimal strings. Without that local,
        // only 200 and 301 pass.
        if (!StringTools.isEmpty(validHttpCodes)) {
            valid = StringTools.getListFromCsv(validHttpCodes).contains(String.valueOf(status));
        }
        else {
            // check the default valid HTTP status codes
            valid = status == HttpURLConnection.HTTP_OK ||
                    status == HttpURLConnection.HTTP_MOVED_PERM;
        }
        if (!valid) {
            Map<String, String> headerMap = new HashMap<String, String>();
            // Header collection is best effort; any failure is swallowed so the status error below
            // is still thrown. A repeated header name keeps its last value.
            try {
                Header[] headers = getConnection().getMethod().getResponseHeaders();
                for (Header header : headers) {
                    headerMap.put(header.getName(), header.getValue());
                }
            }
            catch (Exception ignored) {
            }
            // The message falls back to the bare code, e.g. "404", when the method has no status
            // line.
            String msg = String.valueOf(status);
            StatusLine statusLine = getConnection().getMethod().getStatusLine();
            if (null != statusLine) {
                msg = statusLine.toString();
            }
            throw new HttpProtocolException(msg, status, headerMap);
        }
    }

    @SuppressWarnings("rawtypes")
    public ServiceResponse readResponse() throws ProtocolException {
        // Starting at UNKNOWN_TYPE makes the first loop pass run the default branch, which sniffs
        // the format; the next pass builds the response.
        HdaSerializerUtils.FormatType formatType = HdaSerializerUtils.FormatType.UNKNOWN_TYPE;
        ServiceResponse response = null;
        Map<String, String> headerMap = new HashMap<String, String>();
        // Header names are kept exactly as the server sent them, so the lookups below match on
        // that exact spelling.
        Header[] headers = getConnection().getMethod().getResponseHeaders();
        for (Header header : headers) {
            headerMap.put(header.getName(), header.getValue());
        }
        StatusLine statusLine = getConnection().getMethod().getStatusLine();
        if (null != statusLine) {
            // The status line is stored under the empty key, so it travels with the headers into
            // the ServiceResponse.
            headerMap.put("", statusLine.toString());            
        }
        boolean done = false;

        try {
            while (!done) {
                switch (formatType) {
                    case HDA_TYPE:
                        response = new ServiceResponse(getDataFactory(), getEncoding(), headerMap, getInputStream(), ServiceResponse.ResponseType.BINDER);
                        done = true;
                        break;
                    case STREAM_TYPE:
                        // Test for IDC Content-Length format
                        if (headerMap.containsKey("Content-Disposition")) {
                            // Read idc content length and add to header map. If the method returns -1 then the
                            // idc content length header was not read and the file size is unknown.
                            int contentLength = HdaSerializerUtils.readIdcContentLength(getInputStream());
                            // The IDC length is read from the start of the body, and those bytes
                            // are consumed before the stream is handed on. A value of 1024 sets
                            // idc-file to "1024" and replaces Content-Length only if the server
                            // sent one.
                            if (-1 != contentLength) {
                                // Overwrite Content-Length with the idc-file size when it is found.
                                if (headerMap.containsKey("Content-Length")) {
                                    headerMap.put("Content-Length", String.valueOf(contentLength));
                                }
                                headerMap.put("idc-file", String.valueOf(contentLength));
                            }
                        }
                        response = new ServiceResponse(getDataFactory(), getEncoding(), headerMap, getInputStream(), ServiceResponse.ResponseType.STREAM);
                        done = true;
                        break;
                    // determineFormat reads from the same cached stream the response will later
                    // consume.
                    default:
                        // Sniff content
                        formatType = HdaSerializerUtils.determineFormat(getInputStream(), getEncoding());
                        break;
                }
            }
        }
        catch (IOException exp) {
            throw new ProtocolException(exp);
        }
        return response;
    }

    /**
     * searchString is inserted into the pattern as regex syntax, not quoted. matches() requires
     * the whole body to match, and '.' stops at line breaks, so the body must be one line. For
     * example, "dID" with body "dID=42" stores local dID = "42".
     */
    protected void addStringToBinder(String searchString, String htmlBody, DataBinder binder) {
        Pattern regEx = Pattern.compile(searchString + "=(.*)");
        Matcher matcher = regEx.matcher(htmlBody);
        if (matcher.matches()) {
            String matchedString = matcher.group(1);
            if (null != matchedString) {
                binder.putLocal(searchString, matchedString);
            }
        }
    }

    /**
     * Parameters every request carries: IsJava=1, the service name, and the client encoding.
     */
    protected List<NameValuePair> getDefaultParameters(ServiceRequest serviceRequest) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("IsJava", "1"));
        parameters.add(new NameValuePair("IdcService", serviceRequest.getService()));
        parameters.add(new NameValuePair("ClientEncoding", getEncoding()));
        return parameters;
    }

    /**
     * Posts a multipart form whose parts are the default parameters, then every binder local, then
     * each binder file in that order.
     */
    protected int executeStreamMethod(ServiceRequest serviceRequest, List<NameValuePair> parameters) throws IOException {
        DataBinder binder = serviceRequest.getDataBinder();
        PostMethod postMethod = new PostMethod(getClientConfig().getConnectionString());
        // The method is stored on the connection before executing, because the status checks and
        // readResponse read it back from there.
        getConnection().setMethod(postMethod);

        if (!StringTools.isEmpty(serviceRequest.getUserContext().getUserAgent())) {
            postMethod.addRequestHeader("User-Agent", serviceRequest.getUserContext().getUserAgent());
        }
        // Runs after User-Agent is added, so an IdcHeader:User-Agent local replaces the context's
        // value.
        addRequestHeaders(serviceRequest.getDataBinder(), postMethod);

        List<Part> multipartParts = new ArrayList<Part>();
        for (NameValuePair nameValuePair : parameters) {
            // A default parameter is skipped when the binder already has a local of that name, so
            // each name is sent once and the binder's value wins.
            if (!binder.getLocalData().containsKey(nameValuePair.getName())) {
                multipartParts.add(new HdaStringPart(nameValuePair.getName(), nameValuePair.getValue()));
            }
        }

        // Locals are encoded with the request encoding, while the default parameters above use the
        // part's default charset.
        for (String name : serviceRequest.getDataBinder().getLocalData().keySet()) {
            String value = serviceRequest.getDataBinder().getLocal(name);
            multipartParts.add(new HdaStringPart(name, value, getEncoding()));
        }

        if (binder.containsFiles()) {
            for (String name : binder.getFileNames()) {
                TransferFile transferFile = binder.getFile(name);
                multipartParts.add(new HdaFilePart(name, transferFile));
            }
        }

        // The multipart entity takes the method's parameters, where commons-httpclient can find
        // settings such as the multipart boundary.
        postMethod.setRequestEntity(new MultipartRequestEntity(multipartParts.toArray(new Part[0]), postMethod.getParams()));
        return getHttpClient().executeMethod(postMethod);
    }

    /**
     * Posts the whole binder as a single text/hda body; the parameters list is not read here.
     */
    protected int executeBinderMethod(ServiceRequest serviceRequest, List<NameValuePair> parameters) throws IOException {
        DataBinder binder = serviceRequest.getDataBinder();
        PostMethod postMethod = new PostMethod(getClientConfig().getConnectionString());
        getConnection().setMethod(postMethod);

        if (!StringTools.isEmpty(serviceRequest.getUserContext().getUserAgent())) {
            postMethod.addRequestHeader("User-Agent", serviceRequest.getUserContext().getUserAgent());
        }
        addRequestHeaders(binder, postMethod);
        
        StringWriter sw = new StringWriter();
        StringBuffer sb = sw.getBuffer();
        // With UTF-8 the body begins "IsJava=1\r\n<?hda jcharset=UTF-8?>\r\n", followed by the
        // serialized binder.
        sb.append("IsJava=1");
        sb.append("\r\n");
        sb.append("<?hda jcharset=");
        sb.append(getEncoding());
        sb.append("?>\r\n");
        HdaBinderSerializer serializer = new HdaBinderSerializer(getEncoding(), getDataFactory());
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The binder is serialized to bytes and decoded with the same encoding;
        // StringRequestEntity then encodes the text again with that charset.
        serializer.serializeBinder(bout, binder);
        sb.append(bout.toString(getEncoding()));
        postMethod.setRequestEntity(new StringRequestEntity(sw.toString(), "text/hda", getEncoding()));
        return getHttpClient().executeMethod(postMethod);
    }

    /**
     * Header values are copied as-is; the IdcHeader: locals stay in the binder and are still sent
     * in the body or as form parts.
     */
    protected void addRequestHeaders(DataBinder binder, HttpMethod httpMethod) {
        DataObject localData = binder.getLocalData();
        for (String name : localData.keySet()) {
            // local entries prefixed with "IdcHeader:" are sent as HTTP request headers
            if (name.startsWith("IdcHeader:")) {
                String headerValue = localData.get(name);
                // For example, "IdcHeader:X-Trace" becomes header "X-Trace". setRequestHeader
                // replaces any header of that name, including User-Agent.
                String headerName = name.substring("IdcHeader:".length());
                httpMethod.setRequestHeader(headerName, headerValue);
            }
        }
    }
}
