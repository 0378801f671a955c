/*
 * Abstract Canvas base whose addCommand and setCommandListener bodies are empty, so both calls
 * ignore their arguments.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class BaseCanvas
        extends Canvas {
    public void addCommand(Command command) {
    }

    public void setCommandListener(CommandListener commandListener) {
    }
}
