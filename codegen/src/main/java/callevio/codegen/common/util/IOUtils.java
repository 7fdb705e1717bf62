/*
 * Reads a whole input stream into a String, decoding it as UTF-8 unless an encoding name is given,
 * and closes the stream when done.
 */
package callevio.codegen.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class IOUtils {
    private static final Charset UTF8_CHARSET = Charset.forName("utf-8");
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    
    public static String toString(InputStream input) throws IOException {
        return readString(input, DEFAULT_BUFFER_SIZE);
    }
    
    public static String readString(InputStream input, int defaultBufferSize) throws IOException {
        return readStringWithEncoding(input, defaultBufferSize, null);
    }
    
    public static String readStringWithEncoding(InputStream input, int defaultBufferSize, String encoding) throws IOException {
        int bufferSize;
        // available() is only an estimate and here sets just the chunk size: 10000 bytes available
        // gives a 10000-char buffer, while 100 gives the 4096 default.
        int availableBytes = input.available();
        if ( availableBytes > defaultBufferSize ) {
            bufferSize = availableBytes;
        }else {
            bufferSize = defaultBufferSize;
        }
        
        // An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException,
        // which is an IOException.
        Reader reader = encoding==null ? new InputStreamReader(input, UTF8_CHARSET) : new InputStreamReader(input, encoding);
        return IOUtils.readReader(reader, bufferSize);
    }

    public static String readReader(Reader reader, int bufferSize) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[bufferSize];
        
        try {
            int bytesRead = reader.read(buffer);
            while ( -1 != bytesRead ) {
                // A zero-length read is treated as an error rather than repeated.
                if ( bytesRead == 0 ) {
                    throw new IOException("0 bytes read in violation of InputStream.read(byte[])");
                }
                sb.append(new String(buffer, 0, bytesRead));
                bytesRead = reader.read(buffer);
            }
        } finally {
            // Closing the reader also closes the underlying stream, after an error too.
            reader.close();
        }

        return sb.toString();
    }
}
