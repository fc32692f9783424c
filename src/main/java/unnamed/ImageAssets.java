package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageAssets{
  public static int               maxImageSize = 1024;
  public static ImageAssets       instance     = null;
  public static Image imageT       ;
  public static Image imageF       ;
  /**
   * The images are static and set here. If loading fails, both are set to null.
   */
  public ImageAssets(){  
    try {
      imageT = Image.createImage(Config.resourcePath+"T.png");
      imageF = Image.createImage(Config.resourcePath+"f.png");
    }catch (Exception ex){
       imageT =null;
       imageF = null;
    } 
  }
}
