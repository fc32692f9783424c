package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SizedVector extends Vector{
  int maxHeight = 0;
  int totalWidth = 0;
  public SizedVector(){}
  /**
   * Only TextItem and Image contribute. Other objects add zero. maxHeight keeps the tallest
   * element, and totalWidth sums the widths.
   */
  public final void addElement(Object object) {
       // Only addElement updates the totals. Inserts and removals through other Vector methods
       // leave them unchanged.
       super.addElement(object);
       int iW = 0;
       int iH = 0;
       if(object instanceof TextItem){
          TextItem   item = (TextItem)object;
          iW = item.getHeight();
          iH = item.getWidth();
      }else if(object instanceof Image){
          Image image = (Image)object;
          iW = image.getHeight();
          iH = image.getWidth();
      }
      if(iW > maxHeight){
          maxHeight = iW;
      }
      totalWidth +=iH;
  }
}
