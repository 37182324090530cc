/*
 * Adds a header and a footer to every page of a PDF report built with the iText page-event API.
 * The constructor stores the fonts and report name, then calls addBaseFooter to replace the
 * document's own footer with an empty, borderless one. For each page, onStartPage adds the header
 * and then the footer. addHeader puts a logo, report name and generation time into the document
 * flow, followed by a green bar. addFooter draws the product name, an optional page number and
 * colour boxes at a fixed position near the bottom of the page. Failures in any of these steps are
 * logged, and the page is produced without that part.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.Date;
import java.util.Properties;

public class PdfEventHelper extends PdfPageEventHelper {

	/**
	 * Used for the generation time and all footer text; headerFont with headerFontStyle is used
	 * for the report name and the "Generated At" label.
	 */
	private BaseFont baseFont;
	private BaseFont headerFont;
	private String reportName;
	private int headerFontStyle;

	public PdfEventHelper(Document pdfDoc, BaseFont bFont, BaseFont hFont, int hFontStyle, String name) {
		this.baseFont = bFont;
		this.headerFont = hFont;
		this.reportName = name;
		this.headerFontStyle = hFontStyle;
		addBaseFooter(pdfDoc);
	}

	/**
	 * The header is added before anything else on the page, so it sits above the page's own
	 * content.
	 */
	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		addHeader(document);
		addFooter(document, writer);
	}

	
	/**
	 * A two-column table at 90% of the page width holds the logo (30%) and the right-aligned text
	 * block (70%). scaleToFit keeps the logo's aspect ratio within 110 by 40 points.
	 */
	public void addHeader(final Document doc) {
		try {
			String headerImage = NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR +"opmanager_logo_report.gif";
			Image img = Image.getInstance(headerImage);
			img.scaleToFit(110, 40);
			img.setAlignment(Image.LEFT);
			Chunk imgCh = new Chunk(img, 0, 0);
			Phrase imagePhrase = new Phrase(imgCh);
			Font reportNameFont = new Font(this.headerFont, 12, headerFontStyle, new Color(49, 46, 46));
			Phrase reportNamePhrase = new Phrase(this.reportName, reportNameFont);
			Font generateAtFont = new Font(this.headerFont, 9, this.headerFontStyle, new Color(49, 46, 46));
			// The two line breaks place the generation label two lines below the report name, in
			// the same cell.
			Phrase generatedAtPhrase = new Phrase("\n\n" + NmsUtil.GetString("Generated At") + ": ", generateAtFont);
			Font timeFont = new Font(this.baseFont, 9, Font.NORMAL, new Color(49, 46, 46));
			Phrase timeFontPhrase = new Phrase(ReportUtil.getInstance().formatDefaultTime(new Date()), timeFont);
			Phrase headerPhrase = new Phrase();
			headerPhrase.add(reportNamePhrase);
			headerPhrase.add(generatedAtPhrase);
			headerPhrase.add(timeFontPhrase);
			PdfPTable reportTable = new PdfPTable(2);
			reportTable.setWidths(new int[] { 30, 70 });
			reportTable.setWidthPercentage(90);
			PdfPCell imageCell = new PdfPCell(imagePhrase);
			imageCell.setBorderWidth(0);
			imageCell.setPaddingBottom(3);
			imageCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			imageCell.setVerticalAlignment(Element.ALIGN_TOP);
			reportTable.addCell(imageCell);
			PdfPCell reportNameCell = new PdfPCell(headerPhrase);
			reportNameCell.setBorderWidth(0);
			reportNameCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			reportTable.setSpacingAfter(3f);
			reportTable.addCell(reportNameCell);
			PdfPTable greenBorderTable = new PdfPTable(1);
			greenBorderTable.setWidthPercentage(90);
			PdfPCell borderCell = new PdfPCell();
			borderCell.setBackgroundColor(new Color(30, 192, 103));
			borderCell.setBorderWidth(0);
			borderCell.setMinimumHeight(4);
			greenBorderTable.addCell(borderCell);
			// Only pages after the first get a 10-point gap between the bar and the content below
			// it.
			if (doc.getPageNumber() != 1) {
				greenBorderTable.setSpacingAfter(10f);
			}
			// Both tables go through doc.add, so they take space in the page flow and push the
			// page's content down.
			doc.add(reportTable);
			doc.add(greenBorderTable);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,
					"PdfEventHelper:: Failed to add header : ", ex);
		}

	}

	
	/**
	 * Column weights 1.8, 55, 3 and 1.8 add up to 61.6, so the product name gets about 89% of the
	 * width. Each colour box gets about 3%.
	 */
	public void addFooter(final Document pdfDoc, final PdfWriter writer) {
		try {
			PdfPTable table = new PdfPTable(4);
			table.setWidths(new float[] { 1.8f, 55, 3, 1.8f });
			Properties rebrandProps = RebrandingUtil.getInstance()
					.getRebrandProps();
			// parseBoolean returns false for a missing property, so the page number is hidden
			// unless "pdfFooterpageno" is "true".
			boolean isPageNumberNeed = Boolean.parseBoolean(rebrandProps
					.getProperty("pdfFooterpageno"));
			String reBrandName = rebrandProps
					.getProperty("productName");
			Font font = new Font(this.baseFont, 9, Font.NORMAL, new Color(49, 46, 46));
			PdfPCell ColorBoxCell = new PdfPCell();
			// A white 4-point border around the cell shrinks its coloured background to a small
			// box.
			ColorBoxCell.setBorderColor(new Color(255, 255, 255));
			ColorBoxCell.setBorderWidth(4);
			ColorBoxCell.setBackgroundColor(new Color(13, 150, 75));
			table.addCell(ColorBoxCell);

			PdfPCell reBrandNameCell = new PdfPCell(new Phrase(reBrandName,
					font));
			reBrandNameCell.setBorderWidth(0);
			reBrandNameCell.setPaddingBottom(3.5f);
			reBrandNameCell
					.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			reBrandNameCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			table.addCell(reBrandNameCell);
			// When page numbers are off an empty cell takes the page-number column, so the
			// four-column row stays complete.
			if (isPageNumberNeed) {
				PdfPCell pageNumberCell = new PdfPCell(new Phrase(pdfDoc.getPageNumber() + " ", font));
				pageNumberCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
				pageNumberCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
				pageNumberCell.setBorderWidth(0);
				pageNumberCell.setPaddingBottom(3.5f);
				table.addCell(pageNumberCell);
			} else {
				PdfPCell emptyCell = new PdfPCell();
				emptyCell.setBorderWidth(0);
				table.addCell(emptyCell);
			}
			// The same cell object is given a dark background and added again to fill the fourth
			// column.
			ColorBoxCell.setBackgroundColor(new Color(35, 34, 34));
			table.addCell(ColorBoxCell);
			// The width is fixed at the space between the margins minus 35 points and locked.
			// writeSelectedRows needs a set width, and getTotalHeight needs one to compute the
			// height.
			table.setTotalWidth(pdfDoc.right(pdfDoc.rightMargin()) - pdfDoc.left(pdfDoc.leftMargin()) - 35.0f);
			table.setLockedWidth(true);
			// With a null writer, the table is built but nothing is drawn.
			if (writer != null) {
				// The y value is the table's top edge, measured up from the page bottom. With a
				// 36-point margin and a 20-point table, the top is at 68 and the bottom at 48, 12
				// points above the margin.
				float yAbsolutePosition = pdfDoc.bottomMargin() + table.getTotalHeight() + 12.0f;
				table.writeSelectedRows(0, -1, pdfDoc.leftMargin() + 28.0f,
						yAbsolutePosition, writer.getDirectContent());
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,
					"PdfEventHelper:: Failed to add footer : ", ex);

		}
	}

	
	/**
	 * The false argument means no page number is added to the empty phrase. The call replaces any
	 * footer set on the document earlier.
	 */
	public void addBaseFooter(final Document pdfDoc) {
		try {
			Phrase basePhrase = new Phrase("");
			HeaderFooter header = new HeaderFooter(basePhrase, false);
			header.setBorder(Rectangle.NO_BORDER);
			pdfDoc.setFooter(header);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,
					"PdfEventHelper:: Failed to add base footer : ", ex);
		}
	}

}
