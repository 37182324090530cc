package com.adventnet.me.opmanager.chart;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

import com.adventnet.nms.util.NmsUtil;

/**
 * Saves the chart images shown on the pages into the server's temp directory (temp under the
 * server home, where the pages and the report exports read them). An image saved for a session is
 * deleted when the session ends.
 */
public class OpManagerServletUtilities {

    /** The directory chart images and other temporary files are written to. */
    public static final String TEMP_DIR = NmsUtil.AIM_ROOT + "temp";

    /**
     * Session attribute holding the session's one ChartDeleter, shared by every image saved for
     * it.
     */
    private static final String DELETER_ATTRIBUTE = "OpManagerChartDeleter";

    private OpManagerServletUtilities() {
    }

    public static void createTempDir() {
        File dir = new File(TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Saves the chart as a PNG image of the size given in the temp directory and returns the
     * image file's name; the rendering info gets the areas of the chart for its image map.
     */
    public static String saveChartAsPNG(JFreeChart chart, int width, int height, ChartRenderingInfo info, HttpSession session) throws IOException {
        // Made on each call, so the directory comes back if it is removed while the server runs.
        createTempDir();
        return saveChartAsPNG(chart, width, height, info, session, new File(TEMP_DIR));
    }

    /**
     * Saves the chart as a PNG image in the directory given (made when missing) and returns the
     * image file's name; an image saved for a session is deleted when the session ends.
     */
    static String saveChartAsPNG(JFreeChart chart, int width, int height, ChartRenderingInfo info, HttpSession session, File dir) throws IOException {
        if (chart == null) {
            throw new IllegalArgumentException("Null chart");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // createTempFile picks a name not yet in the directory, so concurrent saves never
        // overwrite each other's images.
        File file = File.createTempFile("chart-", ".png", dir);
        ChartUtilities.saveChartAsPNG(file, chart, width, height, info);
        // With no session the image is not tracked and stays in the directory.
        if (session != null) {
            ChartDeleter deleter = (ChartDeleter) session.getAttribute(DELETER_ATTRIBUTE);
            if (deleter == null) {
                deleter = new ChartDeleter();
                session.setAttribute(DELETER_ATTRIBUTE, deleter);
            }
            deleter.add(file);
        }
        // Only the name is returned; callers find the file under the directory it was saved to.
        return file.getName();
    }

    /** Deletes the images saved for a session when the session ends. */
    static class ChartDeleter implements HttpSessionBindingListener, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Paths are held as strings so the deleter serialises with the session.
         */
        private final List<String> files = new ArrayList<String>();

        synchronized void add(File file) {
            files.add(file.getAbsolutePath());
        }

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
        }

        /**
         * Runs when the session ends or the attribute is removed or replaced; clearing the list
         * makes a second unbind delete nothing.
         */
        @Override
        public synchronized void valueUnbound(HttpSessionBindingEvent event) {
            for (String name : files) {
                new File(name).delete();
            }
            files.clear();
        }
    }
}
