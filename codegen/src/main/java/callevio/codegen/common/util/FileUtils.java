/*
 * Reads text files into one space-separated string and writes strings to files, creating folders
 * as needed. readFile opens the file and hands it to readStream, which rebuilds the text token by
 * token and then strips the first XML comment and the first block comment. writeToFile calls
 * ensureDirectory, which creates missing folders through mkdirsWithRetry before the file is
 * written.
 */
package callevio.codegen.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    private static final int retryDelayMs = 10;

    /**
     * Returns null if the file cannot be opened or read; the error is printed and a failure to
     * close is ignored.
     */
    public static String readFile(File file) {
        InputStream in = null;
        String data = null;

        try {
            in = new FileInputStream(file);
            data = readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }
    /**
     * readStream leaves the stream open; readFile closes it.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder data = new StringBuilder();
        String line = null;
        try {
            line = reader.readLine();
            while (line != null) {
                // Splitting on one whitespace character at a time turns runs of blanks into empty
                // tokens, so "a b" gives "  a  b" and "a  b" gives "  a    b"; line breaks are
                // dropped.
                String[] toks = line.split("\\s");
                for (int i = 0; i < toks.length; i++) {
                    data.append("  " + toks[i]);
                }
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
        // The XML comment is removed first, then the block comment; later occurrences of either
        // stay.
        return removeDelimitedSection(removeDelimitedSection(data.toString(), "<!--", "-->"), "/*", "*/");
    }
    
    private static String removeDelimitedSection(String str, String startDelimiter, String endDelimiter) {
        String rc = str;
        int start = rc.indexOf(startDelimiter);
        // end is searched from the start of the text, so when the first closing delimiter comes
        // before the first opening one, nothing is removed.
        int end = rc.indexOf(endDelimiter);
        if (start != -1 && end != -1 && start < end) {
            // This also drops one character on each side of the section. "  x  <!-- c -->  y"
            // becomes "  x  y", which keeps the two-space token separation. A section at the very
            // end has no character after it.
            rc = rc.substring(0,start - 1) + rc.substring(Math.min(end+endDelimiter.length()+1, rc.length()));
        }
        return rc;
    }
    /**
     * Overwrites an existing file; folder problems throw RuntimeException, while write errors are
     * only printed.
     */
    public static void writeToFile(String pathToWrite, String fileName, String content) {
        ensureDirectory(new File(pathToWrite));
        File file = new File(pathToWrite, fileName);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private static void ensureDirectory(File dir) {
        if (dir == null) {
            throw new RuntimeException("dir attribute is required");
        }

        if (dir.isFile()) {
            throw new RuntimeException("Unable to create directory as a file already exists with that name: "+dir.getAbsolutePath());
        }

        if (!dir.exists()) {
            boolean result = mkdirsWithRetry(dir);

            
            if (!result) {
                String msg = "Directory "+dir.getAbsolutePath()+" creation was not successful for an unknown reason";
                throw new RuntimeException(msg);
            }
        }
    }
    /**
     * Makes one retry after retryDelayMs; an interrupted sleep still retries at once.
     */
    private static boolean mkdirsWithRetry(File dir) {
        boolean result = dir.mkdirs();
        if (!result) {
            try {
                Thread.sleep(retryDelayMs);
                result = dir.mkdirs();
            } catch (InterruptedException ex) {
                result = dir.mkdirs();
            }
        }
        
        return result;
    }
}
