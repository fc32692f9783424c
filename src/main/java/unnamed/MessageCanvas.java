/*
 * Renders a scrollable, read-only page for an AccountSettings, Rule or TextHolder item. buildLines
 * turns the item's sender, date, page number and body text into wrapped lines and appends them to
 * the shared PageVector; each line is a SizedVector of TextItem runs and inline images. paint
 * draws a coloured header bar and then lines from the list's cursor downward until the content
 * area is full, recording the first and last lines drawn. handleKey moves the cursor one line at a
 * time for up and down keys, and the next paint redraws from the new cursor.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class MessageCanvas extends Canvas implements ItemStateListener {
    // marks the place of an inline picture in the text
    private static char pictureMarker = 0x17;
    /**
     * The type of this object selects the header colours in paint, as well as the rows and text
     * colour in buildLines.
     */
    private Object item;
    /**
     * Holds one entry per wrapped line; buildLines appends to it and paint and handleKey read and
     * move its cursor.
     */
    public PageVector list;
    
    private int accentColor;
    private Font titleFont;
    /**
     * This is the canvas width less a margin on each side; wrapText starts a new line whenever a
     * run would exceed it.
     */
    private int contentWidth;    
    private int contentLeft;
    /**
     * This is the canvas height less two margins; it is used for the clip height and the cut-off
     * for drawing lines.
     */
    private int contentBottom;
    private int margin;
    private int lineHeight;
    private int footerY;
    /**
     * Drawn left-aligned in the header bar by paint; it starts empty until a caller sets it.
     */
    public String header = "";
    
    
	public MessageCanvas(Object item, PageVector content) {
	    this.item = item;
        this.list = content;
        this.accentColor = 0xff0000;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The metrics are computed once here from the canvas size at construction, and are not
        // recomputed later.
        computeMetrics();
	}

	
	
	/**
	 * Appends rows to the list in a fixed order: sender lines, date lines, one page-number row,
	 * then the wrapped body paragraphs. It then puts the cursor back on the first line and
	 * repaints.
	 */
	public final void buildLines(Object item) {

        int i = 0;
        // This starting colour stays only for a TextHolder item; an AccountSettings item replaces
        // it, and a Rule item keeps it.
        int textColor = 5132000;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        SizedVector[] accountTextLines = null;
		SizedVector[] dateRowUi = null;

        // load header row
        SizedVector[] subjectAndDateRow = wrapText(null, " ", titleFont, accentColor);
        if (this.item instanceof AccountSettings) {
		    // Both ids are trimmed and lowercased, so " Bob@x " and "bob@x" count as the same
		    // sender and produce colour 0.
		    textColor =
                !((AccountSettings) this.item).from.trim().toLowerCase().equals
                    (MainMIDlet.session.sessionId.trim().toLowerCase())
                         // items of the session's own account get a different text color.
                        ? 0xff 
                        : 0;

            AccountSettings accountSettings = (AccountSettings) this.item;
            accountTextLines = wrapText(null, accountSettings.from, titleFont, accentColor);
            dateRowUi = wrapText(null, accountSettings.received, titleFont, accentColor);
            
            // show page #
            if (accountSettings.mailScreen != null && accountSettings.mailScreen.offset > 0) {
                // The page row is shown only when the mail screen's offset is positive, with the
                // marker making the inline icon appear before the label; otherwise the row is a
                // single space.
                subjectAndDateRow = wrapText(Strings.inlineIcon,
                        pictureMarker + Strings.pageLabel + ":" + accountSettings.mailScreen.offset, 
                        titleFont, 
                        accentColor);
            }
        } else if (this.item instanceof Rule) {
           Rule rule =  (Rule) this.item;
           String text = rule.name;
           if (text == null) {
               text = "a";
           } else {
               // The suffix plus the one character before it are removed. For example, "ab.e2ot"
               // has length 7, and 7 - 4 - 1 = 2 gives "ab".
               if (text.length() > "e2ot".length() &&
                text.endsWith("e2ot")) {
                text = text.substring(0, 
                        text.length() - "e2ot".length() - 1);
               }
           }
           accountTextLines = wrapText(null, text, titleFont, accentColor);
           dateRowUi = wrapText(null, " ", titleFont, accentColor);
        }

        for (i = 0; i < accountTextLines.length; i++) {
            this.list.addSegment(accountTextLines[i]);
        }
        for (i = 0; i < dateRowUi.length; i++) {
            this.list.addSegment(dateRowUi[i]);
        }
        // Only the first wrapped line of the page row is added, because that short label is
        // expected to fit on one line.
        this.list.addSegment(subjectAndDateRow[0]);
        
        // page any details
        String text = "";
        if (item instanceof Rule) {
            text = (String) ((Rule) item).value; // details text content, multi lines
        } else if (item instanceof TextHolder) {
            text = ((TextHolder) item).text;
        }
        
        // The body is split on carriage returns (code 13), so text with CRLF line ends leaves a
        // "\n" at the start of each later paragraph; the marker test below allows for that.
        String[] paragraphs = StringSplitter.split(text, 13);
        for (i = 0; i < paragraphs.length; i++) {
            boolean hasPictureMarker = false;
            String paragraph = paragraphs[i];
            if (paragraph.startsWith(String.valueOf(pictureMarker)) ||
                paragraph.startsWith("\n" + pictureMarker)) {
                
                hasPictureMarker = true;
            }
            // String.trim removes every character at or below a space, which includes the marker
            // (0x17), so a marker found above has to be put back after trimming.
            String w = paragraphs[i].trim();
            if (hasPictureMarker) {
                w = pictureMarker + w;
            }
            
            SizedVector[] d = wrapText(Strings.inlineIcon, w, font, textColor);
            
            if (d != null && d.length > 0) {
                for (int line = 0; line < d.length; line++) {
                    this.list.addSegment(d[line]);
                }
            }
        } // end for
        // Resetting the cursor makes a freshly built page start at its first line.
        this.list.setCursor(0);
        this.refresh();
    } // load details



    /**
     * Every region is inset by a 6-pixel margin, and the line height comes from the title font.
     */
    private synchronized void computeMetrics() {
        this.margin = 6;
        this.footerY = this.getHeight() - this.margin;
        this.contentLeft = this.margin;
        this.contentWidth = this.getWidth() - (2 * this.margin);
        this.contentBottom = this.getHeight() - (2 * this.margin);
        
        this.lineHeight = this.titleFont.getHeight();
    }

	
	
	/**
	 * Measures the text one character at a time, with a marker counting as the picture's width.
	 * When the next character would overflow contentWidth, the current run is closed and the line
	 * is ended, and i-- makes that same character start the next line. With contentWidth 228 and
	 * 6-pixel characters, 38 characters fit (38 × 6 = 228 is not over), and the 39th goes to a new
	 * line. Text runs before a marker are closed so the picture sits between them.
	 */
	private SizedVector[] wrapText(Image picture, String text, Font f, int c) {
        Vector resultLines = new Vector();
        SizedVector[] result = null;
        int currentLineWidth = 0;
        try {
            String lineBuffer = "";
            SizedVector segments = new SizedVector();
            int length = text.length();
                
            for (int i = 0; i < length; i++) {
                char c0 = text.charAt(i);
                int characterWidth = c0 == pictureMarker 
                        ? picture.getWidth() 
                        : f.charWidth(c0);

                if (currentLineWidth + characterWidth > this.contentWidth) {
                    if (lineBuffer.length() > 0) {
                        segments.addElement(new TextItem(lineBuffer, f, c));
                        lineBuffer = "";
                    }
                    resultLines.addElement(segments);
                    i--;
                    currentLineWidth = 0;
                    segments = new SizedVector();
                } else {
                    if (c0 == pictureMarker) {
                        if (lineBuffer.length() > 0) {
                            segments
                                    .addElement
                                    (new TextItem(lineBuffer, f, c));
                            lineBuffer = "";
                        }
                        segments.addElement(picture);
                    } else {
                        lineBuffer += c0;
                    }
                    currentLineWidth += characterWidth;
                }
            }
            // The run left over when the text ends is flushed, and the last line is always added,
            // so an empty string still yields one empty line.
            if (lineBuffer.length() > 0) {
                segments
                    .addElement
                    (new TextItem(lineBuffer, f, c));
            }
            resultLines.addElement(segments);
        } catch (Exception e) {
        }
        // If an exception such as a missing picture or null text stops the loop, only the lines
        // finished before it are returned. The result is null when there are none.
        if (resultLines.size() > 0) {
            result = new SizedVector[resultLines.size()];
           
        }
        for (int i = 0; i < resultLines.size(); i++) {
            
            result[i] = (SizedVector) resultLines.elementAt(i);
        }

        return result;
   } // wrapText


    public final void itemStateChanged(Item item) {}

	
	
	/**
	 * The centre or fire key is consumed with no effect, so only other keys reach scrolling.
	 */
	public final void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == Canvas.FIRE ||
			keyCode == Canvas.KEY_NUM5) { // middle key
			return;
		}
		handleKey(keyCode); // scroll the page.
	} // key event



	/**
	 * Repeats skip the fire check, but handleKey acts only on up and down, so any other key just
	 * causes a repaint.
	 */
	public final void keyRepeated(int key) {
		handleKey(key);
	}

	
	
	private synchronized void refresh() {
		repaint();
    }

    
    
    
    protected final void paint(Graphics g) {
    
		// fill bg
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());


		// paint header bar
        if (this.item instanceof AccountSettings) {
            g.setColor(0xc8deff);
        } else {
            g.setColor(0x000099);
        }
        // The bar is one margin plus one title-font line plus 2 pixels tall, which leaves room for
        // the header string drawn at the margin.
        g.fillRect(0, 0, getWidth() - 1, this.margin + lineHeight + 2);
            

		// header text color
		if (this.item instanceof AccountSettings) {
            g.setColor(0xee00ff);
        } else {
            g.setColor(0xf7f7ff);
        }
		

		// draw the header string
        // left justify
        g.setFont(this.titleFont);
        g.drawString(this.header, this.margin, this.margin, 
            Graphics.LEFT | Graphics.TOP);

        // scroll up indicator
        if (this.list.canScrollUp()) {
            // The arrows sit 6 pixels from the right edge, with the up arrow just below the header
            // and the down arrow 6 pixels above the content bottom.
            g.drawImage(Strings.scrollUpIcon, getWidth() - 6, 
                    this.margin + this.lineHeight, 
                    Graphics.LEFT | Graphics.TOP);
        }
        // scroll down indicator
        if (this.list.canScrollDown()) {
            g.drawImage(Strings.scrollDownIcon, getWidth() - 6, 
                    this.contentBottom - 6, 
                    Graphics.LEFT | Graphics.TOP);
        }

       
        // draw page

        // set clipping rect
        int cy = this.margin + lineHeight;
        // The clip keeps the lines below the header bar, so text drawn near the top cannot paint
        // over it.
        g.setClip
                (this.margin, 
                 cy, 
                 this.contentWidth, 
                 this.contentBottom);

    
         if (list.size() > 0) {
             // A cursor outside the list is moved to the last line, so paint always starts on an
             // existing line.
             if (list.cursor < 0 || 
                 list.cursor >= list.size()) {
                 list.cursor = list.size() - 1;
             }
             list.scrolled = list.cursor;

                 // The starting y is fixed at 8 and grows by each line's height before that line
                 // is drawn, so the first line's centre is 8 plus one and a half line heights.
                 cy = 8;
                 int usedHeight = 0;


              for (int i = list.cursor; i < list.size(); i++) {
                   SizedVector lineSegments = (SizedVector) list.elementAt(i); 
                   usedHeight += lineSegments.maxHeight;
                   // Heights are added before each line is drawn. With contentBottom 308 and
                   // 15-pixel lines, the 21st line brings the total to 315, which is at least 306,
                   // so 20 lines are drawn.
                   if (usedHeight >= contentBottom - 2) {
                       // don't draw past the bottom of the content area
                       break;
                   }
                   
                   cy += lineSegments.maxHeight;
                  
                   int cx = this.contentLeft;
                   int h = cy;
                   // Each segment is centred vertically on the line's midpoint, so text and taller
                   // inline pictures share a common centre line.
                   h = h + (lineSegments.maxHeight >> 1); // ymiddle
                   for (int j = 0; j < lineSegments.size(); j++) {
                      Object o = lineSegments.elementAt(j);
                      if (o instanceof TextItem) {
                          TextItem mt = (TextItem) o;
                          int ypos = h - (mt.getHeight() >> 1);
                          g.setColor(mt.color);
                          g.setFont(mt.font);
                          g.drawString(o.toString(), cx, ypos,
                            Graphics.LEFT | Graphics.TOP);
                          cx += mt.getWidth();
                      } else if (o instanceof Image) {
                                Image image = (Image) o;
                                int cy2 = h - (image.getHeight() >> 1);
                                g.drawImage(image, 
                                      cx, 
                                      cy2, 
                                      Graphics.LEFT | Graphics.TOP);
                               cx += image.getWidth();
                      } // if
                   } // for columns
                   // After the loop, position holds the index of the last line actually drawn,
                   // while scrolled holds the first.
                   list.position = i;
              } // for lines

        } // end if
    } // end paint



    /**
     * Only up and down change the cursor, and both need more than one line and the list's
     * permission to scroll. The cursor moves by one line and is clamped to the range from 0 to
     * size - 1. Every key path ends in a repaint.
     */
    private final void handleKey(int keyCode) {
        int action = getGameAction(keyCode);
        
        if (action == Canvas.UP) {
             if (this.list.size() > 1 &&
                 this.list.canScrollUp()) {
                 // some are still above.
                 int pos = this.list.cursor;
                 if (--pos < 0) {
                     pos = 0;
                 }
                 this.list.setCursor(pos);
             }
         } else  if (action == Canvas.DOWN) {
            if (this.list.size() > 1 &&
                this.list.canScrollDown()) {
                // some are still below
                int pos = this.list.cursor;
                pos++;
                if (pos >= this.list.size()) {
                    pos = this.list.size() - 1;
                }
                this.list.setCursor(pos);
            }
        } 

        this.refresh();
    } // end handleKey

} // end screen
