/*
 * Creates the engine and then the canvas, whose constructor reads the engine, only on the first
 * startApp, so resuming shows the same game; pauseApp and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class chessMain extends MIDlet
{
  public ChessEngine engine = null;
  public ChessCanvas theUI = null;

  public void startApp()
  {
    if (this.engine == null)
    {
      this.engine = new ChessEngine();
      theUI = new ChessCanvas(Display.getDisplay(this), this);
    }

    Display.getDisplay(this).setCurrent(theUI);
  }

  public void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
