/*
 * Holds a string with its font and colour and measures it. Width and height come from the font,
 * and both are 0 when the text or the font is null.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final public class TextItem {
    private String text;
    Font font;
    int color;

    public TextItem(String s,Font f,int c)
    {
        text=s;
        font=f;
        color=c;
    }

    public final int getHeight()
    {
        if(hasContent()==false)return 0;
        return font.getHeight();
    }

    public final int getWidth()
    {
        if(hasContent()==false)return 0;
        return font.stringWidth(text);
    }

    private final boolean hasContent()
    {
        if(font!=null && text!=null)return true;
        return false;
    }

    public final String toString()
    {
        return text;
    }
}
