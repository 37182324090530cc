/*
 * Renders flow-analysis widget data to PDF through the CustomExport headless-browser export API.
 * It loads a page from this server over localhost and runs a JavaScript call that draws the data,
 * then waits for a flag before capturing an element. getInstance creates the shared instance and
 * resolves the web port and protocol once. The generate methods build their page URL from those
 * values, so an instance made by calling the constructor directly before getInstance has run
 * leaves them empty. The produced file path is later streamed back by getFWAScheduledOutputStream
 * or downloadFile.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;
import com.phantomjs.export.api.PDFConfig;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExportPDFWidgetData
{
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");
	private static ExportPDFWidgetData exportPdfUtil = null;
	public static final String FS = File.separator;
	public static final String OPM_HOME = PureUtils.rootDir;
	/**
	 * Schedule PDFs are created as temp files in this directory, which has to exist already, or
	 * createTempFile fails and the method returns null.
	 */
	public static File exportLocation=new File(OPM_HOME+ FS +"Export"+ FS +"output");
	private static String webServerPort = "";
        private static String webServerProtocol = "";

	/**
	 * Synchronized lazy creation, so the port and protocol lookup runs only on the first call.
	 */
	public synchronized static ExportPDFWidgetData getInstance()
        {
                if (exportPdfUtil == null)
		{
                        exportPdfUtil = new ExportPDFWidgetData();
			setWebPortAndProtocol();
		}
                return exportPdfUtil;
        }

	private static void setWebPortAndProtocol() {
		HashMap portMap = NmsUtil.getWebServerPortDetails();
                // HTTPS is preferred whenever an HTTPS port is reported. Otherwise the HTTP port
                // and protocol are used.
                webServerPort = portMap.get("HTTPS_PORT")!=null? (String)portMap.get("HTTPS_PORT") : (String)portMap.get("HTTP_PORT");
                webServerProtocol = portMap.get("HTTPS_PORT")!=null?"https":"http";
	}

	public String generateFWASchedulePdf(JSONObject compExportData) throws Exception {
        // JSONObject.toString yields JSON text, which is embedded directly as a JavaScript object
        // literal in the callback.
        String widData = compExportData.toString();
        String pageURL = "";
        String callBckfunction = "";
        try
        {
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");//No I18N
            double contentWidth = 900;
            double contentheight = 1200;
            // On Windows the screen DPI is used. Other systems use a fixed 71.8.
            double dpi = isWindows ? Toolkit.getDefaultToolkit().getScreenResolution() : 71.8;
            // Example at 71.8 DPI: width 900/71.8 + 0.5 ≈ 13.03 and height 1200/71.8 + 1.0 ≈
            // 17.71. These are passed to PDFConfig as the page size.
            double pageWidth = ((contentWidth / dpi) + 0.5);
            double pageHeight = ((contentheight / dpi) + 1.0);
            pageURL = webServerProtocol + "://localhost:"+ webServerPort +"/apiclient/fluidicv2/scheduleFWA.html";//No I18N
            callBckfunction = "var widData="+widData+";drawFWAPDFWidgets(widData,"+contentWidth+","+contentheight+")";//No I18N
            LOGGER.log(Level.FINER,"URL : " + pageURL + "\n" + callBckfunction);//No I18N
            // The name gets the prefix "chart" and the suffix "tmp.pdf", and the file is removed
            // when the JVM exits.
            File outFile =  File.createTempFile("chart","tmp.pdf",exportLocation);//No I18N
            outFile.deleteOnExit();
            String fname = outFile.getAbsolutePath();
            CustomExport ce = new CustomExport(); 
            ce.addViewPortWidth((int)contentWidth);
            ce.addFileName(fname);
            ce.addURL(pageURL);
            ce.addJSExecution(null, callBckfunction);
            ce.addOutType("pdf");//No I18N
            // Only the #zchartgraph2 element is captured, after the page sets window.canvasLoded.
            ce.addSelector("#zchartgraph2");//No I18N
            ce.addWaitFor("window.canvasLoded");//No I18N
            ce.addMaxWaitingTimeForCondition(10000000);
            ce.addMaxWaitForAllResourcesToLoad(180000);
            // Page-number footer that is right-aligned here. The interactive export uses the same
            // footer but centered.
            String footerFunctionContent = "return \"<hr style='margin:10px 0px 5px 0px'><div style='margin-right:15px;text-align:right;'><small>\" + pageNum +\" / \" + numPages + \"</small></div>\"";//No I18N
            PDFConfig pdfConfig=new PDFConfig(pageWidth, pageHeight);
            pdfConfig.addMargin(0.5, 0.25, 0.5, 0.25);
            pdfConfig.addFooter(0.5, footerFunctionContent);
            ce.addPdfParams(pdfConfig);
            File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
            // Returns the path handed to the exporter. The return value of exportFromPhantomjs is
            // not checked.
            return fname;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
	/**
	 * Copies the file to bos in 1 KB chunks and always closes bos. A nonexistent file only logs a
	 * warning, and the FileInputStream constructor then throws, which is caught and printed.
	 */
	public void getFWAScheduledOutputStream(String fileName, OutputStream bos){
		FileInputStream is=null;
        InputStream bis=null;
		File file = new File(fileName);

		if(!file.exists()){
			LOGGER.log(Level.WARNING, "Export to PDF File does not exist" + fileName);
		}
		try{
			LOGGER.log(Level.FINER, "Started downloading the file in export PDF" + fileName);

			bis = new FileInputStream(file);

			byte[] input = new byte[1024];
			int lgth = 0;
			int cnt = 0;

			while ((lgth = bis.read(input)) > 0) {
				bos.write(input, 0, lgth);
				cnt += lgth;
			}

			bos.flush();

			LOGGER.log(Level.FINER, "Ended downloading the file in export PDF " + fileName + " and File Size is " + cnt);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {  
			try {
				if (bis != null) {
					bis.close();
				}

				if (is != null) {
					is.close();
				}

				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Returns false when the file does not exist, when copying throws, or when zero bytes were
	 * copied. Otherwise it streams the file as a PDF attachment.
	 */
	public boolean downloadFile(String fileName, HttpServletResponse response, String defaultFileName){
		FileInputStream is=null;
        BufferedInputStream bis=null;
        BufferedOutputStream bos=null;
		File file = new File(fileName);

		if(!file.exists()){
			LOGGER.log(Level.WARNING, "Export to PDF File does not exist" + fileName);
			return false;
		}
		try{
			LOGGER.log(Level.FINER, "Started downloading the file in export PDF" + fileName);

			// Encoding as UTF-8 and decoding as ISO8859_1 turns each UTF-8 byte into one Latin-1
			// character, so a header that is written as Latin-1 carries the UTF-8 bytes. Example:
			// "é" becomes "%C3%A9" and then "Ã©".
			defaultFileName = URLEncoder.encode(defaultFileName, "UTF-8");
			defaultFileName = URLDecoder.decode(defaultFileName, "ISO8859_1");

			bis = new BufferedInputStream(new FileInputStream(file));

			response.setContentType("application/pdf");
			// The length is cast to int, so the declared size is only correct for files under 2
			// GB.
			response.setContentLength((int)file.length());
			response.setHeader("Content-disposition", "attachment; filename=" + defaultFileName + ".pdf");

			bos = new BufferedOutputStream(response.getOutputStream());

			byte[] input = new byte[1024];
			int lgth = 0;
			int cnt = 0;

			while ((lgth = bis.read(input)) > 0) {
				bos.write(input, 0, lgth);
				cnt += lgth;
			}

			bos.flush();

			LOGGER.log(Level.FINER, "Ended downloading the file in export PDF " + fileName + " and File Size is " + cnt);

			return cnt > 0;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {  
			try {
				if (bis != null) {
					bis.close();
				}

				if (is != null) {
					is.close();
				}

				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Like generateFWASchedulePdf, but it also passes the thread properties to the page and writes
	 * to a fixed name under AIM_ROOT/temp. The file name is defaultFileName with spaces replaced
	 * by underscores, plus ".pdf".
	 */
	public String generateFWAZChart(String data, Properties threadVal, HttpServletRequest request) throws Exception
        {
        String threadValStr = com.adventnet.ncm.api.APIUtil.getInstance().propertyToJSON(threadVal).toString();
        String pageURL = "";
        String callBckfunction = "";

        String fname = (String)threadVal.get("defaultFileName")+".pdf";
                fname = fname.replaceAll(" ","_");
                String fpath = NmsUtil.AIM_ROOT+"temp"+File.separator+fname;
                File tempDir = new File(NmsUtil.AIM_ROOT+"temp");
                // Canonical paths resolve ".." and links. A name such as "../x" resolves outside
                // temp, and the method returns null before rendering.
                if (!new File(fpath).getCanonicalFile().toPath().startsWith(tempDir.getCanonicalFile().toPath()))
                {
                        LOGGER.log(Level.WARNING, "Export to PDF file name is not within the temp folder : " + fname);//No I18N
                        return null;
                }
	try
        {
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");//No I18N
            double contentWidth = 900;
            double contentheight = 1200;
            double dpi = isWindows ? Toolkit.getDefaultToolkit().getScreenResolution() : 71.8;
            double pageWidth = ((contentWidth / dpi) + 0.5);
            double pageHeight = ((contentheight / dpi) + 1.0);
	    // The request is used only for this log line. The URL uses the stored protocol.
	    LOGGER.log(Level.FINER," Protocol Value = "+ request.getScheme());
		pageURL = webServerProtocol + "://localhost:"+ webServerPort +"/apiclient/fluidicv2/exportFWA.html";///No I18N

            callBckfunction = "var widData="+data+";var threadVal="+threadValStr+";drawFWAPDFWidgets(widData,threadVal,"+contentWidth+","+contentheight+")";//No I18N
            LOGGER.log(Level.FINER,"URL : " + pageURL + "\n" + callBckfunction);//No I18N
            File outFile =  new File(fpath);//No I18N
	    // createNewFile returns false without error when the file already exists, and the export
	    // then targets that same path.
	    outFile.createNewFile();
            outFile.deleteOnExit();
            CustomExport ce = new CustomExport(); 
            ce.addViewPortWidth((int)contentWidth);
            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(pageURL);
            ce.addJSExecution(null, callBckfunction);
            ce.addOutType("pdf");//No I18N
            ce.addSelector("#zchartgraph2");//No I18N
            ce.addWaitFor("window.canvasLoded");//No I18N
            ce.addMaxWaitingTimeForCondition(10000000);
            ce.addMaxWaitForAllResourcesToLoad(180000);
            String footerFunctionContent = "return \"<hr style='margin:10px 0px 5px 0px'><div style='margin-right:15px;text-align:center;'><small>\" + pageNum +\" / \" + numPages + \"</small></div>\"";//No I18N
            PDFConfig pdfConfig=new PDFConfig(pageWidth, pageHeight);
            pdfConfig.addMargin(0.5, 0.25, 0.5, 0.25);
            pdfConfig.addFooter(0.5, footerFunctionContent);
            ce.addPdfParams(pdfConfig);
            File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
            // Returns the path under temp, which the caller is expected to pass to downloadFile.
            return fpath;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
	}
}
