/*
 * Loads mapping records from a text file at a fixed path under external storage into a list of
 * MapBean, one record per line. onGetAll counts the file's lines with getTotalFileLines, then
 * fetches each line by index with onReadLogFileByLines, which reopens the file on every call. Each
 * line is split on "|" into up to four fields. An empty or absent file (length 0) yields an empty
 * list, and any exception while counting or parsing yields null.
 */
package com.landeren.sbridge;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class MapRouter {

    private static final String TAG = Logger.class.getSimpleName();
    /**
     * Resolved once at class load from the external storage root, so the file is always
     * router/mapping.txt beneath it.
     */
    private static final String mappingFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/router/mapping.txt";

    /**
     * Callers must handle three outcomes: a filled list, an empty list when the file length is 0,
     * and null when anything inside throws.
     */
    public static List<MapBean> onGetAll() throws Exception {

        System.out.println("ON MapRouter snFilePath LIB----> " + mappingFilePath);


        try {
            File file = new File(mappingFilePath);
            List<MapBean> mapBeans = new LinkedList<>();


            System.out.println("ON MapRouter length NEW LIB----> "+file.length());

            if (file.length() > 0) {
                // The count fixes the loop bound, so indexes run 0 to totalLines-1, matching the
                // zero-based index onReadLogFileByLines expects.
                long totalLines = getTotalFileLines(file);
                System.out.println("ON MapRouter NEW LIB----> ");
                for (long line = 0; line < totalLines; line++) {

                    // Each call rescans the file from its first line, so every pass reads all
                    // earlier lines again.
                    String msg = onReadLogFileByLines(file, line);

                    System.out.println("ON MapRouter msg LIB----> " + msg);

                    // Each line is "date|index1|index2|kcv"
                    // The newline that the read keeps is trimmed, so that it stays out of the kcv.
                    String[] spliter = msg.trim().split("\\|");

                    MapBean m = new MapBean();

                    // Parts past the fourth are ignored, and missing parts leave later setters
                    // uncalled: "d|1" sets only date and index1. String.split drops trailing empty
                    // parts, so "d|1||" also sets only two fields. An empty line, or the ""
                    // returned when the file cannot be opened, gives one empty part and so an
                    // empty date.
                    for (int a = 0; a < spliter.length; a++) {
                        switch (a) {
                            case 0:
                                m.setDate(spliter[a]);
                                break;
                            case 1:
                                m.setIndex1(spliter[a]);
                                break;
                            case 2:
                                m.setIndex2(spliter[a]);
                                break;
                            case 3:
                                m.setKcv(spliter[a]);
                                break;
                        }
                    }

                    mapBeans.add(m);


                }
            }
            else{
                System.out.println("ON MapRouter EMPTY !!!!!!!!!! LIB----> ");
                System.out.println("ON MapRouter list size 0 LIB----> ");
            }
            System.out.println("ON MapRouter list size  LIB----> "+mapBeans.size());
            return mapBeans;
        } catch (Exception e) {
            System.out.println("ON EXCEPTION MAPROUTER LIB----> ");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts the lines of the given file.
     *
     * @param file file to count
     * @return number of lines
     */
    private static int getTotalFileLines(File file) throws Exception {

        System.out.println("ON getTotalFileLines LIB----> ");
        long startTime = System.currentTimeMillis();

        FileReader in = new FileReader(file);
        LineNumberReader reader = new LineNumberReader(in);

        // Read to the end line by line, so that a last line with no terminator is counted too
        while (reader.readLine() != null) {
        }

        // After reading to the end, the reader's counter equals the number of lines returned, so
        // an empty file gives 0.
        int totalLines = reader.getLineNumber();

        reader.close();
        long endTime = System.currentTimeMillis();
        System.out.println("ON getTotalFileLines LIB----> \u7edf\u8ba1\u6587\u4ef6\u884c\u6570\u8fd0\u884c\u65f6\u95f4\uff1a " + (endTime - startTime) + "ms Lines:" + totalLines);

        return totalLines;
    }

    /**
     * Reads a single line of the file.
     *
     * @return the line at the given zero-based index followed by a newline, or an empty string
     */
    private static String onReadLogFileByLines(File file, long line) {
        System.out.println("ON onReadLogFileByLines LIB----> ");
        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = null;
        try {
            // An open failure is only logged; reader then stays null and the method returns "".
            reader = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reader == null) {
            return sb.toString();
        }
        BufferedReader bReader = new BufferedReader(reader);
        String strLine = "";
        try {
            long currLines = 0;
            while ((strLine = bReader.readLine()) != null) {
                // Skip lines before the requested one
                if (line > currLines) {
                    currLines += 1;
                    continue;
                }
                LogUtil.d(TAG, strLine);
                sb.append(strLine);
                // onGetAll trims this newline off again; an index past the last line leaves the
                // builder empty and returns "".
                sb.append("\n");
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
