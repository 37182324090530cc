/*
 * Extends the JFreeChart MeterPlot as a pie-shaped dial with its own tick, label and arc drawing.
 * calculateAngle maps a value to a dial angle in degrees, measured counter-clockwise from three
 * o'clock. getGradient turns that angle into screen points at the ends of a value band. drawTicks
 * walks 21 evenly spaced values and records each index in storeCount, and the overridden drawTick
 * reads that index to label only every fifth tick. drawArcFor gives the normal, warning and
 * critical bands gradient paints before the superclass draws them, and for type 3 it fills a small
 * status arc coloured by the current value.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.ValueDataset;

public class ExtendedMeterPlot extends MeterPlot
{
	private double minMeterValue = 0.0;
	private double meterRange = -1.0;
	/**
	 * Index of the tick drawTicks is drawing. It starts at -1, which is not divisible by 5, so
	 * ticks drawn before any drawTicks call get no label; later calls reuse whatever count was
	 * left.
	 */
	private int storeCount = -1;
	/**
	 * Creates a new extended meter plot for the specified dataset.
	 *
	 * @param dataset  the dataset.
	 */
	public ExtendedMeterPlot(ValueDataset dataset) {
		super(dataset);
		this.setDialShape(DialShape.PIE);
	}


	

    double calculateAngle(double value) {

		double minMeterValue = getRange().getLowerBound();
		double maxMeterValue = getRange().getUpperBound();
		// Integer division centres the sweep on the top of the dial: a 270 degree meter starts at
		// 180 + 45 = 225 degrees.
		int meterCalcAngle = 180+((this.getMeterAngle()-180)/2);
        
		double meterRange = maxMeterValue - minMeterValue;

        value -= minMeterValue;
        // For range 0..100 on a 270 degree meter, value 50 gives 225 - 0.5 * 270 = 90 (straight
        // up), and the maximum gives -45. A zero-length range divides by zero and yields infinite
        // or NaN angles.
        double ret = (meterCalcAngle - ((value / meterRange) * this.getMeterAngle()));
        return ret;

    }


	double calculateAngle(double value,double minMeterValue, double maxMeterValue) {

	
		// Same mapping as above, but with bounds supplied by the caller instead of getRange().
		int meterCalcAngle = 180+((this.getMeterAngle()-180)/2);
        
		double meterRange = maxMeterValue - minMeterValue;

        value -= minMeterValue;
        double ret = (meterCalcAngle - ((value / meterRange) * this.getMeterAngle()));
        return ret;
    }


	protected void drawTick(Graphics2D g2, Rectangle2D meterArea,double value)
	{
		// Passes label false, value paint and curValue false to the override, so this draws minor
		// ticks after the tick and a number label.
		drawTick(g2, meterArea, value, false, this.getValuePaint(), false, null);
	}
	protected void drawTicks(Graphics2D g2, Rectangle2D meterArea,double minValue, double maxValue)
	{

    
		// Twenty intervals give 21 ticks; for 0..100, diff is 5, and counts 0, 5, 10, 15, 20 put
		// labels on 0, 25, 50, 75 and 100.
		int numberOfTicks = 20;
		double diff = (maxValue - minValue) / ((double) numberOfTicks);
		int count = 0;
		for(double i = minValue; i <= maxValue; i += diff)
		{
			storeCount = count;
			drawTick(g2, meterArea,i);
			count++;
		} 	
	}
	/**
	 * Draws the tick for a single data value.
	 * 
	 * @param g2  the graphics device.
	 * @param meterArea  the area within which the meter should be drawn.
	 * @param value  the data value.
	 */
	protected void drawTick(Graphics2D g2, Rectangle2D meterArea, double value, 
		boolean label, Paint color)
	{
	  	// Forces label to true, so the override draws neither minor ticks nor text; the label
	  	// argument is ignored.
	  	drawTick(g2, meterArea, value, true,color, false, null);
	}
	

	private GradientPaint getGradient(Rectangle2D area,double minVal, double maxVal,Color paint1, Color paint2)
    {

		double cx = area.getCenterX();
		double cy = area.getCenterY();

		// Same radius the tick override uses, so the gradient ends sit on the tick circle.
		double radius = area.getWidth()/2.0 + 3;


		double valueAngle = calculateAngle(minVal);
		double x1 = cx + radius*Math.cos(Math.PI*(valueAngle/180));
		// Screen y grows downward, so the sine term is subtracted to keep angles
		// counter-clockwise.
		double y1 = cy - radius*Math.sin(Math.PI*(valueAngle/180));

		valueAngle = calculateAngle(maxVal);
		double x2 = cx + radius*Math.cos(Math.PI*(valueAngle/180));
		double y2 = cy - radius*Math.sin(Math.PI*(valueAngle/180));
		
        return new GradientPaint((float) x1, (float) y1, paint1, (float) x2, (float) y2, paint2);
    }

	protected void drawArc(Graphics2D g2, Rectangle2D area, double minValue, double maxValue, Paint paint)
	{
	    drawArc(g2, area, minValue, maxValue, paint,0);
	}
	/**
	 * Sets a gradient paint for the normal, warning or critical arc, or fills
	 * a status arc coloured by the current value, then draws the arc.
	 *
	 * @param g2  the graphics device.
	 * @param meterArea  the area in which to draw the arc.
	 * @param data  the dataset.
	 * @param type  the arc type.
	 */
	@Override
	protected void drawArcFor(Graphics2D g2, Rectangle2D meterArea, ValueDataset data, int type)
	{
		Range range = getRange();
		Range normalRange = getNormalRange();
		Range warningRange = getWarningRange();
		Range criticalRange = getCriticalRange();
		warningRange.getLowerBound();
		warningRange.getUpperBound();
		// One twentieth of the range matches the tick spacing used by drawTicks.
		double interval = range.getLength() / 20; //20 ticks.
		double minValue = 0, maxValue = 0;
		Paint paint = null;
		switch(type)
		{
			case 0:
				minValue = normalRange.getLowerBound();
				maxValue = normalRange.getUpperBound();
				// The gradient end is pushed interval/6 past the band's top; for range 0..120 that
				// is 1 unit, so green-to-yellow carries slightly beyond the boundary.
				paint = this.getGradient(meterArea,minValue,maxValue+(interval/6),Color.green, Color.yellow);
				this.setNormalPaint(paint);
				break;
			case 1:
				minValue = warningRange.getLowerBound();
				maxValue = criticalRange.getUpperBound();
				// This gradient spans from the warning lower bound to the critical upper bound.
				paint = this.getGradient(meterArea,minValue,maxValue+(interval/6),Color.yellow, new Color(255,105,5));
				this.setWarningPaint(paint);
				break;
			case 2:
				minValue = criticalRange.getLowerBound();
				maxValue = criticalRange.getUpperBound();
				paint = this.getGradient(meterArea,minValue,maxValue,new Color(255,105,5), new Color(200,0,0));
				this.setCriticalPaint(paint);

				break;
			case 3:


			
				double w = meterArea.getWidth();
				double h = meterArea.getHeight();
				double radius = w / 2.0;
				double sizeAdjust = 4.0;
				// radius/4 equals w/8, and the box is w/4 wide, so this quarter-size box is
				// centred on the meter centre.
				double x = meterArea.getCenterX() - radius/sizeAdjust;
				double y = meterArea.getCenterY() - radius/sizeAdjust;
				minValue = range.getLowerBound();
				maxValue = range.getUpperBound();
				paint = DEFAULT_BACKGROUND_PAINT;

				// The dataset must hold a non-null Double here, or the cast or the unboxing fails.
				Double obj =  (Double)(getDataset().getValue());
				double value = obj.doubleValue();

				Color statusColor = null;

				// Critical is tested first, so a value inside both the critical and warning ranges
				// is shown red.
				if(this.getCriticalRange().contains(value))
				{
					statusColor = Color.red;
				}
				else if(this.getWarningRange().contains(value))
				{
					statusColor = Color.yellow;
				}
				else 
				{
					statusColor = Color.green;
				}
				
				g2.setStroke(new BasicStroke(15.0F));

				Arc2D.Double statusArc = new Arc2D.Double(x, y, w/sizeAdjust, h/sizeAdjust, 0.0, this.getMeterAngle(),  Arc2D.OPEN);
				g2.setPaint(statusColor);
				g2.fill(statusArc);

				
				
				break;
		}

		// The superclass draws the arc for the type after the paint has been stored above, so the
		// paint must be set first.
		super.drawArcFor(g2,meterArea,data,type);

	}
	
	@Override
	protected void drawTick(Graphics2D g2, Rectangle2D meterArea, double value,
            boolean label, Paint labelPaint, boolean curValue,String units)
    {

		// The base tick comes from the superclass; the code below adds minor ticks and the
		// positioned text.
		super.drawTick(g2,meterArea,value,label,labelPaint,curValue,units);
		
		double valueAngle = calculateAngle(value);
		double meterMiddleX = meterArea.getCenterX();
		double meterMiddleY = meterArea.getCenterY();
		
		if(labelPaint == null)
		{
			labelPaint = Color.white;
		}
		g2.setPaint(labelPaint);
		g2.setStroke(new BasicStroke(1.25F));

		
		Range dialRange = getRange();

		double interval = dialRange.getLength() / 20; //20 ticks. 
		double diff = value - dialRange.getLowerBound();
        // Major and minor ticks run from 3 pixels outside the half-width down to 10 pixels inside
        // that.
        double radius = meterArea.getWidth()/2.0 + 3;
		double radius1 = radius - 10; //get lesser one
		// No minor ticks follow the upper bound, so none are drawn past the end of the dial.
		if(!curValue && (value < dialRange.getUpperBound()) && !label)
		{
			// minor ticks between this tick and the next
			double smalltickInterval = interval / 10;

			double tickVal = value;
			g2.setStroke(new BasicStroke(0.2F));
			// Nine marks split one interval into ten parts; with interval 5 after tick 5 they fall
			// at 5.5 through 9.5, and the tenth step would be the next major tick.
			for(int i = 0; i < 9; i++)
			{
				tickVal += smalltickInterval;
				
				double valueAngles = calculateAngle(tickVal);
				double valueP1Xs = meterMiddleX + radius*Math.cos(Math.PI*(valueAngles/180));
				double valueP1Ys = meterMiddleY - radius*Math.sin(Math.PI*(valueAngles/180));

				double valueP2Xs = meterMiddleX +radius1*Math.cos(Math.PI*(valueAngles/180));
				double valueP2Ys = meterMiddleY - radius1*Math.sin(Math.PI*(valueAngles/180));
				Line2D.Double sline=new Line2D.Double(valueP1Xs,valueP1Ys,valueP2Xs,valueP2Ys);
                g2.draw(sline);
			}
		
		}
	


		// Text is drawn only when label is false.
		if (!label)
		{
            // The "0" pattern shows whole numbers, so 12.6 prints as 13.
            DecimalFormat df = new DecimalFormat("0");
            String tickLabel = df.format(value);
            
			if(curValue && units != null)
			{
				tickLabel += " "+units;
			}
			
			if (curValue)
			{
			    g2.setFont(getValueFont());
			}
			else
			{
			    Font tickLabelFont = getTickLabelFont();
			    if (tickLabelFont != null)
			    {
			        g2.setFont(tickLabelFont);
			    }
			}
			
			
			FontMetrics fm = g2.getFontMetrics();
			Rectangle2D tickLabelBounds = fm.getStringBounds(tickLabel, g2);
			// Labels sit 15 pixels inside the outer tick radius, 5 pixels further in than the
			// minor ticks.
			radius1 = radius - 15 ;//get lesser one

			double valueP2X =  meterMiddleX+radius1*Math.cos(Math.PI*(valueAngle/180));
			double valueP2Y =  meterMiddleY-radius1*Math.sin(Math.PI*(valueAngle/180));

			double x = valueP2X;
			double y = valueP2Y;

			if(curValue)
			{
				y = y + 10;
			}

			// On the right half (below 90 or above 270, including negative angles such as -45) the
			// text is moved left by its full width so it ends at the anchor; at 90 or 270 it is
			// centred.
			if(valueAngle == 90 || valueAngle == 270) 
			{
				x = x - (tickLabelBounds.getWidth()/2);
			}
			else if(valueAngle < 90 || valueAngle > 270) 
			{
				x = x - tickLabelBounds.getWidth();
			}

			// Within 45 degrees of horizontal (near 0 or 180, or any angle below 45) the text is
			// raised half its height; otherwise it is lowered half its height.
			if(((valueAngle > 135 && valueAngle <225) || valueAngle > 315 || valueAngle < 45))
			{
				y = y - (tickLabelBounds.getHeight()/2);
			}
			else
			{
				y = y + (tickLabelBounds.getHeight()/2);
			}

			// only every fifth tick gets a label
			if(this.storeCount % 5 ==0)
				g2.drawString(tickLabel, (float) x, (float) y);
			
			
		}
    }

}
