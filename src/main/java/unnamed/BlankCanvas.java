/*
 * A Canvas that draws nothing; its constructor ignores the session passed in.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {
  BlankCanvas(AccountListScreen session) {
  }


  public final void paint(Graphics gc) {
  }
}
