/*
 * A Vector whose addElement also records the tallest element height and the summed width, counting
 * TextItem and Image elements and adding zero for others; other ways of adding or removing
 * elements leave both totals unchanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SizedVector extends Vector{
  int maxHeight = 0;
  int totalWidth = 0;
  public SizedVector(){}
  public final void addElement(Object object) {
       super.addElement(object);
       int height = 0;
       int width = 0;
       if(object instanceof TextItem){
          TextItem   item = (TextItem)object;
          height = item.getHeight();
          width = item.getWidth();
      }else if(object instanceof Image){
          Image image = (Image)object;
          height = image.getHeight();
          width = image.getWidth();
      }
      if(height > maxHeight){
          maxHeight = height;
      }
      totalWidth +=width;
  }
}
