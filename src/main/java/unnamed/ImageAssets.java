/*
 * Loads two PNG icons from Config.resourcePath into static fields on construction; if either load
 * throws, both fields become null, so callers must handle missing icons.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageAssets{
  public static int               maxImageSize = 1024;
  public static ImageAssets       instance     = null;
  public static Image itemIcon       ;
  public static Image folderIcon       ;
  public ImageAssets(){  
    try {
      itemIcon = Image.createImage(Config.resourcePath+"T.png");
      folderIcon = Image.createImage(Config.resourcePath+"f.png");
    }catch (Exception ex){
       itemIcon =null;
       folderIcon = null;
    } 
  }
}
