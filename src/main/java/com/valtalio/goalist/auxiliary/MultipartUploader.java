package com.valtalio.goalist.auxiliary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams a multipart/form-data POST body. Add fields and files in any order, then call finish()
 * once.
 */
public class MultipartUploader {
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     * @throws java.io.IOException
     */
    public MultipartUploader(String requestURL, String charset)
            throws IOException {
        this.charset = charset;

        // creates a unique boundary.
        boundary = "===" + System.currentTimeMillis() + "===";

        // Connection properties must be set before getOutputStream below, which starts the
        // request.
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setReadTimeout(10000);
        httpConn.setConnectTimeout(15000);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("User-Agent", "GoalistDbBackup");
        outputStream = httpConn.getOutputStream();
        // Autoflush is on. Part headers and field values are encoded in the given charset.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Adds a form field to the request
     */
    public void addFormField(String name, String value) {
        // Each part is "--" plus the boundary, its headers, a blank line, then the content ending
        // in CRLF, as the multipart format requires.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @throws java.io.IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Buffered header text must be flushed before raw bytes go straight to outputStream, or it
        // would land after the file content.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.flush();
        inputStream.close();

        // The CRLF ends the file content before the next boundary line.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Adds a header field to the request.
     *
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    public void addHeader(String name, String value) {
        // Headers were already sent when the constructor opened the stream, so this line goes into
        // the body.
        writer.append(name + ": " + value).append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return a list of Strings as response in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws java.io.IOException
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        // Each part already ends with CRLF, which with "--" + boundary + "--" makes the closing
        // delimiter that ends the body; close() also closes outputStream.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = httpConn.getResponseCode();
        // Only 200 counts as success. Any other code, including other 2xx codes, throws and the
        // response body is not read.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}
