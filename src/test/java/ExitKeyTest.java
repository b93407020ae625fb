import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Key # ends the game; it runs in a test JVM of its own, since the game does not come back. */
public class ExitKeyTest
{
  @Test
  public void poundEndsTheGame()
  {
    ChessGameTest.startGame();
    ChessGameTest.canvas.keyPressed(Canvas.KEY_POUND);
    ChessGameTest.waitFor("the launcher", new ChessGameTest.Condition() {
      public boolean holds() { return MIDletBridge.getCurrentMIDlet() instanceof Launcher; }
    });
  }
}
